package com.dorbefen.locationmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;
import com.dorbefen.locationmanager.location.SingleLocationRequest;
import com.dorbefen.locationmanager.location.SingleLocationResult;
import com.dorbefen.locationmanager.location.WatchPositionResult;
import com.dorbefen.locationmanager.settings.Settings;

import org.greenrobot.eventbus.EventBus;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class LocationServiceTest {
    private Application app;
    private LocationService service;
    private TestSupport.Recorder recorder;

    @Before
    public void setUp() {
        TestSupport.reset();
        app = RuntimeEnvironment.getApplication();
        BackgroundGeolocation.getInstance(app, new Intent());
        ShadowLooper.idleMainLooper();
        recorder = new TestSupport.Recorder().register();
        service = Robolectric.buildService(LocationService.class).create().get();
    }

    private Intent deliver(Location location) {
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        ShadowLooper.idleMainLooper();
        return shadowOf(app).getNextStartedService();
    }

    private static Location location(double latitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setAccuracy(5);
        return location;
    }

    @Test
    public void aPositionRequestsLocationBecomesASingleLocationResult() {
        SingleLocationRequest request = BackgroundGeolocation.getInstance(app, null).getLocationManager().getCurrentPosition(SingleLocationRequest.ACTION_GET_CURRENT_POSITION);
        Intent intent = deliver(location(12));
        assertEquals(Integer.toString(request.id), intent.getAction());

        service.onHandleIntent(intent);

        SingleLocationResult result = recorder.of(SingleLocationResult.class).get(0);
        assertEquals(12, result.getLocation().getLatitude(), 0);
        // The action is split by an empty separator: its second character is taken for the request id.
        assertEquals(Integer.parseInt(intent.getAction().substring(1, 2)), result.getRequestId());
    }

    @Test
    public void aTrackingLocationUnderTheEmptyActionBecomesAWatchPositionResult() {
        // A motion-change location while moving starts the tracking updates, whose action is empty.
        Settings.setIsMoving(true);
        SingleLocationRequest request = BackgroundGeolocation.getInstance(app, null).getLocationManager().getMotionChangePosition(null);
        EventBus.getDefault().post(new SingleLocationResult(request.id, location(1)));
        recorder.events.clear();
        Intent intent = deliver(location(7));
        assertEquals(LocationService.EVENT_LOCATION, intent.getAction());

        service.onHandleIntent(intent);

        assertEquals(7, recorder.of(WatchPositionResult.class).get(0).getLocation().getLatitude(), 0);
    }

    @Test
    public void heartbeatAndStopTimeoutIntentsShareTheEmptyActionAndPostNothing() {
        service.onHandleIntent(new Intent(app, LocationService.class).setAction(LocationService.EVENT_HEARTBEAT));
        service.onHandleIntent(new Intent(app, LocationService.class).setAction(LocationService.EVENT_STOP_TIMEOUT));
        assertTrue(recorder.events.isEmpty());
    }
}
