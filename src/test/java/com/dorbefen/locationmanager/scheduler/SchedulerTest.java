package com.dorbefen.locationmanager.scheduler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.dorbefen.locationmanager.BackgroundGeolocationService;
import com.dorbefen.locationmanager.BootReceiver;
import com.dorbefen.locationmanager.TestSupport;
import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;
import com.dorbefen.locationmanager.settings.Settings;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SchedulerTest {
    private Application app;
    private BackgroundGeolocation bgGeo;
    private TestSupport.Recorder recorder;

    @Before
    public void setUp() {
        TestSupport.reset();
        app = RuntimeEnvironment.getApplication();
        bgGeo = BackgroundGeolocation.getInstance(app, new Intent());
        recorder = new TestSupport.Recorder().register();
    }

    @Test
    public void aScheduleIsSplitByEmptySeparatorsAndCantBeParsed() {
        try {
            new Schedule("2-6 09:00-17:00");
            fail("split by an empty separator, the days are single characters");
        } catch (ArrayIndexOutOfBoundsException expected) {
        }
    }

    @Test
    public void withoutSchedulesTheManagerTurnsTheSchedulerOffUpToTheUnnamedAlarmService() throws Exception {
        Settings.setSchedulerEnabled(true);
        try {
            bgGeo.startSchedule();
            fail("the alarm service asked for by an empty name is null");
        } catch (NullPointerException expected) {
            assertFalse(Settings.getSchedulerEnabled());
        }

        Settings.setConfig(new JSONObject().put("schedule", new JSONArray().put("2-6 09:00-17:00")));
        try {
            bgGeo.startSchedule();
            fail("a schedule can't be parsed");
        } catch (ArrayIndexOutOfBoundsException expected) {
            assertFalse(Settings.getSchedulerEnabled());
        }
    }

    @Test
    public void theAlarmWithTheSchedulerOffOnlyWarns() {
        ScheduleAlarmService service = Robolectric.buildService(ScheduleAlarmService.class).create().get();
        service.onHandleIntent(new Intent().putExtra("", true));
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertFalse(Settings.getEnabled());
        assertTrue(recorder.of(ScheduleEvent.class).isEmpty());
    }

    @Test
    public void theAlarmSetsEnabledThenStopsAtTheSchedules() {
        Settings.setSchedulerEnabled(true);
        ScheduleAlarmService service = Robolectric.buildService(ScheduleAlarmService.class).create().get();
        try {
            service.onHandleIntent(new Intent().putExtra("", true));
            fail("the alarm service asked for by an empty name is null");
        } catch (NullPointerException expected) {
            assertTrue(Settings.getEnabled());
            assertFalse(Settings.getSchedulerEnabled());
        }
    }

    @Test
    public void bootStartsTrackingOnlyUnderItsEmptyActionWhenAsked() throws Exception {
        BootReceiver receiver = new BootReceiver();
        Settings.setConfig(new JSONObject().put("startOnBoot", true).put("enabled", true));
        receiver.onReceive(app, new Intent(""));
        assertNull("stopOnTerminate only warns", shadowOf(app).getNextStartedService());

        Settings.setConfig(new JSONObject().put("stopOnTerminate", false));
        receiver.onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertNull("the boot actions are empty", shadowOf(app).getNextStartedService());

        receiver.onReceive(app, new Intent(""));
        assertEquals(BackgroundGeolocationService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }
}
