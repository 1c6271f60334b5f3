package com.dorbefen.locationmanager.adapter;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Bundle;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.ActivityRecognition;
import com.google.android.gms.location.LocationServices;
import com.dorbefen.locationmanager.ActivityRecognitionService;
import com.dorbefen.locationmanager.BackgroundGeolocationService;
import com.dorbefen.locationmanager.data.sqlite.SQLiteLocationDAO;
import com.dorbefen.locationmanager.event.GooglePlayServicesConnectedEvent;
import com.dorbefen.locationmanager.event.StartedEvent;
import com.dorbefen.locationmanager.geofence.GeofenceManager;
import com.dorbefen.locationmanager.location.TSLocationManager;
import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.locationmanager.scheduler.TSScheduleManager;
import com.dorbefen.locationmanager.settings.Settings;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * The library's front: one per process. It loads the Settings, connects Google Play services and starts the
 * tracking service.
 */
public class BackgroundGeolocation implements GoogleApiClient.ConnectionCallbacks {
    private static final long ACTIVITY_RECOGNITION_INTERVAL = 10000;
    private static final int TONE_DURATION = 1000;

    private static BackgroundGeolocation instance;
    private static SQLiteLocationDAO locationDAO;

    private Context context;
    private GoogleApiClient googleApiClient;
    private TSLocationManager locationManager;
    private PendingIntent activityRecognitionIntent;
    private boolean mainActivityActive = true;
    private TSCallback startCallback;

    public static synchronized BackgroundGeolocation getInstance(Context context, Intent intent) {
        if (instance == null) {
            instance = new BackgroundGeolocation(context.getApplicationContext());
        }
        return instance;
    }

    private BackgroundGeolocation(Context context) {
        this.context = context;
        TSLog.init(context);
        Settings.load(context);

        googleApiClient = new GoogleApiClient.Builder(context)
                .addApi(LocationServices.API)
                .addApi(ActivityRecognition.API)
                .addConnectionCallbacks(this)
                .build();
        locationManager = new TSLocationManager(context, googleApiClient);
        EventBus.getDefault().register(this);
        googleApiClient.connect();
    }

    public static synchronized SQLiteLocationDAO getLocationDAO(Context context) {
        if (locationDAO == null) {
            locationDAO = new SQLiteLocationDAO(context.getApplicationContext());
        }
        return locationDAO;
    }

    public static void debugTone(int tone) {
        new ToneGenerator(AudioManager.STREAM_NOTIFICATION, ToneGenerator.MAX_VOLUME).startTone(tone, TONE_DURATION);
    }

    public static String getBroadcastAction(String event) {
        return BackgroundGeolocationService.class.getPackage().getName() + "." + event;
    }

    @Override
    public void onConnected(Bundle connectionHint) {
        EventBus.getDefault().post(new GooglePlayServicesConnectedEvent());
    }

    @Override
    public void onConnectionSuspended(int cause) {
    }

    /**
     * Starts BackgroundGeolocationService; its StartedEvent answers the callback.
     */
    public void start(TSCallback callback) {
        startCallback = callback;
        context.startService(new Intent(context, BackgroundGeolocationService.class));
    }

    @Subscribe
    public void onStarted(StartedEvent event) {
        TSCallback callback = startCallback;
        startCallback = null;
        if (callback == null) {
            return;
        }
        if (event.started) {
            callback.success(true);
        } else {
            callback.error(false);
        }
    }

    public void startOnBoot() {
        context.startService(new Intent(context, BackgroundGeolocationService.class));
    }

    public void startSchedule() {
        TSScheduleManager.getInstance().start(context);
    }

    public void changePace(boolean isMoving, TSCallback callback) {
        EventBus.getDefault().post(new ChangePaceTask(isMoving, callback));
    }

    public void requestActivityUpdates() {
        Intent intent = new Intent(context, ActivityRecognitionService.class);
        activityRecognitionIntent = PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        ActivityRecognition.ActivityRecognitionApi.requestActivityUpdates(googleApiClient, ACTIVITY_RECOGNITION_INTERVAL, activityRecognitionIntent);
    }

    public void onActivityDestroy() {
        mainActivityActive = false;
        EventBus.getDefault().post(new ActivityDestroyed());
    }

    public boolean isMainActivityActive() {
        return mainActivityActive;
    }

    /**
     * Called when BackgroundGeolocationService is destroyed: stops location and activity updates and the geofences.
     */
    public void onDestroyService() {
        locationManager.stopUpdatingLocation();
        if (activityRecognitionIntent != null) {
            ActivityRecognition.ActivityRecognitionApi.removeActivityUpdates(googleApiClient, activityRecognitionIntent);
            activityRecognitionIntent = null;
        }
        getGeofenceManager().stop();
    }

    public GoogleApiClient getGoogleApiClient() {
        return googleApiClient;
    }

    public TSLocationManager getLocationManager() {
        return locationManager;
    }

    public GeofenceManager getGeofenceManager() {
        return GeofenceManager.getInstance(context, googleApiClient);
    }

    public static class ChangePaceTask {
        private boolean isMoving;
        private TSCallback callback;

        public ChangePaceTask(boolean isMoving, TSCallback callback) {
            this.isMoving = isMoving;
            this.callback = callback;
        }

        public boolean isMoving() {
            return isMoving;
        }

        public TSCallback getCallback() {
            return callback;
        }
    }

    public static class ActivityDestroyed {
    }
}
