package com.zalbenor.smarttuner;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Looper;
import android.widget.Spinner;

import androidx.appcompat.widget.Toolbar;

import com.zalbenor.smarttuner.engine.TunerDigitEngine;
import com.zalbenor.smarttuner.engine.VoiceValue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private MainActivity activity;
    private TunerDigitEngine engine;
    private Spinner spinner;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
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

        assertEquals(89, spinner.getCount());
        assertEquals("C4", spinner.getSelectedItem());
        assertEquals(VoiceValue.getVoiceValueByName("C4"), engine.getCurrentVoiceValue());
        assertNotNull(activity.findViewById(R.id.surfaceView));
        assertNotNull(activity.findViewById(R.id.recordButton));
        assertNotNull(activity.findViewById(R.id.policyLink));
        assertNotNull(activity.findViewById(R.id.adView_bottom));
        assertArrayEquals(new String[] {Manifest.permission.RECORD_AUDIO},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
    }
}
