/*
 * Renders a tuner screen on a SurfaceHolder and maps touches on it to note selections. DrawPanel
 * splits the surface into three stacked bands: a dial showing how far the detected pitch is from
 * its note, a frequency or time-wave strip, and an instrument band. The instrument band is a
 * full-width overview of the instrument bitmap with a magnified, horizontally scrolled window of
 * the same bitmap below it. The scroll position startIntrumentOffset is shared by the two drawing
 * modes (follow and unfollow), the drag handler and the touch hit test. Touch handling rebuilds
 * the same layout from the fullRect cached by the last draw, so a frame must be drawn before
 * touches have any effect.
 */
package com.zalbenor.smarttuner.engine;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

import com.zalbenor.smarttuner.utils.FFTToolkit;

import java.text.DecimalFormat;

public class TunerDigitEngine extends TunerEngine {

    /**
     * Tone pane background and text colour used by default; the paneToneOn pair replaces them
     * while the detected note is the selected target and lies within 30% of its half-range.
     */
    protected Bitmap    paneToneUn = null;
    protected int       fontColorUn = Color.BLACK;
    protected Bitmap    paneToneOn = null;
    protected int       fontColorOn = Color.WHITE;

    protected Bitmap    intrumentBackgound = null;
    protected Bitmap    intrumentHover = null;
    protected Bitmap    whiteHover = null;
    protected Bitmap    blackHover = null;

    /**
     * Target note chosen by the user or host. It is compared by reference with the detected
     * workData.voiceValue to pick the tone pane look and the green or blue instrument markers.
     */
    protected VoiceValue    currentVoiceValue = null;

    protected String    unscrewText = null;
    protected String    tightenText = null;

    protected VoiceValue beginVoiceValue = null;
    protected VoiceValue endVoiceValue = null;

    /**
     * Offset of beginVoiceValue in the VoiceValue vector. Instrument positions are measured
     * relative to it, so a note at offset nBeginOffset lands in the first slot.
     */
    protected int       nBeginOffset = 0;
    /**
     * Number of two-offset slots that the instrument bitmap width is divided into. Until both
     * begin and end values are set it stays at the size of the whole VoiceValue vector.
     */
    protected int       nFullNum = VoiceValue.getVoiceValueVector().size();

    /**
     * Callback fired by onTouchDown with the note under a press on the magnified keyboard strip.
     */
    public    interface OnVoiceValueEvent
    {
        public void OnClick(final VoiceValue voiceValue);
    }

    /**
     * Horizontal scroll of the magnified strip in view pixels, equal to the window's left edge in
     * bitmap pixels times (strip height / bitmap height). Follow mode rewrites it every frame;
     * unfollow mode and drags only read or adjust it.
     */
    private float startIntrumentOffset = 0.0F;
    /**
     * Surface frame cached by DrawPanel; the touch handlers return false while it is null.
     */
    private Rect fullRect = null;
    /**
     * When true the magnified strip scrolls itself to centre the detected note; when false it
     * keeps the scroll set by dragging.
     */
    private boolean bFollow = false;
    private OnVoiceValueEvent   onVoiceValueEvent = null;
    /**
     * Set when a press on the overview strip paused the engine, so that onTouchUp knows to resume
     * it.
     */
    private boolean     bTouchToPause = false;

    public TunerDigitEngine(Context context) {
        super(context);
    }

    public VoiceValue getCurrentVoiceValue() {
        return currentVoiceValue;
    }

    /**
     * Synchronized so a UI thread can change the target while DrawPanel runs; readers compare the
     * reference directly.
     */
    public synchronized void setCurrentVoiceValue(final VoiceValue currentVoiceValue) {
        this.currentVoiceValue = currentVoiceValue;
    }

    public void setPaneToneUn(Bitmap paneToneUn, int fontColorUn) {
        this.paneToneUn = paneToneUn;
        this.fontColorUn = fontColorUn;
    }

    public void setPaneToneOn(Bitmap paneToneOn, int fontColorOn) {
        this.paneToneOn = paneToneOn;
        this.fontColorOn = fontColorOn;
    }

    public int getFontColorOn() {
        return fontColorOn;
    }

    public void setFontColorOn(int fontColorOn) {
        this.fontColorOn = fontColorOn;
    }

    public int getFontColorUn() {
        return fontColorUn;
    }

    public void setFontColorUn(int fontColorUn) {
        this.fontColorUn = fontColorUn;
    }

    public Bitmap getIntrumentBackgound() {
        return intrumentBackgound;
    }

    public void setIntrumentBackgound(final Bitmap intrumentBackgound) {
        this.intrumentBackgound = intrumentBackgound;
    }

    public Bitmap getIntrumentHover() {
        return intrumentHover;
    }

    public void setIntrumentHover(final Bitmap intrumentHover) {
        this.intrumentHover = intrumentHover;
    }

    public Bitmap getPaneToneOn() {
        return paneToneOn;
    }

    public void setPaneToneOn(final Bitmap paneToneOn) {
        this.paneToneOn = paneToneOn;
    }

    public Bitmap getPaneToneUn() {
        return paneToneUn;
    }

    public void setPaneToneUn(final Bitmap paneToneUn) {
        this.paneToneUn = paneToneUn;
    }

    public String getTightenText() {
        return tightenText;
    }

    public void setTightenText(String tightenText) {
        this.tightenText = tightenText;
    }

    public String getUnscrewText() {
        return unscrewText;
    }

    public void setUnscrewText(String unscrewText) {
        this.unscrewText = unscrewText;
    }

    public VoiceValue getBeginVoiceValue() {
        return beginVoiceValue;
    }

    public boolean isFollow() {
        return bFollow;
    }

    public void setFollow(boolean bFollow) {
        this.bFollow = bFollow;
    }

    public Bitmap getWhiteHover() {
        return whiteHover;
    }

    public void setWhiteHover(Bitmap whiteHover) {
        this.whiteHover = whiteHover;
    }

    public Bitmap getBlackHover() {
        return blackHover;
    }

    public void setBlackHover(Bitmap blackHover) {
        this.blackHover = blackHover;
    }

    public OnVoiceValueEvent getOnVoiceValueEvent() {
        return onVoiceValueEvent;
    }

    public void setOnVoiceValueEvent(OnVoiceValueEvent onVoiceValueEvent) {
        this.onVoiceValueEvent = onVoiceValueEvent;
    }

    /**
     * Recomputes the slot count only once both ends are known, so begin and end can be set in
     * either order. Example: begin offset 10 and end offset 112 give (112 - 10) / 2 + 1 = 52
     * slots.
     */
    public void setBeginVoiceValue(final VoiceValue beginVoiceValue) {
        this.beginVoiceValue = beginVoiceValue;

        nBeginOffset = VoiceValue.getVoiceValueOffset(this.beginVoiceValue);
        if (endVoiceValue != null) {
            nFullNum = (VoiceValue.getVoiceValueOffset(this.endVoiceValue) - nBeginOffset) / 2 + 1;
        }
    }

    public VoiceValue getEndVoiceValue() {
        return endVoiceValue;
    }

    /**
     * Uses nBeginOffset from a previous setBeginVoiceValue; if begin is not yet set, nFullNum is
     * computed later by setBeginVoiceValue instead.
     */
    public void setEndVoiceValue(final VoiceValue endVoiceValue) {
        this.endVoiceValue = endVoiceValue;

        if (beginVoiceValue != null) {
            nFullNum = (VoiceValue.getVoiceValueOffset(this.endVoiceValue) - nBeginOffset) / 2 + 1;
        }
    }


    @Override
    protected void DrawPanel(final WorkData workData, final FFTToolkit.PlexData[] timeData, final FFTToolkit.PlexData[] freqData, final FFTToolkit.FreqInfo freqInfo) {
        // Does nothing until a surface holder exists. Every frame locks the canvas, redraws all
        // three bands in order and posts the result.
        if (surfaceHolder != null) {
            Canvas canvas = surfaceHolder.lockCanvas();

            Rect fullRect = surfaceHolder.getSurfaceFrame();
            // Keeps the first frame and replaces it only when the height changes; onTouchDown and
            // appendIntrumentOffset lay out their hit areas from this cached copy.
            if (this.fullRect == null || this.fullRect.height() != fullRect.height()) {
                this.fullRect = fullRect;
            }
            // lockCanvas can return null while the surface is unavailable; the frame is then
            // skipped and no unlock is attempted.
            if (canvas != null) {
                Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
                paint.setStyle(Paint.Style.FILL);
                paint.setStrokeWidth(getPixelsFromDp(1.0));// 設置線條寬度
                paint.setColor(Color.BLACK);
                if (typeface != null) {
                    paint.setTypeface(typeface);
                }

                // The paint is still FILL and black here, so the whole surface is cleared before
                // the background is drawn.
                canvas.drawRect(fullRect, paint);

                // 繪製背景
                if (paneBackground != null) {
                    // Scales to the surface width while keeping the aspect ratio and stores the
                    // result back into paneBackground, so later frames skip the rescale. Example:
                    // a 540 x 300 bitmap on a 1080-wide surface becomes 1080 x 600.
                    if (paneBackground.getWidth() != fullRect.width()) {
                        int h = (int) (fullRect.width() / (paneBackground.getWidth() * 1.0f) * paneBackground.getHeight());
                        paneBackground = Bitmap.createScaledBitmap(paneBackground, fullRect.width(), h, false);
                    }

                    canvas.drawBitmap(paneBackground, fullRect.left, fullRect.top, paint);
                }

                // 繪製音調介面
                Rect pane = new Rect();
                pane.left = fullRect.left;
                pane.right = fullRect.right;
                pane.top = fullRect.top;
                // Tone pane height is 9/20 of the width, e.g. 486 px on a 1080-wide surface;
                // onTouchDown and appendIntrumentOffset repeat this exact layout.
                pane.bottom = pane.top + pane.width() * 9 / 20;
                DrawTonePanel(canvas, paint, pane, workData);

                //繪製音調頻率變化
                Rect freq = new Rect();
                freq.left = fullRect.left;
                freq.right = fullRect.right;
                freq.top = pane.bottom;
                freq.bottom = freq.top + getPixelsFromDp(90.0);
                // drawMode selects between the spectrum (freqData and freqInfo) and the raw time
                // samples for the 90 dp strip.
                if (drawMode == DrawMode.FREQ_WAV) {
                    DrawFreq(canvas, paint, freq, workData, freqData, freqInfo);
                } else {
                    DrawTimeWave(canvas, paint, freq, workData, timeData);
                }

                // 繪製樂器介面
                Rect intrument = new Rect();
                intrument.left = fullRect.left;
                intrument.right = fullRect.right;
                intrument.top = freq.bottom;
                // The instrument band takes whatever height is left below the 90 dp strip.
                intrument.bottom = fullRect.bottom;
                DrawIntrumentPanel(canvas, paint, intrument, workData);

                surfaceHolder.unlockCanvasAndPost(canvas);
            }
        }
    }

    @Override
    protected void DrawTonePanel(Canvas canvas, Paint paint, Rect rect, final WorkData workData) {
        Bitmap backGd = this.paneToneUn;
        int fontColor = this.fontColorUn;

        // The highlight is only considered when the detected note is the very object chosen as the
        // target.
        if (currentVoiceValue != null && currentVoiceValue == workData.voiceValue) {
            double minLnFreq = Math.log(workData.voiceValue.min_freq);
            double maxLnFreq = Math.log(workData.voiceValue.max_freq);
            double centerLnFreq = Math.log(workData.voiceValue.freq);
            double rcvLnFreq = Math.log(workData.freq);

            double offset = rcvLnFreq - centerLnFreq;
            // Produces an unsigned fraction of the half-range on the side the reading falls: above
            // centre it is divided by (max - centre), below centre by (min - centre), which is
            // also negative. Example: a reading 20% of the way from centre towards min_freq gives
            // 0.2.
            double precent = offset >= 0.0 ? offset / (maxLnFreq - centerLnFreq) : offset / (minLnFreq - centerLnFreq);

            // Readings within 30% of the half-range switch to the "on" background and text colour.
            if (precent < 0.3) {
                backGd = this.paneToneOn;
                fontColor = this.fontColorOn;
            }
        }

        paint.setColor(fontColor);
        paint.setStyle(Paint.Style.STROKE);

        if (backGd != null) {
            Bitmap resizeBitmap = backGd;

            // The scaled copy is not stored, so a size mismatch is rescaled on every frame.
            if (backGd.getWidth() != rect.width() || backGd.getHeight() != rect.height()) {
                resizeBitmap = Bitmap.createScaledBitmap(backGd, rect.width(), rect.height(), false);
            }

            canvas.drawBitmap(resizeBitmap, rect.left, rect.top, paint);
        } else {
            paint.setColor(Color.WHITE);
            paint.setStyle(Paint.Style.FILL);
            canvas.drawRect(rect, paint);
        }

        // Builds a circle of radius rect.width() whose top touches the pane's vertical centre, so
        // only a shallow arc of it falls inside the pane.
        RectF radiusRect = new RectF();
        radiusRect.top = rect.centerY();
        radiusRect.bottom = radiusRect.top + rect.width() * 2;
        radiusRect.left = rect.centerX() - radiusRect.height() / 2.0f;
        radiusRect.right = rect.centerX() + radiusRect.height() / 2.0f;

        paint.setStyle(Paint.Style.FILL);

        paint.setTextSize(getPixelsFromDp(16.0));

        canvas.save();
        canvas.translate(radiusRect.centerX(), radiusRect.centerY());// 將位置移動canvas圓心處

        // Tick lengths: 10 dp for minor ticks and 15 dp for every tenth tick.
        float segLength = getPixelsFromDp(10.0);
        float bigSegLength = getPixelsFromDp(15.0);
        float radius = radiusRect.height() / 2.0f;

        int centerNum = 0;

        // Starts at -25 degrees; the loop turns 0.5 degrees per tick over 101 ticks, so tick i
        // sits at i / 2 degrees and 0 is straight up.
        canvas.rotate(-25);// 起始角度

        double centerLnFreq = 0.0f;
        double minLnFreq = 0.0f;
        double maxLnFreq = 0.0f;
        double rcvLnFreq = 0.0f;

        if (workData.voiceValue != null) {
            minLnFreq = Math.log(workData.voiceValue.min_freq);
            maxLnFreq = Math.log(workData.voiceValue.max_freq);
            centerLnFreq = Math.log(workData.voiceValue.freq);
            rcvLnFreq = Math.log(workData.freq);

            double offset = rcvLnFreq - centerLnFreq;
            // Unlike the highlight test above, this keeps the sign: readings below centre give a
            // negative fraction, so the needle leans left.
            double precent = offset >= 0.0 ? offset / (maxLnFreq - centerLnFreq) : offset / (centerLnFreq - minLnFreq);

            double reg = 50.0;
            // Truncates toward zero. Example: precent 0.37 gives centerNum 18, a needle at 9
            // degrees; precent -0.5 gives -25. Beyond plus or minus 1 the value falls outside the
            // loop range and no needle is drawn.
            centerNum = (int)(precent * reg);
        }

        paint.setTextSize(getPixelsFromDp(16.0));

        int segMaxNum = 50;
        for (int i = -segMaxNum; i <= segMaxNum; i++) {
            // Java's remainder keeps the sign, so -50, -40 and so on also get a label and a long
            // tick.
            if ((i % 10) == 0) {
                String num = Integer.toString(i);
                canvas.drawText(num, 0 - paint.measureText(num) / 2.0f, -radius - segLength / 2,paint);

                canvas.drawLine(0, -radius + bigSegLength, 0, -radius, paint);
            } else {
                canvas.drawLine(0, -radius + bigSegLength, 0, -radius + bigSegLength - segLength, paint);
            }

            // The needle runs from the circle centre, drawn in the current rotation, to just past
            // the inner end of the ticks.
            if (i == centerNum) {
                canvas.drawLine(0, 0, 0, -radius + bigSegLength + segLength / 2, paint);
            }
            // Rotations accumulate on the saved canvas; restore() below undoes all of them at
            // once.
            canvas.rotate(0.5f);
        }
        canvas.restore();

        // Pattern "#" prints frequencies with no decimals, rounding the value.
        DecimalFormat df = new DecimalFormat("#");

        if (workData.voiceValue != null) {
            String centerFreqStr = df.format(workData.freq) + " Hz";

            paint.setTextSize(getPixelsFromDp(16.0));
            canvas.drawText(centerFreqStr, rect.right - getPixelsFromDp(20.0) - paint.measureText(centerFreqStr), rect.top + getPixelsFromDp(30.0), paint);

            canvas.drawText(workData.voiceValue.voiceName + ": " + df.format(workData.voiceValue.freq) + "Hz",
                    rect.left + getPixelsFromDp(20.0), rect.top + getPixelsFromDp(30.0), paint);

            String voiceName = workData.voiceValue.voiceName;
            paint.setTextSize(getPixelsFromDp(50.0));
            canvas.drawText(voiceName, rect.centerX() - paint.measureText(voiceName) / 2.0f, rect.top + getPixelsFromDp(60.0), paint);
        } else  {
            // With no detected note, an optional status message is shown in place of the readings.
            if (workData.info != null) {
                paint.setTextSize(getPixelsFromDp(16.0));
                canvas.drawText(workData.info, rect.left + getPixelsFromDp(20.0), rect.top + getPixelsFromDp(30.0), paint);
            }
        }
    }

    /**
     * Draws the instrument band in follow mode. The top strip shows the whole bitmap at full
     * width; the strip below shows a window of it scaled so the bitmap height fills the strip, and
     * the window is positioned around the detected note.
     */
    protected void DrawIntrumentPanelFollow(Canvas canvas, Paint paint, Rect rect, final WorkData workData) {
        if (intrumentBackgound != null) {
            float scaleH = intrumentBackgound.getHeight();
            float scaleW = intrumentBackgound.getWidth();

            Rect srcRect = new Rect(0, 0, intrumentBackgound.getWidth(), intrumentBackgound.getHeight());
            // Overview strip height keeps the bitmap aspect ratio at full width.
            Rect destRect = new Rect(rect.left, rect.top, rect.left + rect.width(), rect.top + (int)(rect.width() * (scaleH / scaleW)));

            canvas.drawBitmap(intrumentBackgound, srcRect, destRect, paint);


            // The magnified strip occupies everything between the overview strip and the bottom of
            // the band.
            Rect intrumentRect = new Rect(rect.left, destRect.bottom, rect.right, rect.bottom);


            if (workData.voiceValue  != null) {
                int offset = VoiceValue.getVoiceValueOffset(workData.voiceValue) - nBeginOffset;
                // Window width in bitmap pixels that fits the strip at its magnification. Example:
                // strip 1080 x 360 over a 120-pixel-high bitmap shows 1080 * 120 / 360 = 360
                // bitmap pixels.
                int scaleDestW = (int)(intrumentRect.width() * scaleH / intrumentRect.height());
                // Bitmap x of the detected note's left edge: each slot of two offsets is scaleW /
                // nFullNum pixels wide, so one offset is half of that.
                int x = (int)((offset * scaleW / nFullNum) / 2.0f);

                // keep the detected key centred, but never scroll past the left edge
                if (x < scaleDestW / 2) {
                    srcRect.top = 0;
                    srcRect.bottom = intrumentBackgound.getHeight();
                    srcRect.left = 0;
                    srcRect.right = srcRect.left + scaleDestW;
                } else {
                    srcRect.top = 0;
                    srcRect.bottom = intrumentBackgound.getHeight();
                    srcRect.left = x - scaleDestW / 2;
                    srcRect.right = srcRect.left + scaleDestW;
                }

                // Converts the window's left edge back to view pixels and stores it, so unfollow
                // mode and drags continue from where follow mode left the view.
                startIntrumentOffset = srcRect.left * intrumentRect.height() / scaleH;

                paint.setColor(Color.BLACK);
                paint.setStyle(Paint.Style.FILL);

                canvas.drawBitmap(intrumentBackgound, srcRect, intrumentRect, paint);



                paint.setColor(Color.RED);
                paint.setStyle(Paint.Style.STROKE);
                // Red mark on the overview at the note's right edge, (offset + 1) half-slots in,
                // scaled to the overview width.
                float startDrawX = destRect.width() * (float)(offset + 1) / nFullNum / 2.0f;
                canvas.drawLine(startDrawX, destRect.top, startDrawX, destRect.bottom, paint);// 畫刻度

                // Same bitmap x, shifted by the window's left edge and scaled by strip height over
                // bitmap height into magnified-strip coordinates.
                startDrawX = ((float)(offset + 1) * scaleW / nFullNum / 2.0f - srcRect.left) * intrumentRect.height() / srcRect.height();


                if (whiteHover != null && blackHover != null) {
                    float scaleIntH = intrumentRect.height() / scaleH;

                    Bitmap hBmp = whiteHover;
                    // Names starting with '#' use the black-key hover image; all others use the
                    // white one.
                    if (workData.voiceValue.voiceName.charAt(0) == '#') {
                        hBmp = blackHover;
                    }

                    // The hover image is scaled by the same strip magnification, centred on the
                    // marker x and aligned to the strip top.
                    canvas.drawBitmap(hBmp,
                            new Rect(0, 0, hBmp.getWidth(), hBmp.getHeight()),
                            new RectF(startDrawX - hBmp.getWidth() * scaleIntH / 2.0f, intrumentRect.top,
                                startDrawX + hBmp.getWidth() * scaleIntH / 2.0f, intrumentRect.top + hBmp.getHeight() * scaleIntH),
                            paint);

                } else {
                    canvas.drawLine(startDrawX, intrumentRect.top, startDrawX, intrumentRect.bottom, paint);// 畫刻度
                }

                paint.setColor(Color.BLACK);
                paint.setStyle(Paint.Style.FILL);
                // Semi-transparent black dims the parts of the overview outside the window shown
                // in the magnified strip.
                paint.setAlpha(96);

                double scaleDstW = destRect.width() / scaleW;

                // srcRect edges are in bitmap pixels; scaleDstW maps them onto the overview width.
                canvas.drawRect(destRect.left, destRect.top, destRect.left + (int)(srcRect.left * scaleDstW), destRect.bottom, paint);
                canvas.drawRect(destRect.left + (int)(srcRect.right * scaleDstW), destRect.top, destRect.right, destRect.bottom, paint);



            } else {
                int scaleDestW = (int)(intrumentRect.width() * scaleH / intrumentRect.height());
                srcRect.top = 0;
                srcRect.bottom = intrumentBackgound.getHeight();
                // With no detected note the window is centred on the middle of the bitmap.
                srcRect.left = intrumentBackgound.getWidth() / 2 - scaleDestW / 2;
                srcRect.right = srcRect.left + scaleDestW;

                startIntrumentOffset = srcRect.left * intrumentRect.height() / scaleH;

                canvas.drawBitmap(intrumentBackgound, srcRect, intrumentRect, paint);

                paint.setColor(Color.BLACK);
                paint.setStyle(Paint.Style.FILL);
                paint.setAlpha(96);

                double scaleDstW = destRect.width() / scaleW;

                canvas.drawRect(destRect.left, destRect.top, destRect.left + (int)(srcRect.left * scaleDstW), destRect.bottom, paint);
                canvas.drawRect(destRect.left + (int)(srcRect.right * scaleDstW), destRect.top, destRect.right, destRect.bottom, paint);
            }

            // The target marker is drawn on both strips after the dimming, in green when it is
            // also the detected note and in blue otherwise.
            if (this.currentVoiceValue != null) {
                int offset = VoiceValue.getVoiceValueOffset(this.currentVoiceValue) - nBeginOffset;

                float startDrawX = 0.0f;

                if (this.currentVoiceValue == workData.voiceValue) {
                    // setColor replaces the alpha as well, so the 96 alpha used for dimming does
                    // not carry over to the marker.
                    paint.setColor(Color.GREEN);
                } else {
                    paint.setColor(Color.BLUE);
                }
                paint.setStrokeWidth(getPixelsFromDp(2.0));
                paint.setStyle(Paint.Style.STROKE);
                startDrawX = destRect.width() * (float)(offset + 1) / nFullNum / 2.0f;
                canvas.drawLine(startDrawX, destRect.top, startDrawX, destRect.bottom, paint);// 畫刻度

                startDrawX = ((float)(offset + 1) * scaleW / nFullNum / 2.0f - srcRect.left) * intrumentRect.height() / srcRect.height();
                canvas.drawLine(startDrawX, intrumentRect.top, startDrawX, intrumentRect.bottom, paint);// 畫刻度
            }



        }
    }

    /**
     * Same drawing as follow mode, except the window position comes only from
     * startIntrumentOffset, so the strip stays where the user dragged it.
     */
    protected void DrawIntrumentPanelUnfollow(Canvas canvas, Paint paint, Rect rect, final WorkData workData) {
        if (intrumentBackgound != null) {
            float scaleH = intrumentBackgound.getHeight();
            float scaleW = intrumentBackgound.getWidth();

            Rect srcRect = new Rect(0, 0, intrumentBackgound.getWidth(), intrumentBackgound.getHeight());
            Rect destRect = new Rect(rect.left, rect.top, rect.left + rect.width(), rect.top + (int)(rect.width() * (scaleH / scaleW)));

            canvas.drawBitmap(intrumentBackgound, srcRect, destRect, paint);


            Rect intrumentRect = new Rect(rect.left, destRect.bottom, rect.right, rect.bottom);


            if (workData.voiceValue  != null) {
                int offset = VoiceValue.getVoiceValueOffset(workData.voiceValue) - nBeginOffset;
                int scaleDestW = (int)(intrumentRect.width() * scaleH / intrumentRect.height());

                srcRect.top = 0;
                srcRect.bottom = intrumentBackgound.getHeight();
                // Converts the stored view-pixel scroll back to bitmap pixels: offset / strip
                // height * bitmap height.
                srcRect.left = (int) (startIntrumentOffset / intrumentRect.height() * scaleH);
                srcRect.right = srcRect.left + scaleDestW;

                paint.setColor(Color.BLACK);
                paint.setStyle(Paint.Style.FILL);

                canvas.drawBitmap(intrumentBackgound, srcRect, intrumentRect, paint);



                paint.setColor(Color.RED);
                // In this mode the red marker and the hover fallback line use a 2 dp stroke;
                // follow mode keeps the 1 dp set in DrawPanel.
                paint.setStrokeWidth(getPixelsFromDp(2.0));
                paint.setStyle(Paint.Style.STROKE);
                float startDrawX = destRect.width() * (float)(offset + 1) / nFullNum / 2.0f;
                canvas.drawLine(startDrawX, destRect.top, startDrawX, destRect.bottom, paint);// 畫刻度

                startDrawX = ((float)(offset + 1) * scaleW / nFullNum / 2.0f - srcRect.left) * intrumentRect.height() / srcRect.height();


                if (whiteHover != null && blackHover != null) {
                    float scaleIntH = intrumentRect.height() / scaleH;

                    Bitmap hBmp = whiteHover;
                    if (workData.voiceValue.voiceName.charAt(0) == '#') {
                        hBmp = blackHover;
                    }

                    canvas.drawBitmap(hBmp,
                            new Rect(0, 0, hBmp.getWidth(), hBmp.getHeight()),
                            new RectF(startDrawX - hBmp.getWidth() * scaleIntH / 2.0f, intrumentRect.top,
                                    startDrawX + hBmp.getWidth() * scaleIntH / 2.0f, intrumentRect.top + hBmp.getHeight() * scaleIntH),
                            paint);

                } else {
                    canvas.drawLine(startDrawX, intrumentRect.top, startDrawX, intrumentRect.bottom, paint);// 畫刻度
                }

                paint.setColor(Color.BLACK);
                paint.setStyle(Paint.Style.FILL);
                paint.setAlpha(96);

                double scaleDstW = destRect.width() / scaleW;

                canvas.drawRect(destRect.left, destRect.top, destRect.left + (int)(srcRect.left * scaleDstW), destRect.bottom, paint);
                canvas.drawRect(destRect.left + (int)(srcRect.right * scaleDstW), destRect.top, destRect.right, destRect.bottom, paint);



            } else {
                int scaleDestW = (int)(intrumentRect.width() * scaleH / intrumentRect.height());

                srcRect.top = 0;
                srcRect.bottom = intrumentBackgound.getHeight();
                srcRect.left = (int) (startIntrumentOffset / intrumentRect.height() * scaleH);
                srcRect.right = srcRect.left + scaleDestW;

                canvas.drawBitmap(intrumentBackgound, srcRect, intrumentRect, paint);

                paint.setColor(Color.BLACK);
                paint.setStyle(Paint.Style.FILL);
                paint.setAlpha(96);

                double scaleDstW = destRect.width() / scaleW;

                canvas.drawRect(destRect.left, destRect.top, destRect.left + (int)(srcRect.left * scaleDstW), destRect.bottom, paint);
                canvas.drawRect(destRect.left + (int)(srcRect.right * scaleDstW), destRect.top, destRect.right, destRect.bottom, paint);
            }

            if (this.currentVoiceValue != null) {
                int offset = VoiceValue.getVoiceValueOffset(this.currentVoiceValue) - nBeginOffset;

                float startDrawX = 0.0f;

                if (this.currentVoiceValue == workData.voiceValue) {
                    paint.setColor(Color.GREEN);
                } else {
                    paint.setColor(Color.BLUE);
                }
                paint.setStrokeWidth(getPixelsFromDp(2.0));
                paint.setStyle(Paint.Style.STROKE);
                startDrawX = destRect.width() * (float)(offset + 1) / nFullNum / 2.0f;
                canvas.drawLine(startDrawX, destRect.top, startDrawX, destRect.bottom, paint);// 畫刻度

                startDrawX = ((float)(offset + 1) * scaleW / nFullNum / 2.0f - srcRect.left) * intrumentRect.height() / srcRect.height();
                canvas.drawLine(startDrawX, intrumentRect.top, startDrawX, intrumentRect.bottom, paint);// 畫刻度
            }



        }
    }

    /**
     * Chooses the instrument band drawing from bFollow on every frame, so switching mode takes
     * effect on the next frame.
     */
    protected void DrawIntrumentPanel(Canvas canvas, Paint paint, Rect rect, final WorkData workData) {
        if (bFollow) {
            DrawIntrumentPanelFollow(canvas, paint, rect, workData);
        } else {
            DrawIntrumentPanelUnfollow(canvas, paint, rect, workData);
        }
    }

    /**
     * Returns true for any press inside the instrument band and false elsewhere or before the
     * first frame. A press on the overview strip pauses the engine until release; a press on the
     * magnified strip pauses only while the note is looked up and reported.
     */
    public boolean onTouchDown(float x, float y) {
        if (fullRect == null) {
            return false;
        }

        if (intrumentBackgound == null) {
            return false;
        }

        float scaleH = intrumentBackgound.getHeight();
        float scaleW = intrumentBackgound.getWidth();

        // same layout as DrawPanel: tone panel, frequency area, instrument area
        Rect fullRect = this.fullRect;
        Rect pane = new Rect();
        pane.left = fullRect.left;
        pane.right = fullRect.right;
        pane.top = fullRect.top;
        pane.bottom = pane.top + pane.width() * 9 / 20;

        Rect freq = new Rect();
        freq.left = fullRect.left;
        freq.right = fullRect.right;
        freq.top = pane.bottom;
        freq.bottom = freq.top + getPixelsFromDp(90.0);

        Rect intrument = new Rect();
        intrument.left = fullRect.left;
        intrument.right = fullRect.right;
        intrument.top = freq.bottom;
        intrument.bottom = fullRect.bottom;

        // Presses on the tone pane or on the frequency strip are not handled here.
        if (y < intrument.top) {
            return false;
        } else if (y > intrument.bottom) {
            return false;
        }

        // Overview strip bounds as DrawPanel computes them; fullRect.width() equals the band
        // width.
        Rect destRect = new Rect(intrument.left, intrument.top, intrument.left + intrument.width(), intrument.top + (int)(fullRect.width() * (scaleH / scaleW)));

        // bTouchToPause is set only if pause() returned normally, so onTouchUp will not resume an
        // engine it did not pause.
        if (y < destRect.bottom) {
            if (isRunning() && !isPaused()) {
                try {
                    pause();
                    bTouchToPause = true;
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            return true;
        } else {
            // tryPause records whether this call paused the engine, so only that pause is undone
            // after the callback.
            boolean tryPause = false;

            if (isRunning() && !isPaused()) {
                try {
                    pause();
                    tryPause = true;
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            Rect intrumentRect = new Rect(fullRect.left, destRect.bottom, fullRect.right, fullRect.bottom);

            float scaleIntH = intrumentRect.height() / scaleH;

            Bitmap hBmp = whiteHover;
            // Notes are reported only when both hover images exist, because their scaled heights
            // define the two touch bands; otherwise the press is consumed without a callback.
            if (hBmp != null) {
                if (blackHover != null) {
                    float whiteBandHeight = whiteHover.getHeight() * scaleIntH;
                    float blackBandHeight = blackHover.getHeight() * scaleIntH;

                    if (bFollow) {
                        // Inverse of the marker formula (offset + 1) * scaleW / nFullNum / 2. The
                        // view x plus scroll becomes bitmap pixels, then an offset, truncated
                        // toward zero, counted from the begin value.
                        int voiceOffsetTmp = (int) (((x / scaleIntH + startIntrumentOffset / scaleIntH) * 2.0f * nFullNum / scaleW) - 1) + nBeginOffset;

                        // The upper band, as tall as the scaled black hover, reports the exact
                        // offset under the finger, whether odd or even.
                        if (y < destRect.bottom + blackBandHeight) {
                            VoiceValue voiceValue = VoiceValue.getVoiceValueByOffset(voiceOffsetTmp);

                            if (onVoiceValueEvent != null) {
                                onVoiceValueEvent.OnClick(voiceValue);
                            }
                        } else if (y < destRect.bottom + whiteBandHeight) {
                            // Lower in the white band only even offsets are reported: an odd
                            // offset is rounded down, e.g. 5 becomes 4. The parity applies to the
                            // absolute offset after nBeginOffset is added.
                            voiceOffsetTmp -= voiceOffsetTmp % 2;
                            VoiceValue voiceValue = VoiceValue.getVoiceValueByOffset(voiceOffsetTmp);

                            if (onVoiceValueEvent != null) {
                                onVoiceValueEvent.OnClick(voiceValue);
                            }
                        }
                    } else {
                        // Example: strip magnification 1, scroll 0, scaleW 1040 and nFullNum 52
                        // make one offset 10 bitmap pixels. A press at x 55 gives 55 * 104 / 1040
                        // - 1 = 4.5, truncated to 4, which lies between the markers drawn for
                        // offsets 4 (x 50) and 5 (x 60).
                        int voiceOffsetTmp = (int) (((x / scaleIntH + startIntrumentOffset / scaleIntH) * 2.0f * nFullNum / scaleW) - 1) + nBeginOffset;

                        if (y < destRect.bottom + blackBandHeight) {
                            VoiceValue voiceValue = VoiceValue.getVoiceValueByOffset(voiceOffsetTmp);

                            if (onVoiceValueEvent != null) {
                                onVoiceValueEvent.OnClick(voiceValue);
                            }
                        } else if (y < destRect.bottom + whiteBandHeight) {
                            voiceOffsetTmp -= voiceOffsetTmp % 2;
                            VoiceValue voiceValue = VoiceValue.getVoiceValueByOffset(voiceOffsetTmp);

                            if (onVoiceValueEvent != null) {
                                onVoiceValueEvent.OnClick(voiceValue);
                            }
                        }
                    }
                }
            }

            // Resumes only when this press caused the pause, leaving an engine that was already
            // paused untouched.
            if (tryPause) {
                try {
                    resume();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

        }

        // A press below the white band still returns true even though no note is reported.
        return true;
    }

    /**
     * Always returns false; it only undoes a pause started by a press on the overview strip.
     */
    public boolean onTouchUp(float x, float y) {
        if (bTouchToPause) {
            try {
                resume();
                bTouchToPause = false;
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Only horizontal movement scrolls; the vertical positions serve just to check that the drag
     * stays inside the instrument band.
     */
    public boolean onTouchMove(float x, float y, float prevX, float prevY) {
        return appendIntrumentOffset(x - prevX, y, prevY);
    }

    /**
     * Adds a view-pixel delta to the scroll and returns true, or returns false without change when
     * there is no frame or bitmap yet or either y lies outside the instrument band. In follow mode
     * the next frame recomputes the scroll, so drags only persist in unfollow mode.
     */
    public boolean appendIntrumentOffset(float offset, float y, float prevY) {
        if (fullRect == null) {
            return false;
        }

        if (intrumentBackgound == null) {
            return false;
        }

        float scaleH = intrumentBackgound.getHeight();
        float scaleW = intrumentBackgound.getWidth();

        // same layout as DrawPanel: tone panel, frequency area, instrument area
        Rect fullRect = this.fullRect;
        Rect pane = new Rect();
        pane.left = fullRect.left;
        pane.right = fullRect.right;
        pane.top = fullRect.top;
        pane.bottom = pane.top + pane.width() * 9 / 20;

        Rect freq = new Rect();
        freq.left = fullRect.left;
        freq.right = fullRect.right;
        freq.top = pane.bottom;
        freq.bottom = freq.top + getPixelsFromDp(90.0);

        Rect intrument = new Rect();
        intrument.left = fullRect.left;
        intrument.right = fullRect.right;
        intrument.top = freq.bottom;
        intrument.bottom = fullRect.bottom;

        if (y < intrument.top) {
            return false;
        } else if (y > intrument.bottom) {
            return false;
        }

        // Both the current and the previous y must be in the band, so a drag entering from above
        // does not scroll.
        if (prevY < intrument.top) {
            return false;
        } else if (prevY > intrument.bottom) {
            return false;
        }

        Rect destRect = new Rect(fullRect.left, intrument.top, fullRect.left + fullRect.width(), intrument.top + (int)(fullRect.width() * (scaleH / scaleW)));
        Rect intrumentRect = new Rect(fullRect.left, destRect.bottom, fullRect.right, fullRect.bottom);

        float scaleIntH = intrumentRect.height() / scaleH;
        // Width of the whole bitmap at the magnified scale, in view pixels.
        float maxDrawX = scaleW * scaleIntH;

        // A positive delta (finger moving right) increases the scroll, moving the window towards
        // the bitmap's right end.
        startIntrumentOffset += offset;

        // Clamps the scroll so the window starts no earlier than the bitmap's left edge and ends
        // no later than its right edge. Example: a 3120-pixel magnified bitmap on a 1080-wide view
        // limits the scroll to 0..2040.
        if (startIntrumentOffset < 0) {
            startIntrumentOffset = 0;
        } else if (startIntrumentOffset > maxDrawX - fullRect.width()) {
            startIntrumentOffset = maxDrawX - fullRect.width();
        }

        return true;
    }
}
