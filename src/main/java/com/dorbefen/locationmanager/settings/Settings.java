package com.dorbefen.locationmanager.settings;

import android.content.Context;
import android.content.SharedPreferences;

import com.android.volley.Request;
import com.google.android.gms.location.DetectedActivity;
import com.dorbefen.locationmanager.event.ConfigChangeEvent;
import com.dorbefen.locationmanager.logger.TSLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The library's config: a JSONObject kept in SharedPreferences.
 */
public class Settings {
    private static final String PREFERENCES_NAME = "com.dorbefen.locationmanager.settings";
    private static final String CONFIG_KEY = "config";

    private static Context context;
    private static SharedPreferences preferences;
    private static JSONObject config = new JSONObject();
    private static boolean valid = false;
    private static Set<String> changedKeys = new HashSet<>();

    public static synchronized void load(Context context) {
        Settings.context = context.getApplicationContext();
        preferences = Settings.context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        try {
            config = new JSONObject(preferences.getString(CONFIG_KEY, "{}"));
            valid = true;
        } catch (JSONException e) {
            TSLog.logger.error(TSLog.error(e.getMessage()), e);
            config = new JSONObject();
            valid = false;
        }
    }

    public static boolean isLoaded() {
        return preferences != null;
    }

    /**
     * The settings are valid once they are loaded and the stored config could be read.
     */
    public static boolean isValid(Context context) {
        if (!isLoaded()) {
            load(context);
        }
        return valid;
    }

    public static void print() {
        TSLog.logger.info(TSLog.header("Settings") + TSLog.boxRow(config.toString()));
    }

    /**
     * Stores the given changes, records their keys for {@link #changed(String)} and posts a ConfigChangeEvent.
     */
    public static void setConfig(JSONObject changes) throws JSONException {
        synchronized (Settings.class) {
            changedKeys.clear();
            Iterator<String> keys = changes.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                config.put(key, changes.get(key));
                changedKeys.add(key);
            }
            save();
        }
        EventBus.getDefault().post(new ConfigChangeEvent(context));
    }

    public static synchronized boolean changed(String key) {
        return changedKeys.contains(key);
    }

    private static synchronized void set(String key, Object value) {
        try {
            config.put(key, value);
        } catch (JSONException e) {
            TSLog.logger.error(TSLog.error(e.getMessage()), e);
        }
        save();
    }

    private static void save() {
        if (preferences != null) {
            preferences.edit().putString(CONFIG_KEY, config.toString()).commit();
        }
    }

    public static boolean getEnabled() { return config.optBoolean("enabled", false); }
    public static void setEnabled(boolean enabled) { set("enabled", enabled); }

    public static boolean getIsMoving() { return config.optBoolean("isMoving", false); }
    public static void setIsMoving(boolean isMoving) { set("isMoving", isMoving); }

    public static boolean getSchedulerEnabled() { return config.optBoolean("schedulerEnabled", false); }
    public static void setSchedulerEnabled(boolean enabled) { set("schedulerEnabled", enabled); }

    public static JSONArray getSchedule() { return config.optJSONArray("schedule"); }

    public static boolean getStopOnTerminate() { return config.optBoolean("stopOnTerminate", true); }
    public static boolean getStartOnBoot() { return config.optBoolean("startOnBoot", false); }
    public static boolean getForegroundService() { return config.optBoolean("foregroundService", false); }

    public static String getNotificationTitle() { return config.optString("notificationTitle", ""); }
    public static String getNotificationText() { return config.optString("notificationText", ""); }
    public static String getNotificationColor() { return config.optString("notificationColor", ""); }
    public static String getNotificationSmallIcon() { return config.optString("notificationSmallIcon", ""); }
    public static String getNotificationLargeIcon() { return config.optString("notificationLargeIcon", ""); }

    /** Seconds between heartbeats while stationary; 0 or less: no heartbeat. */
    public static int getHeartbeatInterval() { return config.optInt("heartbeatInterval", -1); }
    /** Minutes without motion before going stationary. */
    public static long getStopTimeout() { return config.optLong("stopTimeout", 5); }
    /** Minutes after start when tracking stops; 0 or less: never. */
    public static int getStopAfterElapsedMinutes() { return config.optInt("stopAfterElapsedMinutes", -1); }
    public static boolean getStopOnStationary() { return config.optBoolean("stopOnStationary", false); }
    public static boolean getDisableStopDetection() { return config.optBoolean("disableStopDetection", false); }
    public static int getMinimumActivityRecognitionConfidence() { return config.optInt("minimumActivityRecognitionConfidence", 75); }

    /** The activity types that mean moving. */
    public static List<Integer> getTriggerActivities() {
        JSONArray types = config.optJSONArray("triggerActivities");
        if (types == null) {
            return Arrays.asList(DetectedActivity.IN_VEHICLE, DetectedActivity.ON_BICYCLE, DetectedActivity.ON_FOOT,
                    DetectedActivity.RUNNING, DetectedActivity.WALKING);
        }
        List<Integer> result = new ArrayList<>();
        for (int n = 0; n < types.length(); n++) {
            result.add(types.optInt(n));
        }
        return result;
    }

    /** Metres: a location this accurate completes a position request. */
    public static Float getStationaryRadius() { return (float) config.optDouble("stationaryRadius", 25); }
    /** Seconds that a position request waits. */
    public static int getLocationTimeout() { return config.optInt("locationTimeout", 60); }

    /** Metres around the location within which stored geofences are monitored. */
    public static int getGeofenceProximityRadius() { return config.optInt("geofenceProximityRadius", 1000); }
    public static boolean getGeofenceInitialTriggerEntry() { return config.optBoolean("geofenceInitialTriggerEntry", true); }

    public static String getUrl() { return config.optString("url", ""); }
    public static boolean getAutoSync() { return config.optBoolean("autoSync", true); }
    public static boolean getBatchSync() { return config.optBoolean("batchSync", false); }
    /** Records a batch; 0 or less: no limit. */
    public static Integer getMaxBatchSize() { return config.optInt("maxBatchSize", -1); }
    /** Records kept; less than 0: no limit. */
    public static int getMaxRecordsToPersist() { return config.optInt("maxRecordsToPersist", -1); }
    public static String getLocationsOrderDirection() { return config.optString("locationsOrderDirection", "ASC"); }
    public static String getHttpRootProperty() { return config.optString("httpRootProperty", "location"); }
    /** Milliseconds. */
    public static int getHttpTimeout() { return config.optInt("httpTimeout", 60000); }
    public static JSONObject getParams() { return config.optJSONObject("params"); }

    public static JSONObject getHeaders() {
        JSONObject headers = config.optJSONObject("headers");
        return (headers != null) ? headers : new JSONObject();
    }

    public static int getHttpMethod() {
        return config.optString("method", "POST").equalsIgnoreCase("PUT") ? Request.Method.PUT : Request.Method.POST;
    }
}
