/*
 * Runs MainActivity with a microphone whose samples are a sine of adjustable pitch and amplitude,
 * then checks what the engine makes of them. It covers the detected note and frequency, silence,
 * pausing by button and by lifecycle, follow mode and the wave drawing. Each test presses record
 * and polls engine fields until they change. tearDown waits for the capture thread to end, so
 * tests never share the microphone.
 */
package com.zalbenor.smarttuner.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Spinner;

import com.zalbenor.smarttuner.BitmapSurfaceHolder;
import com.zalbenor.smarttuner.MainActivity;
import com.zalbenor.smarttuner.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.util.ReflectionHelpers;

import java.util.function.BooleanSupplier;

/**
 * Live tuning from MainActivity's record button, with a sine fed to the microphone at the
 * engine's rate and paced as a real device would deliver it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TuningTest {
    /**
     * Static and volatile because the audio source reads them on the capture thread while the test
     * thread changes them mid-test; setUp resets them for each test.
     */
    private static volatile double toneHz = 440;
    private static volatile double amplitude = 8000;

    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private TunerDigitEngine engine;

    @Before
    public void setUp() {
        toneHz = 440;
        amplitude = 8000;
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            // Sample count kept across reads, so the sine continues without a phase jump from one
            // read to the next.
            private long n = 0;

            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                for (int i = 0; i < size; i++, n++) {
                    data[offset + i] = (short) (amplitude * Math.sin(2 * Math.PI * toneHz * n / 11025));
                }
                try {
                    // Sleeps as long as the samples last at 11025 per second, e.g. 1024 samples
                    // for 92 ms, so reads don't outrun real time.
                    Thread.sleep(size * 1000L / 11025);
                } catch (InterruptedException e) {
                    // Keeps the interrupt visible to the caller of read instead of swallowing it.
                    Thread.currentThread().interrupt();
                }
                return size;
            }
        });
        Application app = RuntimeEnvironment.getApplication();
        // Granted before the activity is built, so capture can open when record is pressed.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        engine = ReflectionHelpers.getField(activity, "tunerEngine");
    }

    @After
    public void tearDown() throws InterruptedException {
        if (engine.isRunning()) {
            engine.close();
        }
        // The microphone is one for the whole process: the next test opens it only once this
        // test's capture has closed it.
        await("capture to close", () -> liveRecordThreads() == 0);
    }

    private static void await(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        // Polls every 20 ms for up to 20 s, then fails naming what was awaited.
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
    }

    private void pressRecord() {
        activity.findViewById(R.id.recordButton).performClick();
    }

    private void awaitNote(String name) throws InterruptedException {
        VoiceValue expected = VoiceValue.getVoiceValueByName(name);
        // Identity comparison works because each key is one shared VoiceValue instance.
        await(name, () -> engine.workData.voiceValue == expected);
    }

    @Test
    public void recordButtonTunesToTheMicrophoneNoteAndPausesAndResumes() throws InterruptedException {
        pressRecord();
        assertTrue(activity.findViewById(R.id.recordButton).isSelected());
        awaitNote("A4");
        assertEquals(440, engine.workData.freq, 3);

        toneHz = 110;
        amplitude = 16000;
        // The switch to 110 Hz at double amplitude must be picked up while capture keeps running.
        awaitNote("A2");
        assertEquals(110, engine.workData.freq, 3);

        // A second press pauses rather than stops; the engine stays paused and the button
        // unselected until the third press resumes it.
        pressRecord();
        assertTrue(engine.isPaused());
        assertFalse(activity.findViewById(R.id.recordButton).isSelected());
        pressRecord();
        assertFalse(engine.isPaused());
        assertTrue(activity.findViewById(R.id.recordButton).isSelected());
    }

    @Test
    public void silenceGivesNoNote() throws InterruptedException {
        amplitude = 0;
        pressRecord();
        await("frames", () -> engine.lastTimeData != null);
        Object seen = engine.lastTimeData;
        // A second, different frame object shows at least one frame was analysed after the first,
        // so the null note is not just the start state.
        await("a second frame", () -> engine.lastTimeData != seen);
        assertNull(engine.workData.voiceValue);
    }

    private static long liveRecordThreads() {
        return Thread.getAllStackTraces().keySet().stream()
                .filter(t -> t instanceof TunerEngine.RecordThread && t.isAlive()).count();
    }

    @Test
    public void leavingStopsTuningReturningBringsItBackAndDestroyEndsTheThreads() throws InterruptedException {
        pressRecord();
        awaitNote("A4");

        controller.pause().stop();
        // Leaving the screen pauses the engine, but the button stays selected, so returning
        // resumes tuning.
        await("pause", () -> engine.isPaused());
        assertTrue(activity.findViewById(R.id.recordButton).isSelected());

        controller.restart().resume();
        assertFalse(engine.isPaused());
        toneHz = 110;
        amplitude = 16000;
        awaitNote("A2");
        // Exactly one capture thread is alive after resuming; one left over from before the pause
        // would make this 2.
        assertEquals(1, liveRecordThreads());

        controller.pause().stop().destroy();
        assertFalse(engine.isRunning());
        // Destroy must end both the capture thread and the looper thread, which MessageLooper
        // names MessageLooper.
        await("threads to end", () -> liveRecordThreads() == 0 && Thread.getAllStackTraces().keySet().stream()
                .noneMatch(t -> t.getName().equals("MessageLooper")));
    }

    private static boolean darkRightOfCentre(BitmapSurfaceHolder holder, int row) {
        // Takes the holder's lock so pixels are not read while a frame is being drawn; the
        // returned canvas is not used.
        holder.lockCanvas();
        try {
            for (int x = holder.bitmap.getWidth() / 2; x < holder.bitmap.getWidth(); x++) {
                if (Color.red(holder.bitmap.getPixel(x, row)) < 0x80) {
                    return true;
                }
            }
            return false;
        } finally {
            holder.unlockCanvasAndPost(null);
        }
    }

    /** Waits until a frame that began after this call has been drawn: the second one to begin. */
    private void awaitFrames() throws InterruptedException {
        for (int i = 0; i < 2; i++) {
            Object seen = engine.lastTimeData;
            await("a new frame", () -> engine.lastTimeData != seen);
        }
    }

    @Test
    public void followModeScrollsToTheDetectedKeyAndTimeWaveDrawsTheSamples() throws InterruptedException {
        BitmapSurfaceHolder holder = BitmapSurfaceHolder.attachTo(activity.findViewById(R.id.surfaceView), 480, 800);
        float density = activity.getResources().getDisplayMetrics().density;
        int waveTop = 480 * 9 / 20;
        int keysTop = waveTop + (int) (90 * density) + (int) (480 * 100f / 1040);
        float scale = (800 - keysTop) / 100f;
        // Follow mode is switched on before recording, so the first detected note scrolls the
        // keyboard.
        engine.setFollow(true);
        pressRecord();
        awaitNote("A4");
        awaitFrames();

        // The view centre shows the left edge of the detected key; three quarters of a key
        // (20 px in the keyboard image) to its right lies inside it.
        View surface = activity.findViewById(R.id.surfaceView);
        long now = SystemClock.uptimeMillis();
        // Screen y 790, 10 px above the bottom, lies in the white-key band.
        surface.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 240 + 15 * scale, 790, 0));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("A4", ((Spinner) activity.findViewById(R.id.tonePicker)).getSelectedItem());

        // Halfway down the 90 dp that follow waveTop in the keysTop sum.
        int midline = waveTop + (int) (45 * density);
        // Before the mode changes, nothing dark lies right of centre on that row; with TIME_WAV,
        // the sine's trace must cross it.
        assertFalse(darkRightOfCentre(holder, midline));
        engine.setDrawMode(TunerEngine.DrawMode.TIME_WAV);
        awaitFrames();
        assertTrue(darkRightOfCentre(holder, midline));
    }
}
