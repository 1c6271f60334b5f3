package com.dorbefen.locationmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import com.google.android.gms.location.ActivityRecognition;
import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;
import com.dorbefen.locationmanager.event.GooglePlayServicesConnectedEvent;
import com.dorbefen.locationmanager.event.StartedEvent;
import com.dorbefen.locationmanager.location.SingleLocationRequest;
import com.dorbefen.locationmanager.location.SingleLocationResult;
import com.dorbefen.locationmanager.settings.Settings;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.SubscriberExceptionEvent;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.TimeUnit;

/**
 * Tracking behind the licence check: the service is started as Android starts it, the check refuses, and the
 * test goes on where Play services' connection would start tracking.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackingTest {
    private Application app;
    private BackgroundGeolocation bgGeo;
    private ServiceController<BackgroundGeolocationService> controller;
    private BackgroundGeolocationService service;
    private TestSupport.Recorder recorder;

    @Before
    public void setUp() {
        TestSupport.reset();
        app = RuntimeEnvironment.getApplication();
        recorder = new TestSupport.Recorder().register();
        bgGeo = BackgroundGeolocation.getInstance(app, new Intent());
        controller = Robolectric.buildService(BackgroundGeolocationService.class, new Intent(app, BackgroundGeolocationService.class));
        service = controller.create().startCommand(0, 1).get();
    }

    private void startTracking() {
        service.onGooglePlayServicesConnected(new GooglePlayServicesConnectedEvent());
    }

    private LocationManager locationManager() {
        return (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
    }

    private SingleLocationRequest motionChangeRequest() {
        return ReflectionHelpers.getField(service, "motionChangeRequest");
    }

    private static Location location(float accuracy) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(45.5);
        location.setLongitude(-73.6);
        location.setAccuracy(accuracy);
        location.setTime(System.currentTimeMillis());
        return location;
    }

    @Test
    public void startTrackingAsksForAMotionChangePosition() {
        startTracking();

        assertTrue(Settings.getEnabled());
        assertFalse(Settings.getIsMoving());
        PendingIntent activityIntent = ActivityRecognition.ActivityRecognitionApi.getPendingIntent();
        assertEquals(ActivityRecognitionService.class.getName(), shadowOf(activityIntent).getSavedIntent().getComponent().getClassName());
        // The fused stand-in hands the motion-change request on to the platform provider.
        assertEquals(1, shadowOf(locationManager()).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).size());
        shadowOf(locationManager()).simulateLocation(location(5));
        ShadowLooper.idleMainLooper();
        Intent delivered = shadowOf(app).getNextStartedService();
        assertEquals(LocationService.class.getName(), delivered.getComponent().getClassName());
        assertEquals(Integer.toString(motionChangeRequest().id), delivered.getAction());
        assertTrue(recorder.of(StartedEvent.class).get(recorder.of(StartedEvent.class).size() - 1).started);
    }

    private static com.google.android.gms.location.ActivityRecognitionResult activity(int type, int confidence, long time) {
        return new com.google.android.gms.location.ActivityRecognitionResult(
                new com.google.android.gms.location.DetectedActivity(type, confidence), time);
    }

    private void changePaceToStationary() throws Exception {
        startTracking();
        EventBus.getDefault().register(service);
        final SingleLocationRequest first = motionChangeRequest();
        bgGeo.changePace(false, recorder);
        TestSupport.await(() -> motionChangeRequest() != first);
    }

    @Test
    public void changePaceAnswersWithTheMotionChangeLocation() throws Exception {
        changePaceToStationary();
        // The pending motion-change request was cancelled: only the new one listens.
        assertEquals(1, shadowOf(locationManager()).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).size());

        EventBus.getDefault().post(new SingleLocationResult(motionChangeRequest().id, location(5)));

        JSONObject json = (JSONObject) recorder.successes.get(0);
        assertEquals(45.5, json.getJSONObject("coords").getDouble("latitude"), 0);
        assertFalse(Settings.getIsMoving());
    }

    @Test
    public void aMotionChangeThatTimesOutAnswersTheError() throws Exception {
        changePaceToStationary();
        ShadowLooper.idleMainLooper(61, TimeUnit.SECONDS);

        assertEquals(408, recorder.errors.get(0));
        assertNull(ReflectionHelpers.getField(service, "movingState"));
    }

    @Test
    public void changePaceToMovingStopsAtTheUnnamedAlarmService() throws Exception {
        startTracking();
        EventBus.getDefault().register(service);
        bgGeo.changePace(true, recorder);
        TestSupport.await(() -> !recorder.of(SubscriberExceptionEvent.class).isEmpty());

        SubscriberExceptionEvent event = recorder.of(SubscriberExceptionEvent.class).get(0);
        assertTrue(event.causingEvent instanceof BackgroundGeolocation.ChangePaceTask);
        assertTrue(event.throwable instanceof NullPointerException);
        assertFalse(Settings.getIsMoving());
    }

    @Test
    public void activityRecognitionServicePostsTheSixActivitiesItLists() {
        ActivityRecognitionService activityService = Robolectric.buildService(ActivityRecognitionService.class).create().get();
        for (int type = 0; type <= 8; type++) {
            Intent intent = new Intent().putExtra(com.google.android.gms.location.ActivityRecognitionResult.EXTRA_ACTIVITY_RESULT, activity(type, 100, 0));
            activityService.onHandleIntent(intent);
        }
        java.util.List<Integer> posted = new java.util.ArrayList<>();
        for (com.google.android.gms.location.ActivityRecognitionResult result : recorder.of(com.google.android.gms.location.ActivityRecognitionResult.class)) {
            posted.add(result.getMostProbableActivity().getType());
        }
        assertEquals(java.util.Arrays.asList(0, 1, 2, 3, 7, 8), posted);
    }

    @Test
    public void aLowConfidenceActivityChangesNothing() {
        startTracking();
        SingleLocationRequest request = motionChangeRequest();
        service.onActivityRecognitionResult(activity(0, 10, System.currentTimeMillis()));
        assertEquals(request, motionChangeRequest());
        assertFalse(Settings.getIsMoving());
    }

    @Test
    public void aTriggerActivityWhileStationaryGoesMovingUpToTheUnnamedAlarmService() {
        startTracking();
        try {
            service.onActivityRecognitionResult(activity(0, 100, System.currentTimeMillis()));
            fail("the alarm service asked for by an empty name is null");
        } catch (NullPointerException expected) {
            assertFalse(Settings.getIsMoving());
        }
    }

    @Test
    public void stillWhileMovingStartsTheStopTimeout() {
        startTracking();
        // Moving can't be reached here (setMoving(true) stops at the unnamed alarm service): set it as it would be.
        ReflectionHelpers.setField(service, "movingState", true);
        try {
            service.onActivityRecognitionResult(activity(3, 100, System.currentTimeMillis()));
            fail("the alarm service asked for by an empty name is null");
        } catch (NullPointerException expected) {
            assertTrue((long) ReflectionHelpers.getField(service, "stopTimeoutStartMillis") > 0);
            assertEquals(34, org.robolectric.shadows.ShadowToneGenerator.getPlayedTones().get(0).type());
        }
    }

    @Test
    public void stillOnceTheStopTimeoutHasElapsedGoesStationary() {
        startTracking();
        SingleLocationRequest request = motionChangeRequest();
        ReflectionHelpers.setField(service, "movingState", true);
        ReflectionHelpers.setField(service, "stopTimeoutStartMillis", System.currentTimeMillis() - TimeUnit.MINUTES.toMillis(6));
        service.onActivityRecognitionResult(activity(3, 100, System.currentTimeMillis()));

        assertFalse((Boolean) ReflectionHelpers.getField(service, "movingState"));
        assertTrue(request != motionChangeRequest());
    }

    @Test
    public void disableStopDetectionSwallowsStill() throws Exception {
        Settings.setConfig(new JSONObject().put("disableStopDetection", true));
        startTracking();
        ReflectionHelpers.setField(service, "movingState", true);
        service.onActivityRecognitionResult(activity(3, 100, System.currentTimeMillis()));
        assertEquals(0L, (long) ReflectionHelpers.getField(service, "stopTimeoutStartMillis"));
    }

    @Test
    public void pastStopAfterElapsedMinutesTheServiceStops() throws Exception {
        Settings.setConfig(new JSONObject().put("stopAfterElapsedMinutes", 1));
        startTracking();
        assertNotNull(ReflectionHelpers.getField(service, "stopAfterDate"));
        // A trigger activity would go moving; past the date the service stops instead.
        service.onActivityRecognitionResult(activity(0, 100, System.currentTimeMillis() + TimeUnit.MINUTES.toMillis(2)));
        assertNull(ReflectionHelpers.getField(service, "stopAfterDate"));
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void withTheMainActivityGoneAndStopOnTerminateTheServiceStops() {
        startTracking();
        bgGeo.onActivityDestroy();
        assertTrue(recorder.of(BackgroundGeolocation.ActivityDestroyed.class).size() == 1);
        // A trigger activity would go moving; the service stops instead.
        service.onActivityRecognitionResult(activity(0, 100, System.currentTimeMillis()));
        assertFalse(Settings.getIsMoving());
    }

    @Test
    public void aProviderChangeReadsTheProvidersByTheirEmptyNames() throws Exception {
        shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        com.dorbefen.locationmanager.event.LocationProviderChangeEvent event =
                new com.dorbefen.locationmanager.event.LocationProviderChangeEvent(locationManager(), app);
        // The provider and permission names are empty: no provider answers to them.
        assertFalse(event.isAnyProviderEnabled());
        assertEquals("{\"\":2}", event.toJson().toString());

        startTracking();
        shadowOf(locationManager()).setProviderEnabled("", true);
        service.onLocationProviderChange(new com.dorbefen.locationmanager.event.LocationProviderChangeEvent(locationManager(), app));
        SingleLocationRequest request = ReflectionHelpers.getField(service, "currentPositionRequest");
        assertEquals(SingleLocationRequest.ACTION_PROVIDER_CHANGE, request.action);
    }

    @Test
    public void aConfigChangeTurnsTheForegroundNotificationOnAndOff() throws Exception {
        TestSupport.Recorder configs = new TestSupport.Recorder().register();
        // Each subscriber asks Settings.changed("") for the keys it watches: the change carries that key too.
        Settings.setConfig(new JSONObject().put("", true).put("foregroundService", true).put("notificationText", "on the move"));
        assertEquals(app, configs.of(com.dorbefen.locationmanager.event.ConfigChangeEvent.class).get(0).getContext());
        assertTrue(Settings.changed("foregroundService"));
        assertFalse(Settings.changed("url"));
        try {
            service.onConfigChange(new com.dorbefen.locationmanager.event.ConfigChangeEvent(app));
            fail("the notification service asked for by an empty name is null");
        } catch (NullPointerException expected) {
            android.app.Notification notification = shadowOf(service).getLastForegroundNotification();
            assertEquals("Location Manager", shadowOf(notification).getContentTitle());
            assertEquals("on the move", shadowOf(notification).getContentText());
            assertEquals(R.drawable.icon, notification.getSmallIcon().getResId());
        }

        // Without the foreground service no notification is posted: the unnamed notification service isn't asked.
        Settings.setConfig(new JSONObject().put("", true).put("foregroundService", false));
        service.onConfigChange(new com.dorbefen.locationmanager.event.ConfigChangeEvent(app));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void onDestroyStopsTheUpdatesUpToTheUnnamedAlarmService() {
        startTracking();
        EventBus.getDefault().register(service);
        try {
            controller.destroy();
            fail("the alarm service asked for by an empty name is null");
        } catch (NullPointerException expected) {
            assertFalse(EventBus.getDefault().isRegistered(service));
            assertNull(ActivityRecognition.ActivityRecognitionApi.getPendingIntent());
            assertFalse(BackgroundGeolocationService.isRunning());
        }
    }

    @Test
    public void theStopTimeoutStopsAtTheUnnamedAlarmService() {
        startTracking();
        try {
            service.onStopTimeout(new com.dorbefen.locationmanager.event.StopTimeoutEvent());
            fail("the alarm service asked for by an empty name is null");
        } catch (NullPointerException expected) {
            assertFalse(Settings.getIsMoving());
        }
    }
}
