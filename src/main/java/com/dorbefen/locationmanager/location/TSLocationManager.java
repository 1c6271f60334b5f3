package com.dorbefen.locationmanager.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.dorbefen.locationmanager.LocationService;
import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;
import com.dorbefen.locationmanager.adapter.TSCallback;
import com.dorbefen.locationmanager.geofence.GeofenceManager;
import com.dorbefen.locationmanager.http.HttpService;
import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.locationmanager.settings.Settings;

import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * Owns the location requests: the open single-position requests, by id, and the tracking updates.
 */
public class TSLocationManager {
    /** Error code answered to a position request that timed out without a location. */
    public static final int LOCATION_ERROR_TIMEOUT = 408;
    private static final long LOCATION_UPDATE_INTERVAL = 1000;

    private Context context;
    private GoogleApiClient googleApiClient;
    private final Map<Integer, SingleLocationRequest> requests = new HashMap<>();
    private PendingIntent locationUpdatesIntent;
    private Location lastGoodLocation;

    public TSLocationManager(Context context, GoogleApiClient googleApiClient) {
        this.context = context;
        this.googleApiClient = googleApiClient;
        EventBus.getDefault().register(this);
    }

    public Location getLastGoodLocation() {
        return lastGoodLocation;
    }

    public SingleLocationRequest getCurrentPosition(int action) {
        return register(SingleLocationRequest.getCurrentPosition(context, googleApiClient, action, null));
    }

    public SingleLocationRequest getMotionChangePosition(TSCallback callback) {
        return register(SingleLocationRequest.getMotionChangePosition(context, googleApiClient, callback));
    }

    private synchronized SingleLocationRequest register(SingleLocationRequest request) {
        requests.put(request.id, request);
        return request;
    }

    public synchronized void cancelRequest(SingleLocationRequest request) {
        requests.remove(request.id);
        request.finish();
    }

    private synchronized void startUpdatingLocation() {
        LocationRequest request = LocationRequest.create()
                .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
                .setInterval(LOCATION_UPDATE_INTERVAL)
                .setFastestInterval(LOCATION_UPDATE_INTERVAL);
        Intent intent = new Intent(context, LocationService.class);
        intent.setAction(LocationService.EVENT_LOCATION);
        locationUpdatesIntent = PendingIntent.getService(context, LocationService.LOCATION_REQUEST_CODE, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient, request, locationUpdatesIntent);
    }

    public synchronized void stopUpdatingLocation() {
        if (locationUpdatesIntent != null) {
            LocationServices.FusedLocationApi.removeLocationUpdates(googleApiClient, locationUpdatesIntent);
            locationUpdatesIntent = null;
        }
    }

    @Subscribe
    public void onSingleLocationResult(SingleLocationResult result) {
        SingleLocationRequest request;
        synchronized (this) {
            request = requests.get(result.getRequestId());
            if (request == null) {
                return;
            }
            request.addLocation(result.getLocation());
            lastGoodLocation = result.getLocation();
            if (!request.isComplete()) {
                return;
            }
            requests.remove(request.id);
        }
        request.finish();
        if (request.action == SingleLocationRequest.ACTION_MOTION_CHANGE && Settings.getIsMoving()) {
            startUpdatingLocation();
        }
        if (request.callback != null) {
            request.callback.success(new TSLocation(request.getBestLocation()).renderJson());
        }
    }

    /**
     * A request posts itself when it timed out without a location.
     */
    @Subscribe
    public void onSingleLocationRequest(SingleLocationRequest request) {
        synchronized (this) {
            requests.remove(request.id);
        }
        TSLog.logger.warn(TSLog.warn("Location request timed out: " + request.id));
        if (request.callback != null) {
            request.callback.error(LOCATION_ERROR_TIMEOUT);
        }
    }

    /**
     * The tracking locations: each is handed to the geofences and persisted, then they are synced.
     */
    @Subscribe
    public void onLocationResult(LocationResult result) {
        boolean isMoving = Settings.getIsMoving();
        for (Location location : result.getLocations()) {
            lastGoodLocation = location;
            GeofenceManager.getInstance(context, googleApiClient).onLocationUpdate(location, isMoving);
            BackgroundGeolocation.getLocationDAO(context).persist(new TSLocation(location));
        }
        if (Settings.getAutoSync() && !Settings.getUrl().isEmpty()) {
            HttpService.getInstance(context).flush();
        }
    }
}
