/*
 * Sets up and runs the tuner screen. It configures a TunerDigitEngine with bitmaps, texts, power
 * thresholds and the A0 to C8 note range, then forwards touches and surface lifecycle events to it
 * and toggles recording from the record button. The current note can be picked from a spinner of
 * 88 note names plus "None", or by tapping a key on the engine's view. Each pick plays a preloaded
 * sample from a SoundPool, whose sample IDs soundMap stores under the same names. The lifecycle
 * methods stop, reopen and close the engine, and pause, resume or release the ad view and the
 * sound pool.
 */
package com.zalbenor.smarttuner;

import android.Manifest;
import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.text.Html;
import android.text.Spannable;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.zalbenor.smarttuner.engine.TunerDigitEngine;
import com.zalbenor.smarttuner.engine.VoiceValue;
import com.zalbenor.smarttuner.utils.AudioToolkit;
import com.zalbenor.smarttuner.widget.DrawableButton;
import com.zalbenor.smarttuner.widget.adapter.SpinnerAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MainActivity extends AppCompatActivity{

    /**
     * Request code that tags the record-audio prompt raised in verifyRecordAudioPermissions.
     */
    private  static final int REQUEST_RECORD_AUDIO = 1;
    /**
     * Only permission asked for; the whole array goes to requestPermissions in one prompt.
     */
    private static String[] PERMISSIONS_RECORD_AUDIO = {
            Manifest.permission.RECORD_AUDIO
    };
    /**
     * Assigned in loadAdView at the end of onCreate, so the lifecycle methods check it for null
     * before pausing, resuming or destroying it.
     */
    AdView mAdView;
    /**
     * Passed unchanged to the engine in onCreate; the engine alone decides how the average and
     * maximum power limits are used.
     */
    protected final  float avgPowerThreshold = 100;
    protected final  float maxPowerThreshold = 700;

    /**
     * Created in onCreate and cleared in onDestroy, but only after close() returns without an
     * InterruptedException.
     */
    private TunerDigitEngine tunerEngine = null;

    private String title = null;

    private DrawableButton recordBtn = null;
    private Spinner toneSpiner = null;

    /**
     * Allows up to 10 simultaneous streams on the music stream, the same stream the volume keys
     * change through adjustVolume; released in onDestroy.
     */
    private SoundPool soundPool= new SoundPool(10, AudioManager.STREAM_MUSIC, 5);

    /**
     * Maps a note name such as "#C4" to the sample ID returned by SoundPool.load. Keys must match
     * both the spinner strings and VoiceValue.voiceName exactly, because both lookups unbox the
     * result and a missing key would throw NullPointerException.
     */
    private HashMap<String, Integer> soundMap = new HashMap<String, Integer>();


    /**
     * Checks if the app has permission to record audio
     *
     * If the app does not has permission then the user will be prompted to grant permissions
     *
     * @param activity
     */
    public static void verifyRecordAudioPermissions(Activity activity) {
        // Check if we have record audio permission
        int permission = ActivityCompat.checkSelfPermission(activity, Manifest.permission.RECORD_AUDIO);

        // requestPermissions only shows the prompt and returns at once, so onCreate carries on
        // building the engine before the user answers.
        if (permission != PackageManager.PERMISSION_GRANTED) {
            // We don't have permission so prompt the user
            ActivityCompat.requestPermissions(
                    activity,
                    PERMISSIONS_RECORD_AUDIO,
                    REQUEST_RECORD_AUDIO
            );
        }
    }

    /**
     * Despite its name, this sets underlining to the ul flag, so onCreate's call with true keeps
     * the link underlined and only recolours it. The span covers the whole text from 0 to its
     * length. If the view's text is not Spannable, the view is left unchanged.
     */
    private void removeHyperLinkUnderline(TextView tv, int color, boolean ul){
        CharSequence text = tv.getText();
        if (text instanceof Spannable) {
            ((Spannable) tv.getText()).setSpan(new NoUnderlineSpan(color, ul), 0, text.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        //set to portrait mode
        super.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // Asked before the engine is built; open() is only called later, from the record button or
        // onStart.
        verifyRecordAudioPermissions(this);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        SurfaceView surfaceView = findViewById(R.id.surfaceView);
        toneSpiner = findViewById(R.id.tonePicker);
        recordBtn = findViewById(R.id.recordButton);
        // Drawable shown while the button is not selected; the selected state mirrors whether the
        // engine is recording, because it turns true after play or resume and false after pause.
        recordBtn.setDrawable(getResources().getDrawable(R.drawable.button_s_off),50);
        recordBtn.setDrawableSelected(getResources().getDrawable(R.drawable.button_s_on));

        // First holder is handed over before the surface exists; the SurfaceHolder callbacks below
        // set it again once the surface is created or changed.
        tunerEngine = new TunerDigitEngine(this);

        tunerEngine.setSurfaceHolder(surfaceView.getHolder());

        // Range ends match the first and last notes of the spinner list built below.
        tunerEngine.setBeginVoiceValue(VoiceValue.getVoiceValueByName("A0"));
        tunerEngine.setEndVoiceValue(VoiceValue.getVoiceValueByName("C8"));

        tunerEngine.setPaneToneUn(BitmapFactory.decodeResource(this.getResources(),R.drawable.bg_blue), 0xFF04B2FF);
        tunerEngine.setPaneToneOn(BitmapFactory.decodeResource(this.getResources(),R.drawable.bg_green),0xFF39FDE9);

        tunerEngine.setIntrumentBackgound(BitmapFactory.decodeResource(this.getResources(), R.drawable.panel_piano));

        tunerEngine.setWhiteHover(BitmapFactory.decodeResource(this.getResources(), R.drawable.white_hover));
        tunerEngine.setBlackHover(BitmapFactory.decodeResource(this.getResources(), R.drawable.black_hover));

        tunerEngine.setUnscrewText(getString(R.string.unscrew));
        tunerEngine.setTightenText(getString(R.string.tighten));

        tunerEngine.setAvgPowerThreshold(avgPowerThreshold);
        tunerEngine.setMaxPowerThreshold(maxPowerThreshold);

        tunerEngine.setPaneWave(BitmapFactory.decodeResource(this.getResources(),R.drawable.panel_digit_wave));

        // Called by the engine when a key on its drawing is tapped, with null when no key lies
        // under the tap.
        tunerEngine.setOnVoiceValueEvent(new TunerDigitEngine.OnVoiceValueEvent() {
            @Override
            public void OnClick(VoiceValue currVoiceValue) {
                tunerEngine.setCurrentVoiceValue(currVoiceValue);
                int index = VoiceValue.getVoiceValueIndex(currVoiceValue);
                // Position in the spinner is the VoiceValue index plus one, because position 0 is
                // "None". If the spinner is not yet on this note, setSelection fires
                // onItemSelected, and that handler sets the value and plays the tone. If the
                // spinner is already on this note, no selection event fires, so this else branch
                // plays the tone itself. A tap where no key lies gives null: the note is cleared
                // above and nothing plays.
                if ((currVoiceValue!=null) && (toneSpiner.getSelectedItemPosition()!=index + 1)){
                    toneSpiner.setSelection(index + 1 );
                }
                else if (currVoiceValue!=null){
                    // Samples are keyed by the same name string as voiceName, for example "#F3".
                    int sound = soundMap.get(currVoiceValue.voiceName);
                    // Arguments are left and right volume 1, priority 0, loop 0 (play once) and
                    // rate 1 (normal speed).
                    soundPool.play(sound, 1, 1, 0, 0, 1);

                }
            }
        });

        // lastX moves with each ACTION_MOVE, so the engine gets the step since the previous event,
        // while startY stays at the down point for the whole gesture. For example, a down at x=100
        // followed by moves to 110 and 125 passes (100 to 110), then (110 to 125). If onTouchDown
        // returns false, the view receives no further move or up events for that gesture.
        surfaceView.setOnTouchListener(new View.OnTouchListener() {
            private float lastX=0;
            private float startY=0;
            private static final int MIN_US = 100;
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                boolean result = false;
                switch (event.getAction()){
                    case MotionEvent.ACTION_DOWN:
                        lastX = event.getX();
                        startY = event.getY();
                        result = tunerEngine.onTouchDown(event.getX(), event.getY());
                        break;
                    case MotionEvent.ACTION_MOVE:
                        result = tunerEngine.onTouchMove(lastX, startY, event.getX(), event.getY());
                        lastX = event.getX();
                        // Only drags redraw here; down and up rely on the engine, or on the note
                        // callback, to refresh.
                        tunerEngine.refreshView();
                        break;
                    case MotionEvent.ACTION_UP:
                        result = tunerEngine.onTouchUp(event.getX(), event.getY());
                        break;
                    default:
                        break;
                }
                return result;
            }
        });

        // Keeps the engine's holder in step with the surface. It is set again on create and change
        // and cleared on destroy, so the engine has no holder to draw into while the surface is
        // gone.
        surfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                tunerEngine.setSurfaceHolder(holder);
                tunerEngine.refreshView();
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
                tunerEngine.setSurfaceHolder(holder);
                tunerEngine.refreshView();
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                tunerEngine.setSurfaceHolder(null);
            }
        });

        // Three-way toggle: a running and paused engine resumes, a running engine pauses, and a
        // stopped engine is opened. play() runs and the button is selected only when open()
        // succeeds. If an InterruptedException is thrown, the selected state stays as it was.
        recordBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    if (tunerEngine.isRunning()) {
                        if (tunerEngine.isPaused()) {
                            tunerEngine.resume();
                            recordBtn.setSelected(true);
                        } else {
                            tunerEngine.pause();
                            recordBtn.setSelected(false);
                        }
                    } else {
                        if (tunerEngine.open()) {
                            tunerEngine.play();
                            recordBtn.setSelected(true);
                        }
                    }
                }catch (InterruptedException e){

                }
                // Redraws the button so it shows the drawable for its new selected state.
                recordBtn.invalidate();
            }
        });

        // Position 0 is "None", positions 1 to 3 are A0, #A0 and B0, and seven octaves of 12 names
        // follow, then C8, for 89 entries. Sharps carry a leading "#". Octave n starts at position
        // 4 + 12 × (n − 1), so C1 is at 4 and C4 at 40.
        final List<String> list = new ArrayList<String>();
        list.add("None");
        list.add("A0");
        list.add("#A0");
        list.add("B0");
        for (int i=1;i<8;i++){
            list.add("C" + Integer.toString(i));
            list.add("#C" + Integer.toString(i));
            list.add("D" + Integer.toString(i));
            list.add("#D" + Integer.toString(i));
            list.add("E" + Integer.toString(i));
            list.add("F" + Integer.toString(i));
            list.add("#F" + Integer.toString(i));
            list.add("G" + Integer.toString(i));
            list.add("#G" + Integer.toString(i));
            list.add("A" + Integer.toString(i));
            list.add("#A" + Integer.toString(i));
            list.add("B" + Integer.toString(i));
        }
        list.add("C8");
        // Creating adapter for spinner
        SpinnerAdapter dataAdapter = new SpinnerAdapter(this, android.R.layout.simple_spinner_item , list);

        // Drop down layout style - list view with radio button
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        // Text colour used by the custom adapter for the spinner's items.
        dataAdapter.setTextColor(Color.WHITE);

        // attaching data adapter to spinner
        toneSpiner.setAdapter(dataAdapter);

        // Registered before the C4 selection below. The spinner reports selections during layout,
        // not inside setSelection, so the first callback comes after loadSound has filled
        // soundMap.
        toneSpiner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Same value as the position argument; 0 ("None") clears the engine's note and
                // plays nothing.
                int pos = toneSpiner.getSelectedItemPosition();
                if (pos>0) {
                    String tone = list.get(pos);
                    tunerEngine.setCurrentVoiceValue(VoiceValue.getVoiceValueByName(tone));
                    // Each real selection plays the note, including the C4 chosen at startup and
                    // selections made by the key-tap callback.
                    soundPool.play(soundMap.get(tone), 1, 1, 0, 0, 1);
                }
                else{
                    tunerEngine.setCurrentVoiceValue(null);
                }
                tunerEngine.refreshView();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
                // Cleared the same way as choosing "None".
                tunerEngine.setCurrentVoiceValue(null);
                tunerEngine.refreshView();
            }
        });

        // Scans the whole list for "C4", which appears once, at position 40, and makes it the
        // starting note.
        for(int i=0;i<list.size();i++){
            String value = list.get(i);
            if(value.compareTo("C4")==0)
                toneSpiner.setSelection(i);
        }

        //setup voice
        loadSound();


        TextView privacy_policy = this.findViewById(R.id.policyLink);
        // Html.fromHtml turns the string's markup into link spans, and LinkMovementMethod makes
        // those spans answer taps.
        privacy_policy.setText(Html.fromHtml(getString(R.string.policy_link)));
        privacy_policy.setTextColor(Color.WHITE);
        privacy_policy.setMovementMethod(LinkMovementMethod.getInstance());
        // Applied last, so the white colour and underline are set over the whole link text.
        removeHyperLinkUnderline(privacy_policy, Color.WHITE, true);

        // Ads are initialised before loadAdView requests the first banner.
        MobileAds.initialize(getApplicationContext(), "ca-app-pub-0000000000000000~0000000000");
        loadAdView();
    }

    /**
     * Loads one sample per non-None spinner name, 88 in all. load() returns an ID at once while
     * decoding continues in the background. A sharp's resource uses an underscore, so "#A0" maps
     * to R.raw.a_0. The final 1 is the load priority.
     */
    private void loadSound(){
        //tuner voice
        soundMap.put("A0", soundPool.load(this, R.raw.a0, 1));
        soundMap.put("#A0", soundPool.load(this, R.raw.a_0, 1));
        soundMap.put("B0", soundPool.load(this, R.raw.b0, 1));


        soundMap.put("C1", soundPool.load(this, R.raw.c1, 1));
        soundMap.put("#C1", soundPool.load(this, R.raw.c_1, 1));
        soundMap.put("D1", soundPool.load(this, R.raw.d1, 1));
        soundMap.put("#D1", soundPool.load(this, R.raw.d_1, 1));
        soundMap.put("E1", soundPool.load(this, R.raw.e1, 1));
        soundMap.put("F1", soundPool.load(this, R.raw.f1, 1));
        soundMap.put("#F1", soundPool.load(this, R.raw.f_1, 1));
        soundMap.put("G1", soundPool.load(this, R.raw.g1, 1));
        soundMap.put("#G1", soundPool.load(this, R.raw.g_1, 1));
        soundMap.put("A1", soundPool.load(this, R.raw.a1, 1));
        soundMap.put("#A1", soundPool.load(this, R.raw.a_1, 1));
        soundMap.put("B1", soundPool.load(this, R.raw.b1, 1));

        soundMap.put("C2", soundPool.load(this, R.raw.c2, 1));
        soundMap.put("#C2", soundPool.load(this, R.raw.c_2, 1));
        soundMap.put("D2", soundPool.load(this, R.raw.d2, 1));
        soundMap.put("#D2", soundPool.load(this, R.raw.d_2, 1));
        soundMap.put("E2", soundPool.load(this, R.raw.e2, 1));
        soundMap.put("F2", soundPool.load(this, R.raw.f2, 1));
        soundMap.put("#F2", soundPool.load(this, R.raw.f_2, 1));
        soundMap.put("G2", soundPool.load(this, R.raw.g2, 1));
        soundMap.put("#G2", soundPool.load(this, R.raw.g_2, 1));
        soundMap.put("A2", soundPool.load(this, R.raw.a2, 1));
        soundMap.put("#A2", soundPool.load(this, R.raw.a_2, 1));
        soundMap.put("B2", soundPool.load(this, R.raw.b2, 1));

        soundMap.put("C3", soundPool.load(this, R.raw.c3, 1));
        soundMap.put("#C3", soundPool.load(this, R.raw.c_3, 1));
        soundMap.put("D3", soundPool.load(this, R.raw.d3, 1));
        soundMap.put("#D3", soundPool.load(this, R.raw.d_3, 1));
        soundMap.put("E3", soundPool.load(this, R.raw.e3, 1));
        soundMap.put("F3", soundPool.load(this, R.raw.f3, 1));
        soundMap.put("#F3", soundPool.load(this, R.raw.f_3, 1));
        soundMap.put("G3", soundPool.load(this, R.raw.g3, 1));
        soundMap.put("#G3", soundPool.load(this, R.raw.g_3, 1));
        soundMap.put("A3", soundPool.load(this, R.raw.a3, 1));
        soundMap.put("#A3", soundPool.load(this, R.raw.a_3, 1));
        soundMap.put("B3", soundPool.load(this, R.raw.b3, 1));


        soundMap.put("C4", soundPool.load(this, R.raw.c4, 1));
        soundMap.put("#C4", soundPool.load(this, R.raw.c_4, 1));
        soundMap.put("D4", soundPool.load(this, R.raw.d4, 1));
        soundMap.put("#D4", soundPool.load(this, R.raw.d_4, 1));
        soundMap.put("E4", soundPool.load(this, R.raw.e4, 1));
        soundMap.put("F4", soundPool.load(this, R.raw.f4, 1));
        soundMap.put("#F4", soundPool.load(this, R.raw.f_4, 1));
        soundMap.put("G4", soundPool.load(this, R.raw.g4, 1));
        soundMap.put("#G4", soundPool.load(this, R.raw.g_4, 1));
        soundMap.put("A4", soundPool.load(this, R.raw.a4, 1));
        soundMap.put("#A4", soundPool.load(this, R.raw.a_4, 1));
        soundMap.put("B4", soundPool.load(this, R.raw.b4, 1));

        soundMap.put("C5", soundPool.load(this, R.raw.c5, 1));
        soundMap.put("#C5", soundPool.load(this, R.raw.c_5, 1));
        soundMap.put("D5", soundPool.load(this, R.raw.d5, 1));
        soundMap.put("#D5", soundPool.load(this, R.raw.d_5, 1));
        soundMap.put("E5", soundPool.load(this, R.raw.e5, 1));
        soundMap.put("F5", soundPool.load(this, R.raw.f5, 1));
        soundMap.put("#F5", soundPool.load(this, R.raw.f_5, 1));
        soundMap.put("G5", soundPool.load(this, R.raw.g5, 1));
        soundMap.put("#G5", soundPool.load(this, R.raw.g_5, 1));
        soundMap.put("A5", soundPool.load(this, R.raw.a5, 1));
        soundMap.put("#A5", soundPool.load(this, R.raw.a_5, 1));
        soundMap.put("B5", soundPool.load(this, R.raw.b5, 1));

        soundMap.put("C6", soundPool.load(this, R.raw.c6, 1));
        soundMap.put("#C6", soundPool.load(this, R.raw.c_6, 1));
        soundMap.put("D6", soundPool.load(this, R.raw.d6, 1));
        soundMap.put("#D6", soundPool.load(this, R.raw.d_6, 1));
        soundMap.put("E6", soundPool.load(this, R.raw.e6, 1));
        soundMap.put("F6", soundPool.load(this, R.raw.f6, 1));
        soundMap.put("#F6", soundPool.load(this, R.raw.f_6, 1));
        soundMap.put("G6", soundPool.load(this, R.raw.g6, 1));
        soundMap.put("#G6", soundPool.load(this, R.raw.g_6, 1));
        soundMap.put("A6", soundPool.load(this, R.raw.a6, 1));
        soundMap.put("#A6", soundPool.load(this, R.raw.a_6, 1));
        soundMap.put("B6", soundPool.load(this, R.raw.b6, 1));

        soundMap.put("C7", soundPool.load(this, R.raw.c7, 1));
        soundMap.put("#C7", soundPool.load(this, R.raw.c_7, 1));
        soundMap.put("D7", soundPool.load(this, R.raw.d7, 1));
        soundMap.put("#D7", soundPool.load(this, R.raw.d_7, 1));
        soundMap.put("E7", soundPool.load(this, R.raw.e7, 1));
        soundMap.put("F7", soundPool.load(this, R.raw.f7, 1));
        soundMap.put("#F7", soundPool.load(this, R.raw.f_7, 1));
        soundMap.put("G7", soundPool.load(this, R.raw.g7, 1));
        soundMap.put("#G7", soundPool.load(this, R.raw.g_7, 1));
        soundMap.put("A7", soundPool.load(this, R.raw.a7, 1));
        soundMap.put("#A7", soundPool.load(this, R.raw.a_7, 1));
        soundMap.put("B7", soundPool.load(this, R.raw.b7, 1));

        soundMap.put("C8", soundPool.load(this, R.raw.c8, 1));

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning false keeps the options menu from being shown.
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            // The settings item is consumed without doing anything.
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Steps the music stream, where SoundPool plays, by one level, showing the system volume panel
     * and playing its feedback sound.
     */
    protected void adjustVolume(boolean greater){
        AudioManager audio = (AudioManager) getSystemService(AUDIO_SERVICE);
        if (greater)
            audio.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI | AudioManager.FLAG_PLAY_SOUND );
        else
            audio.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI | AudioManager.FLAG_PLAY_SOUND );
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event){
        // Volume keys always adjust the music stream; returning true consumes them so the default
        // handling does not run as well.
        switch(keyCode){
            case KeyEvent.KEYCODE_VOLUME_UP:
                adjustVolume(true);
                return true;
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                adjustVolume(false);
                return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    //
    // Stop playing when app is minimized
    //
    @Override
    public void onPause(){
        // The engine is stopped rather than paused. onStart reopens it if the record button is
        // still selected.
        try {
            if (tunerEngine.isRunning())
                tunerEngine.stop();
        }catch (InterruptedException e){

        }

        if (mAdView != null) {
            mAdView.pause();
        }
        super.onPause();
        // Called after super.onPause; onResume calls restoreFromSleep first, before anything else,
        // mirroring this order.
        AudioToolkit.instance().saveToSleep();
    }

    @Override
    public void onResume(){
        AudioToolkit.instance().restoreFromSleep();
        if (mAdView != null) {
            mAdView.resume();
        }
        super.onResume();
        // Back from a pause without a stop, onStart has not played: a selected button plays again.
        if (recordBtn.isSelected() && tunerEngine.isPaused()){
            try{
                tunerEngine.play();
            }catch (InterruptedException e){

            }
        }
    }

    @Override
    public void onStart(){
        super.onStart();
        // Runs before onResume. An unselected button leaves the engine closed, and a failed open()
        // clears the selection so the button matches the engine.
        if (recordBtn.isSelected()){
            try{
                if (tunerEngine.open()){
                    tunerEngine.play();
                    recordBtn.setSelected(true);
                }
                else
                    recordBtn.setSelected(false);
            }catch (InterruptedException e){

            }
        }

    }

    @Override
    protected void onDestroy(){
        // Order matters: the engine is closed before the sound pool is released. The pool cannot
        // be used after release(), and a new activity instance builds a new one from the field
        // initialiser.
        if (tunerEngine!=null){
            try {
                tunerEngine.close();
                tunerEngine = null;
            }catch (InterruptedException e){
                e.printStackTrace();
            }
        }
        if (mAdView != null){
            mAdView.destroy();
        }
        soundPool.release();
        super.onDestroy();
    }

    private void loadAdView(){
        // Banner view from the layout; the request uses default settings.
        mAdView = findViewById(R.id.adView_bottom);
        AdRequest adRequest = new AdRequest.Builder()
                    .build();
        // Start loading the ad in the background.
        AdListener listener = new AdListener(){
            @Override
            public void onAdOpened() {
                // Code to be executed when the ad is displayed.
                super.onAdOpened();
                Log.i("TAG", "onAdOpened");
            }

            @Override
            public void onAdLoaded() {
                // Code to be executed when an ad finishes loading.
                super.onAdLoaded();
                Log.i("TAG", "onAdLoaded");
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                // Code to be executed when an ad request fails.
                super.onAdFailedToLoad(errorCode);
                Log.i("TAG", "onAdFailedToLoad");
            }

            @Override
            public void onAdLeftApplication() {
                // Code to be executed when the user has left the app.
                super.onAdLeftApplication();
                Log.i("TAG", "onAdLeftApplication");
            }

            @Override
            public void onAdClosed() {
                // Code to be executed when when the user is about to return
                // to the app after tapping on an ad.
                super.onAdClosed();
                Log.i("TAG", "onAdClosed");
            }
        };
        mAdView.setAdListener(listener);
        // Loads asynchronously; outcomes arrive through the listener above.
        mAdView.loadAd(adRequest);
    }



    /**
     * Extends UnderlineSpan, but updateDrawState replaces the paint's colour and sets underlining
     * from the flag instead of always underlining.
     */
    public static class NoUnderlineSpan extends UnderlineSpan{
        private int color;
        private boolean underLine;
        public NoUnderlineSpan(int color, boolean underLine){
            super();
            this.color = color;
            this.underLine = underLine;
        }

        /**
         * Runs for every character the span covers, setting both the text colour and the underline
         * switch on the paint.
         */
        @Override public void updateDrawState(TextPaint tp) {
            tp.setColor(color);
            tp.setUnderlineText(underLine);

        }


    }
}
