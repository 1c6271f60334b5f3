/*
 * Handles the PendingIntent that the geofencing API fires for fences registered by
 * GeofenceManager.evaluate. It logs the transition and triggering fence identifiers, adds extras
 * to the triggering location, including battery level and charging state, and posts the
 * GeofencingEvent on the default EventBus. As an IntentService it runs onHandleIntent on a worker
 * thread, one intent at a time.
 */
package com.dorbefen.locationmanager.geofence;

import android.app.IntentService;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.os.BatteryManager;
import android.os.Bundle;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;
import com.dorbefen.locationmanager.logger.TSLog;

import java.util.List;

import org.greenrobot.eventbus.EventBus;

/**
 * Geofencing Service
 */

public class GeofenceService extends IntentService {
    private static final String serviceTag = TSGeofence.a(TSGeofence.c(""));

    public GeofenceService() {
        super(TSGeofence.a(TSGeofence.c("")));
    }

    @Override
    protected void onHandleIntent(Intent geofenceIntent) {
        // Parse the geofence intent
        GeofencingEvent geofencingEvent = GeofencingEvent.fromIntent(geofenceIntent);

        // Handling errors
        if ( geofencingEvent.hasError() ) {
            // Failed events are logged with the API error code and nothing is posted.
            TSLog.logger.warn(TSLog.warn(TSGeofence.a(TSGeofence.c("")) + geofencingEvent.getErrorCode()));
            return;
        }

        String transitionString = TSGeofence.a(TSGeofence.c(""));

        int transitionType = geofencingEvent.getGeofenceTransition();
        // An unrecognized transition keeps the default label.
        switch(transitionType) {
            case Geofence.GEOFENCE_TRANSITION_ENTER:
                transitionString = TSGeofence.a(TSGeofence.c(""));
                break;
            case Geofence.GEOFENCE_TRANSITION_EXIT:
                transitionString = TSGeofence.a(TSGeofence.c(""));
                break;
            case Geofence.GEOFENCE_TRANSITION_DWELL:
                transitionString = TSGeofence.a(TSGeofence.c(""));
                break;
        }
        StringBuffer sb = new StringBuffer();
        sb.append(TSLog.header(TSGeofence.a(TSGeofence.c("")) + transitionString));

        List<Geofence> triggeringGeofences = geofencingEvent.getTriggeringGeofences();
        for (Geofence g : triggeringGeofences) {
            sb.append(TSLog.boxRow(g.getRequestId()));
        }
        sb.append(TSGeofence.a(TSGeofence.c("")));
        TSLog.logger.info(sb.toString());

        // Augment triggering location with extras.
        Location triggeringLocation = geofencingEvent.getTriggeringLocation();
        Bundle extras = triggeringLocation.getExtras();
        // Existing extras are kept and added to; a new Bundle is made only when the location has
        // none.
        if (extras == null) {
            extras = new Bundle();
        }
        extras.putString(TSGeofence.a(TSGeofence.c("")), TSGeofence.a(TSGeofence.c("")));

        // Battery.
        Intent batteryIntent = registerReceiver(null, new IntentFilter(TSGeofence.a(TSGeofence.c(""))));
        if (batteryIntent != null) {
            int level = batteryIntent.getIntExtra(TSGeofence.a(TSGeofence.c("")), -1);
            int scale = batteryIntent.getIntExtra(TSGeofence.a(TSGeofence.c("")), -1);
            // Example: level 45 of scale 100 gives 0.45; if both extras are missing, -1 / -1 gives
            // 1.0.
            float batteryLevel = ( (float) level / scale);
            extras.putFloat(TSGeofence.a(TSGeofence.c("")), batteryLevel);
            int status = batteryIntent.getIntExtra(TSGeofence.a(TSGeofence.c("")), -1);
            // A full battery is reported as charging.
            boolean batteryCharging = (status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL);
            extras.putBoolean(TSGeofence.a(TSGeofence.c("")), batteryCharging);
        }

        // Writes the bundle back, needed when a new Bundle was created above.
        triggeringLocation.setExtras(extras);

        int fenceTransition = geofencingEvent.getGeofenceTransition();
        // Only the three known transitions are forwarded to EventBus subscribers; any other is
        // logged but not posted.
        switch(fenceTransition) {
            case Geofence.GEOFENCE_TRANSITION_ENTER:
            case Geofence.GEOFENCE_TRANSITION_EXIT:
            case Geofence.GEOFENCE_TRANSITION_DWELL:
                EventBus.getDefault().post(geofencingEvent);
                break;
        }
    }
}
