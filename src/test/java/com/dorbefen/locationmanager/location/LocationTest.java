package com.dorbefen.locationmanager.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationResult;
import com.dorbefen.locationmanager.TestSupport;
import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;
import com.dorbefen.locationmanager.data.sqlite.GeofenceDAO;
import com.dorbefen.locationmanager.settings.Settings;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.Collections;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class LocationTest {
    private Application app;
    private GoogleApiClient client;
    private TSLocationManager locationManager;
    private TestSupport.Recorder recorder;

    @Before
    public void setUp() {
        TestSupport.reset();
        app = RuntimeEnvironment.getApplication();
        recorder = new TestSupport.Recorder().register();
        BackgroundGeolocation bgGeo = BackgroundGeolocation.getInstance(app, new Intent());
        client = bgGeo.getGoogleApiClient();
        locationManager = bgGeo.getLocationManager();
        ShadowLooper.idleMainLooper();
    }

    static Location location(double latitude, float accuracy) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(-73.6);
        location.setAccuracy(accuracy);
        location.setTime(1700000000000L);
        location.setExtras(new Bundle());
        return location;
    }

    private int gpsListeners() {
        return shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .getLocationUpdateListeners(LocationManager.GPS_PROVIDER).size();
    }

    @Test
    public void theMostAccurateOfMaxAttemptsLocationsWins() throws Exception {
        // The option names are empty: one value under the empty key is maxAttempts, timeout and desiredAccuracy.
        SingleLocationRequest request = SingleLocationRequest.getCurrentPosition(app, client, new JSONObject().put("", 2), recorder);
        request.addLocation(location(1, 30));
        assertFalse(request.isComplete());
        request.addLocation(location(2, 20));
        assertTrue(request.isComplete());
        assertEquals(2, request.getBestLocation().getLatitude(), 0);
    }

    @Test
    public void aLocationWithoutExtrasIsMarkedAsNotYetTheRequestsLast() throws Exception {
        SingleLocationRequest request = SingleLocationRequest.getCurrentPosition(app, client, new JSONObject().put("", 2), recorder);
        Location bare = location(1, 30);
        bare.setExtras(null);
        request.addLocation(bare);
        assertTrue(bare.getExtras().getBoolean(""));
    }

    @Test
    public void aLocationWithinDesiredAccuracyCompletesEarly() throws Exception {
        SingleLocationRequest request = SingleLocationRequest.getCurrentPosition(app, client, new JSONObject().put("", 3), recorder);
        request.addLocation(location(1, 3));
        assertTrue(request.isComplete());
    }

    @Test
    public void withoutDesiredAccuracyTheStationaryRadiusCompletesEarly() {
        SingleLocationRequest request = SingleLocationRequest.getMotionChangePosition(app, client, recorder);
        request.addLocation(location(1, 40));
        assertFalse(request.isComplete());
        request.addLocation(location(1, Settings.getStationaryRadius()));
        assertTrue(request.isComplete());
    }

    @Test
    public void aTimeoutGivesTheBestLocationOrTheRequestItself() throws Exception {
        SingleLocationRequest withLocations = SingleLocationRequest.getCurrentPosition(app, client, new JSONObject().put("", 3), recorder);
        withLocations.addLocation(location(1, 50));
        withLocations.addLocation(location(2, 40));
        SingleLocationRequest without = SingleLocationRequest.getCurrentPosition(app, client, new JSONObject().put("", 3), recorder);
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);

        SingleLocationResult result = recorder.of(SingleLocationResult.class).get(0);
        assertEquals(withLocations.id, result.getRequestId());
        assertEquals(2, result.getLocation().getLatitude(), 0);
        assertEquals(Collections.singletonList(without), recorder.of(SingleLocationRequest.class));
        assertEquals(0, gpsListeners());
    }

    @Test
    public void aMotionChangeLocationWhileMovingStartsTrackingUpdates() {
        Settings.setIsMoving(true);
        SingleLocationRequest request = locationManager.getMotionChangePosition(recorder);
        EventBus.getDefault().post(new SingleLocationResult(request.id, location(1, 5)));

        assertEquals(1, recorder.successes.size());
        assertEquals(1, locationManager.getLastGoodLocation().getLatitude(), 0);
        assertEquals(1, gpsListeners());
        locationManager.stopUpdatingLocation();
        assertEquals(0, gpsListeners());
    }

    @Test
    public void aTimedOutRequestAnswersItsCallbacksError() {
        locationManager.getMotionChangePosition(recorder);
        ShadowLooper.idleMainLooper(Settings.getLocationTimeout(), TimeUnit.SECONDS);
        assertEquals(TSLocationManager.LOCATION_ERROR_TIMEOUT, recorder.errors.get(0));
    }

    @Test
    public void aTrackingLocationReachesTheGeofencesThenStopsAtTheUnnamedDatabase() throws Exception {
        BackgroundGeolocation bgGeo = BackgroundGeolocation.getInstance(app, null);
        GeofenceDAO.getInstance(app).create(new JSONObject().put("identifier", "home").put("latitude", 1.0)
                .put("longitude", -73.6).put("radius", 100));
        bgGeo.getGeofenceManager().start();

        EventBus.getDefault().post(LocationResult.create(Collections.singletonList(location(1, 5))));

        assertTrue(com.google.android.gms.location.LocationServices.GeofencingApi.getGeofences().containsKey("home"));
        // The location database's name is empty: opening it fails before the location is stored.
        Throwable thrown = recorder.of(org.greenrobot.eventbus.SubscriberExceptionEvent.class).get(0).throwable;
        assertTrue(thrown instanceof StringIndexOutOfBoundsException);
    }
}
