/*
 * Drives MainActivity under Robolectric and checks what a user sees and does: the start screen and
 * note spinner, choosing notes and hearing their tones, tapping and dragging the keyboard drawn on
 * the surface, volume keys, the policy link, the banner's listener and the record button's look.
 * The engine and sound pool are read from private fields by reflection. After each action the main
 * looper is idled, so posted callbacks have run before anything is checked.
 */
package com.zalbenor.smarttuner;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.zalbenor.smarttuner.engine.TunerDigitEngine;
import com.zalbenor.smarttuner.engine.VoiceValue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityTest {
    private MainActivity activity;
    private TunerDigitEngine engine;
    private Spinner spinner;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs callbacks posted during setup before the tests read the engine or the spinner.
        shadowOf(Looper.getMainLooper()).idle();
        engine = ReflectionHelpers.getField(activity, "tunerEngine");
        spinner = activity.findViewById(R.id.tonePicker);
    }

    @Test
    public void startShowsTheScreenOnC4AndAsksForTheMicrophone() {
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        assertNotNull(activity.getSupportActionBar());
        activity.getSupportActionBar().setTitle("tuner");
        assertEquals("tuner", toolbar.getTitle().toString());

        // Position 0 is an extra entry before the keys, so key index i sits at spinner position i
        // + 1; 88 keys plus that entry give 89.
        assertEquals(89, spinner.getCount());
        for (int i = 0; i < 88; i++) {
            assertEquals(spinner.getItemAtPosition(i + 1), VoiceValue.getVoiceValueByIndex(i).voiceName);
        }
        assertEquals("C4", spinner.getSelectedItem());
        assertEquals(VoiceValue.getVoiceValueByName("C4"), engine.getCurrentVoiceValue());
        assertNotNull(activity.findViewById(R.id.surfaceView));
        assertNotNull(activity.findViewById(R.id.recordButton));
        assertNotNull(activity.findViewById(R.id.policyLink));
        assertNotNull(activity.findViewById(R.id.adView_bottom));
        assertArrayEquals(new String[] {Manifest.permission.RECORD_AUDIO},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
    }

    private SoundPool soundPool() {
        return ReflectionHelpers.getField(activity, "soundPool");
    }

    private void select(String note) {
        // The + 1 skips the spinner's first entry, which holds no key.
        spinner.setSelection(VoiceValue.getVoiceValueIndex(VoiceValue.getVoiceValueByName(note)) + 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void choosingANoteMakesItCurrentAndPlaysItsToneAndNoneClearsIt() {
        select("E2");
        assertEquals(VoiceValue.getVoiceValueByName("E2"), engine.getCurrentVoiceValue());
        assertTrue(shadowOf(soundPool()).wasResourcePlayed(R.raw.e2));

        shadowOf(soundPool()).clearPlayed();
        // Position 0 selects no key: the engine's current note becomes null and no tone plays.
        spinner.setSelection(0);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(engine.getCurrentVoiceValue());
        assertTrue(shadowOf(soundPool()).getResourcePlaybacks(R.raw.e2).isEmpty());
    }

    private float keysTop;
    private float keyScale;

    /** Hands the surface a 480 x 800 frame and works out the zoomed keyboard's place in it. */
    private void attachSurface() {
        BitmapSurfaceHolder.attachTo(activity.findViewById(R.id.surfaceView), 480, 800);
        float density = activity.getResources().getDisplayMetrics().density;
        // Sum of three heights: 9/20 of the 480 px width, 90 dp, and 100 rows of a 1040 px wide
        // image scaled to 480 px; at density 1 that is 216 + 90 + 46 = 352.
        keysTop = 480 * 9 / 20 + (int) (90 * density) + (int) (480 * 100f / 1040);
        // Image pixels to screen pixels: the 100 image rows fill what remains below keysTop, so at
        // density 1 the scale is (800 - 352) / 100 = 4.48. The same factor maps image x to screen
        // x.
        keyScale = (800 - keysTop) / 100f;
        // Drops plays from earlier steps, so each check sees only the taps that follow.
        shadowOf(soundPool()).clearPlayed();
    }

    private boolean touch(int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        boolean handled = activity.findViewById(R.id.surfaceView)
                .dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
        // Runs whatever the touch posted to the main thread before the caller checks the result.
        shadowOf(Looper.getMainLooper()).idle();
        return handled;
    }

    /** Taps the key that lies at imageX in the 1040 px wide keyboard image, in the white-key band. */
    private void tapWhiteBand(float imageX) {
        touch(MotionEvent.ACTION_DOWN, imageX * keyScale, keysTop + 80 * keyScale);
        touch(MotionEvent.ACTION_UP, imageX * keyScale, keysTop + 80 * keyScale);
    }

    @Test
    public void tappingAKeySelectsAndPlaysItAndAGapOrTheDialDoNoHarm() {
        attachSurface();
        // The image has 52 white keys of 20 px; B0 is the second, #A0 sits on its left half.
        tapWhiteBand(35);
        assertEquals("B0", spinner.getSelectedItem());
        assertEquals(VoiceValue.getVoiceValueByName("B0"), engine.getCurrentVoiceValue());
        assertTrue(shadowOf(soundPool()).wasResourcePlayed(R.raw.b0));

        touch(MotionEvent.ACTION_DOWN, 25 * keyScale, keysTop + 30 * keyScale);
        assertEquals("#A0", spinner.getSelectedItem());
        assertTrue(shadowOf(soundPool()).wasResourcePlayed(R.raw.a_0));

        // Tapping the selected key again plays it again.
        shadowOf(soundPool()).clearPlayed();
        touch(MotionEvent.ACTION_DOWN, 25 * keyScale, keysTop + 30 * keyScale);
        assertTrue(shadowOf(soundPool()).wasResourcePlayed(R.raw.a_0));

        // No black key lies between E1 and F1: the note is cleared and nothing plays.
        shadowOf(soundPool()).clearPlayed();
        // Image x 105 is just past the E1 to F1 border, since white keys A0 to E1 span 0 to 100;
        // the touch is still handled and returns true.
        assertTrue(touch(MotionEvent.ACTION_DOWN, 105 * keyScale, keysTop + 30 * keyScale));
        assertNull(engine.getCurrentVoiceValue());
        assertTrue(shadowOf(soundPool()).getResourcePlaybacks(R.raw.a_0).isEmpty());

        // Screen y 100 is above keysTop, outside the keyboard: the touch is not handled and the
        // selection stays.
        assertFalse(touch(MotionEvent.ACTION_DOWN, 240, 100));
        assertEquals("#A0", spinner.getSelectedItem());

        // A keyboard that begins at C4 spreads C4..C8 over the image: the second key is D4.
        engine.setBeginVoiceValue(VoiceValue.getVoiceValueByName("C4"));
        // C4 to C8 is 29 white keys, about 35.9 image px each, so x 55 falls in the second, 35.9
        // to 71.7.
        tapWhiteBand(55);
        assertEquals("D4", spinner.getSelectedItem());
    }

    private void drag(float byX) {
        float y = keysTop + 80 * keyScale;
        touch(MotionEvent.ACTION_DOWN, 240, y);
        touch(MotionEvent.ACTION_MOVE, 240 + byX, y);
        touch(MotionEvent.ACTION_UP, 240 + byX, y);
    }

    @Test
    public void draggingScrollsTheKeyboardUpToItsEnds() {
        attachSurface();
        // Moving left by 100 image px shifts the keyboard five white keys, so image x 35, the
        // second visible key, becomes the seventh: A0 B0 C1 D1 E1 F1 G1.
        drag(-100 * keyScale);
        tapWhiteBand(35);
        assertEquals("G1", spinner.getSelectedItem());

        // A drag far past the start stops at the left end, leaving B0 second again.
        drag(5000 * keyScale);
        tapWhiteBand(35);
        assertEquals("B0", spinner.getSelectedItem());

        drag(-5000 * keyScale);
        // Screen x 480 - 5 * keyScale, five image px left of the right edge, lands on the last key
        // once the drag has stopped at the right end.
        tapWhiteBand(480 / keyScale - 5);
        assertEquals("C8", spinner.getSelectedItem());
    }

    @Test
    public void volumeKeysRaiseAndLowerTheMusicStream() {
        AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        // Each volume key press moves the music stream by one step: 5 up to 6, then two downs to
        // 4.
        assertEquals(6, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        assertEquals(4, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void privacyPolicyLinkOpensItsAddress() {
        TextView link = activity.findViewById(R.id.policyLink);
        // The link's text is a Spanned; its first ClickableSpan is clicked directly.
        ClickableSpan[] spans = ((Spanned) link.getText()).getSpans(0, link.length(), ClickableSpan.class);
        spans[0].onClick(link);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://example.com/privacy-policy", intent.getDataString());
    }

    @Test
    public void bannerRequestReachesTheActivitysAdListener() {
        // Passes only if a message onAdFailedToLoad was logged under the tag TAG during setup,
        // showing the banner's load result reached the activity's listener.
        assertTrue(ShadowLog.getLogsForTag("TAG").stream().anyMatch(log -> log.msg.equals("onAdFailedToLoad")));
    }

    @Test
    public void recordButtonShowsTheDrawableOfItsStateAndSpinnerTextIsWhite() {
        Button button = activity.findViewById(R.id.recordButton);
        Bitmap bitmap = Bitmap.createBitmap(button.getWidth(), button.getHeight(), Bitmap.Config.ARGB_8888);
        // Inside the drawable's square, above the text.
        int x = button.getWidth() / 2;
        // 20 dp above the centre, in whole pixels for the current density.
        int y = button.getHeight() / 2 - (int) (20 * activity.getResources().getDisplayMetrics().density);
        button.draw(new Canvas(bitmap));
        // The normal state shows an opaque grey; after setSelected(true) and a fresh draw, the
        // same pixel is an opaque red.
        assertEquals(0xFF555555, bitmap.getPixel(x, y));
        button.setSelected(true);
        button.draw(new Canvas(bitmap));
        assertEquals(0xFFC62828, bitmap.getPixel(x, y));

        assertEquals(Color.WHITE, ((TextView) spinner.getSelectedView()).getCurrentTextColor());
        // A freshly built drop-down row, not only the shown one, must also be white.
        TextView item = (TextView) spinner.getAdapter().getDropDownView(3, null, spinner);
        assertEquals(Color.WHITE, item.getCurrentTextColor());
    }
}
