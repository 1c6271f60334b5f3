package com.dorbefen.locationmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;
import com.dorbefen.locationmanager.event.SettingsFailureEvent;
import com.dorbefen.locationmanager.event.StartedEvent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LicenceTest {
    @Before
    public void setUp() {
        TestSupport.reset();
    }

    @Test
    public void startIsRefusedByTheLicenceCheck() {
        Application app = RuntimeEnvironment.getApplication();
        TestSupport.Recorder recorder = new TestSupport.Recorder().register();

        BackgroundGeolocation.getInstance(app, new Intent()).start(recorder);
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(BackgroundGeolocationService.class.getName(), intent.getComponent().getClassName());
        BackgroundGeolocationService service = Robolectric.buildService(BackgroundGeolocationService.class, intent)
                .create().startCommand(0, 1).get();

        assertEquals(1, recorder.of(StartedEvent.class).size());
        assertFalse(recorder.of(StartedEvent.class).get(0).started);
        assertFalse(recorder.of(SettingsFailureEvent.class).isEmpty());
        assertEquals(1, recorder.errors.size());
        assertTrue(recorder.successes.isEmpty());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }
}
