/*
 * An IntentService that receives the PendingIntent callbacks for location updates, single-location
 * requests, watch-position updates, stop-timeout and heartbeat, and turns each into an EventBus
 * post. Before dispatching it checks Settings: if they are not loaded it cancels the AlarmManager
 * alarm matching the intent and stops, and if they are invalid it just stops. Location intents
 * have battery level, charging state, a random UUID and an optional request id written into each
 * Location's extras. They are then posted as a SingleLocationResult, a WatchPositionResult or the
 * raw LocationResult.
 */
package com.dorbefen.locationmanager;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.os.BatteryManager;
import android.os.Bundle;

import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationResult;
import com.dorbefen.locationmanager.event.HeartbeatEvent;
import com.dorbefen.locationmanager.event.StopTimeoutEvent;
import com.dorbefen.locationmanager.location.SingleLocationResult;
import com.dorbefen.locationmanager.location.WatchPositionResult;
import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.locationmanager.settings.Settings;

import java.util.UUID;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.NoSubscriberEvent;
import org.greenrobot.eventbus.Subscribe;

public class LocationService extends IntentService {
    private static final String TAG = Constants.decryptString(Constants.success(""));

    public static final String EVENT_LOCATION = Constants.decryptString(Constants.success(""));
    public static final String EVENT_STOP_TIMEOUT = Constants.decryptString(Constants.success(""));
    public static final String EVENT_HEARTBEAT = Constants.decryptString(Constants.success(""));
    public static final String EVENT_WATCH_POSITION = Constants.decryptString(Constants.success(""));

    /**
     * PendingIntent.getService returns an equal PendingIntent only for the same request code and
     * an equal intent, so these codes decide which alarm the cancel in onHandleIntent removes.
     */
    public static final int LOCATION_REQUEST_CODE = 1;
    public static final int HEARTBEAT_REQUEST_CODE = 2;
    public static final int STOP_TIMEOUT_REQUEST_CODE = 3;
    public static final int WATCH_POSITION_REQUEST_CODE = 4;

    private static final float MINIMUM_ACCURACY = 1000.0f;

    public LocationService() {
        super(Constants.decryptString(Constants.success("")));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String action = intent.getAction();

        // Without loaded Settings nothing can be dispatched, so the service cancels the alarm that
        // could keep delivering this intent and then stops; an action that matches no branch keeps
        // requestId 0.
        if (!Settings.isLoaded()) {
            TSLog.logger.warn(TSLog.warn(Constants.decryptString(Constants.success(""))));
            int requestId = 0;
            // This first test is a substring match on the lowercased action, while the others are
            // exact case-insensitive matches. A location action can therefore carry a suffix,
            // which onLocation parses as a request id.
            if (action.toLowerCase().contains(Constants.decryptString(Constants.success("")))) {
                requestId = LOCATION_REQUEST_CODE;
            } else if (action.equalsIgnoreCase(Constants.decryptString(Constants.success("")))) {
                requestId = WATCH_POSITION_REQUEST_CODE;
            } else if (action.equalsIgnoreCase(Constants.decryptString(Constants.success("")))) {
                requestId = STOP_TIMEOUT_REQUEST_CODE;
            } else if (action.equalsIgnoreCase(Constants.decryptString(Constants.success("")))) {
                requestId = HEARTBEAT_REQUEST_CODE;
            }
            // Rebuilding the PendingIntent from the received intent gives one equal to the
            // scheduled one; FLAG_UPDATE_CURRENT reuses an existing match rather than creating a
            // new one.
            PendingIntent pending = PendingIntent.getService(getApplicationContext(), requestId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            AlarmManager alarmManager = (AlarmManager) getSystemService(Constants.decryptString(Constants.success("")));
            alarmManager.cancel(pending);

            stopSelf();
            return;
        }

        // Settings that fail isValid also stop the service, and no event is posted.
        if (!Settings.isValid(getApplicationContext())) {
            stopSelf();
            return;
        }

        // Handle Actions.
        if (action.toLowerCase().contains(Constants.decryptString(Constants.success("")))) {
            onLocation(intent);
        }
        else if (action.equalsIgnoreCase(Constants.decryptString(Constants.success("")))) {
            onLocation(intent);
        }
        else if (action.equalsIgnoreCase(Constants.decryptString(Constants.success("")))) {
            onStopTimeout(intent);
        }
        else if (action.equalsIgnoreCase(Constants.decryptString(Constants.success("")))) {
            onHeartbeat(intent);
        }
    }

    @Subscribe
    public void onEventMainThread(NoSubscriberEvent event) {
        TSLog.logger.warn(TSLog.warn(Constants.decryptString(Constants.success(""))));
        stopSelf();
    }

    /**
     * Handle a location
     * @param intent
     */
    private void onLocation(Intent intent) {
        // Availability is only logged, so an intent that carries availability but no
        // LocationResult posts nothing.
        if (LocationAvailability.hasLocationAvailability(intent)) {
            LocationAvailability availability = LocationAvailability.extractLocationAvailability(intent);
            TSLog.logger.info(TSLog.info(Constants.decryptString(Constants.success("")) + availability.isLocationAvailable()));
        }

        if (LocationResult.hasResult(intent)) {
            StringBuffer sb = new StringBuffer();
            sb.append(TSLog.header(Constants.decryptString(Constants.success("")) + intent.getAction()));

            String action     = intent.getAction();
            Integer requestId = null;
            if (action != null) {
                // Anything after the first Constants separator is the request id; e.g. an action
                // of the form base, separator, "7" gives requestId 7. A non-numeric part makes
                // Integer.valueOf throw NumberFormatException.
                String[] split = action.split(Constants.decryptString(Constants.success("")));
                if (split.length > 1) {
                    requestId = Integer.valueOf(split[1]);
                }
            }

            LocationResult locationResult = LocationResult.extractResult(intent);

            // Battery data is read once per intent, so every location in this batch gets the same
            // level and charging values.
            Bundle meta = getMetaData(this);
            Float batteryLevel = meta.getFloat(Constants.decryptString(Constants.success("")));
            Boolean isCharging = meta.getBoolean(Constants.decryptString(Constants.success("")));

            for (Location location : locationResult.getLocations()) {
                // getExtras may return null, so a new Bundle is used; setExtras writes it back
                // onto the Location, and the posted result carries these same Location objects
                // with the new extras.
                Bundle extras = location.getExtras();
                if (extras == null) {
                    extras = new Bundle();
                }
                if (requestId != null) {
                    extras.putInt(Constants.decryptString(Constants.success("")), requestId);
                }
                extras.putFloat(Constants.decryptString(Constants.success("")), batteryLevel);
                extras.putBoolean(Constants.decryptString(Constants.success("")), isCharging);
                // Each location gets its own random UUID, even within one batch.
                extras.putString(Constants.decryptString(Constants.success("")), UUID.randomUUID().toString());
                sb.append(TSLog.boxRow(Constants.decryptString(Constants.success("")) + location.toString()));
                location.setExtras(extras);
            }
            TSLog.logger.debug(sb.toString());

            // A request id takes priority and yields a SingleLocationResult; an exact action match
            // yields a WatchPositionResult. Both carry only the last location, while the fallback
            // posts the whole LocationResult with all of its locations.
            if (requestId != null) {
                EventBus.getDefault().post(new SingleLocationResult(requestId, locationResult.getLastLocation()));
            } else if (Constants.decryptString(Constants.success("")).equalsIgnoreCase(action)) {
                EventBus.getDefault().post(new WatchPositionResult(locationResult.getLastLocation()));
            } else {
                EventBus.getDefault().post(locationResult);
            }
        }
    }

    /**
     * Extract battery + charge info as meta-data from intent
     * @return bundle
     */
    public static Bundle getMetaData(Context context) {
        Bundle bundle = new Bundle();

        // These defaults are returned when there is no sticky intent or the checked extra is
        // absent, so -1 means the level is unknown.
        float batteryLevel = -1;
        boolean isCharging = false;

        // With a null receiver, registerReceiver registers nothing and only returns the last
        // sticky broadcast matching the filter, or null.
        Intent batteryIntent = context.registerReceiver(null, new IntentFilter(Constants.decryptString(Constants.success(""))));

        if (batteryIntent != null && batteryIntent.hasExtra(Constants.decryptString(Constants.success("")))) {
            int level     = batteryIntent.getIntExtra(Constants.decryptString(Constants.success("")), -1);
            int scale     = batteryIntent.getIntExtra(Constants.decryptString(Constants.success("")), -1);
            // The level becomes a fraction, not a percentage: level 45 with scale 100 gives 0.45.
            batteryLevel = (float) level / (float) scale;

            int status = batteryIntent.getIntExtra(Constants.decryptString(Constants.success("")), -1);
            // A FULL status also counts as charging, as well as CHARGING.
            isCharging = (status == BatteryManager.BATTERY_STATUS_CHARGING ||
                    status == BatteryManager.BATTERY_STATUS_FULL);
        }

        bundle.putFloat(Constants.decryptString(Constants.success("")), batteryLevel);
        bundle.putBoolean(Constants.decryptString(Constants.success("")), isCharging);

        return bundle;
    }

    /**
     * Handle heartbeat
     * @param intent
     */
    private void onHeartbeat(Intent intent) {
        // While tracking is disabled, a heartbeat stops the service instead of posting a
        // HeartbeatEvent.
        if (!Settings.getEnabled()) {
            stopSelf();
            return;
        }
        TSLog.logger.debug(Constants.decryptString(Constants.success("")));
        EventBus.getDefault().post(new HeartbeatEvent());
    }

    /**
     * Handle stopTimeout Event
     */
    private void onStopTimeout(Intent intent) {
        // Same guard as onHeartbeat: while tracking is disabled, no StopTimeoutEvent is posted and
        // the service stops.
        if (!Settings.getEnabled()) {
            stopSelf();
            return;
        }
        TSLog.logger.debug("");
        EventBus.getDefault().post(new StopTimeoutEvent());
    }

}
