package com.dorbefen.locationmanager.geofence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.location.Location;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;
import com.dorbefen.locationmanager.TestSupport;
import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;
import com.dorbefen.locationmanager.data.sqlite.GeofenceDAO;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GeofenceTest {
    private Application app;
    private BackgroundGeolocation bgGeo;
    private TestSupport.Recorder recorder;

    @Before
    public void setUp() {
        TestSupport.reset();
        app = RuntimeEnvironment.getApplication();
        bgGeo = BackgroundGeolocation.getInstance(app, new Intent());
        ShadowLooper.idleMainLooper();
        recorder = new TestSupport.Recorder().register();
    }

    private static JSONObject geofence(String identifier, double latitude) throws Exception {
        return new JSONObject().put("identifier", identifier).put("latitude", latitude).put("longitude", 0.0).put("radius", 200);
    }

    private static Location location(double latitude, long time) {
        Location location = new Location("gps");
        location.setLatitude(latitude);
        location.setLongitude(0);
        location.setTime(time);
        return location;
    }

    @Test
    public void createDestroyAndTheirErrors() throws Exception {
        GeofenceManager manager = bgGeo.getGeofenceManager();
        GeofenceDAO dao = GeofenceDAO.getInstance(app);

        manager.create(geofence("home", 0), recorder);
        // The identifier is read under an empty key: the manager answers an error, then the DAO's success.
        assertEquals(1, dao.count());
        assertEquals(Arrays.asList(""), recorder.successes);
        assertEquals(1, recorder.errors.size());

        manager.create(new JSONObject().put("identifier", "bad").put("latitude", 1), recorder);
        assertTrue(recorder.errors.get(2).toString().contains("longitude"));

        manager.createAll(new JSONArray(), recorder);
        assertEquals(4, recorder.errors.size());
        manager.createAll(new JSONArray().put(geofence("work", 0.01)).put(geofence("gym", 0.02)), recorder);
        assertEquals(3, dao.count());

        manager.destroy("work", recorder);
        assertEquals("work", recorder.successes.get(recorder.successes.size() - 1));
        manager.destroy("work", recorder);
        assertEquals(5, recorder.errors.size());

        manager.destroyAll(new JSONArray().put("gym"), recorder);
        assertEquals(1, dao.count());
        manager.destroyAll(new JSONArray(), recorder);
        assertEquals(0, dao.count());
    }

    @Test
    public void allWithinRadiusIsNearestFirstAndLimited() throws Exception {
        GeofenceDAO dao = GeofenceDAO.getInstance(app);
        dao.create(new JSONArray().put(geofence("far", 0.05)).put(geofence("near", 0.001)).put(geofence("mid", 0.003)));
        List<String> ids = new ArrayList<>();
        for (TSGeofence geofence : dao.allWithinRadius(1000, 0, 0, 100)) {
            ids.add(geofence.identifier);
        }
        assertEquals(Arrays.asList("near", "mid"), ids);
        assertEquals("near", dao.allWithinRadius(1000, 0, 0, 1).get(0).identifier);
    }

    @Test
    public void nearGeofencesAreMonitoredAndFarOnesRemoved() throws Exception {
        GeofenceDAO.getInstance(app).create(geofence("home", 0.001));
        GeofenceManager manager = bgGeo.getGeofenceManager();
        manager.start();
        TestSupport.Recorder listener = new TestSupport.Recorder();
        manager.addListener("", listener);

        manager.onLocationUpdate(location(0, 0), false);
        assertTrue(LocationServices.GeofencingApi.getGeofences().containsKey("home"));
        assertEquals(GeofencingRequest.INITIAL_TRIGGER_ENTER, LocationServices.GeofencingApi.getInitialTrigger());
        Intent broadcast = shadowOf(app).getBroadcastIntents().get(0);
        assertEquals(BackgroundGeolocation.getBroadcastAction(""), broadcast.getAction());

        // Moving changed: evaluated again, and home is out of reach.
        manager.onLocationUpdate(location(1, 1000), true);
        assertFalse(LocationServices.GeofencingApi.getGeofences().containsKey("home"));
        // The activated and removed lists go under the same empty key: the removed one is what stays.
        assertEquals("[\"home\"]", ((JSONObject) listener.successes.get(1)).getJSONArray("").toString());

        manager.stop();
        assertEquals("[]", ((JSONObject) listener.successes.get(2)).getJSONArray("").toString());
    }

    @Test
    public void aTransitionIsPostedAndAnErrorOnlyLogged() {
        GeofenceService service = Robolectric.buildService(GeofenceService.class).create().get();
        service.onHandleIntent(new Intent().putExtra(GeofencingEvent.EXTRA_ERROR_CODE, 1000));
        assertTrue(recorder.events.isEmpty());

        Location location = location(0, 0);
        service.onHandleIntent(new Intent()
                .putExtra(GeofencingEvent.EXTRA_TRANSITION, Geofence.GEOFENCE_TRANSITION_ENTER)
                .putStringArrayListExtra(GeofencingEvent.EXTRA_GEOFENCE_IDS, new ArrayList<>(Arrays.asList("home")))
                .putExtra(GeofencingEvent.EXTRA_TRIGGERING_LOCATION, location));
        GeofencingEvent event = recorder.of(GeofencingEvent.class).get(0);
        assertEquals("home", event.getTriggeringGeofences().get(0).getRequestId());
        assertTrue(event.getTriggeringLocation().getExtras().containsKey(""));
    }
}
