package com.dorbefen.locationmanager.data.sqlite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.location.Location;

import com.dorbefen.locationmanager.geofence.TSGeofence;
import com.dorbefen.locationmanager.logger.TSLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The stored geofences, in a table of their own.
 */
public class GeofenceDAO {
    private static final String DATABASE_NAME = "geofences.db";
    private static final String TABLE = "geofences";
    private static final String[] REQUIRED = {"identifier", "latitude", "longitude", "radius"};

    private static GeofenceDAO instance;

    private final SQLiteDatabase database;
    private final List<String> errors = new ArrayList<>();

    public static synchronized GeofenceDAO getInstance(Context context) {
        if (instance == null) {
            instance = new GeofenceDAO(context.getApplicationContext());
        }
        return instance;
    }

    private GeofenceDAO(Context context) {
        database = new SQLiteOpenHelper(context, DATABASE_NAME, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE " + TABLE + " (identifier TEXT PRIMARY KEY, latitude REAL NOT NULL, "
                        + "longitude REAL NOT NULL, radius REAL NOT NULL, notifyOnEntry INTEGER, notifyOnExit INTEGER, "
                        + "notifyOnDwell INTEGER)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        }.getWritableDatabase();
    }

    public synchronized int count() {
        Cursor cursor = database.rawQuery("SELECT COUNT(*) FROM " + TABLE, null);
        try {
            cursor.moveToFirst();
            return cursor.getInt(0);
        } finally {
            cursor.close();
        }
    }

    /**
     * Stores one geofence, replacing one of the same identifier.
     * @return false when it lacks what it needs: {@link #getErrors()} says what
     */
    public synchronized boolean create(JSONObject geofence) {
        errors.clear();
        return insert(geofence);
    }

    /**
     * @return how many were stored
     */
    public synchronized int create(JSONArray geofences) {
        errors.clear();
        int stored = 0;
        for (int n = 0; n < geofences.length(); n++) {
            JSONObject geofence = geofences.optJSONObject(n);
            if (geofence == null) {
                errors.add("Geofence " + n + " is not an object");
            } else if (insert(geofence)) {
                stored++;
            }
        }
        return stored;
    }

    private boolean insert(JSONObject geofence) {
        for (String key : REQUIRED) {
            if (!geofence.has(key)) {
                errors.add("Geofence lacks " + key + ": " + geofence);
                return false;
            }
        }
        try {
            ContentValues values = new ContentValues();
            values.put("identifier", geofence.getString("identifier"));
            values.put("latitude", geofence.getDouble("latitude"));
            values.put("longitude", geofence.getDouble("longitude"));
            values.put("radius", geofence.getDouble("radius"));
            values.put("notifyOnEntry", geofence.optBoolean("notifyOnEntry", true) ? 1 : 0);
            values.put("notifyOnExit", geofence.optBoolean("notifyOnExit", true) ? 1 : 0);
            values.put("notifyOnDwell", geofence.optBoolean("notifyOnDwell", false) ? 1 : 0);
            database.insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
            return true;
        } catch (JSONException e) {
            errors.add(e.getMessage());
            TSLog.logger.error(TSLog.error(e.getMessage()), e);
            return false;
        }
    }

    public synchronized List<String> getErrors() {
        return new ArrayList<>(errors);
    }

    public synchronized boolean destroy(String identifier) {
        return database.delete(TABLE, "identifier = ?", new String[]{identifier}) > 0;
    }

    public synchronized void destroyAll() {
        database.delete(TABLE, null, null);
    }

    /**
     * @return the geofences whose centre is within radius metres of the point, nearest first, at most limit
     */
    public synchronized List<TSGeofence> allWithinRadius(int radius, double latitude, double longitude, int limit) {
        List<TSGeofence> found = new ArrayList<>();
        final Map<TSGeofence, Float> distances = new HashMap<>();
        Cursor cursor = database.query(TABLE, null, null, null, null, null, null);
        try {
            float[] distance = new float[1];
            while (cursor.moveToNext()) {
                TSGeofence geofence = new TSGeofence(
                        cursor.getString(cursor.getColumnIndexOrThrow("identifier")),
                        cursor.getDouble(cursor.getColumnIndexOrThrow("latitude")),
                        cursor.getDouble(cursor.getColumnIndexOrThrow("longitude")),
                        cursor.getFloat(cursor.getColumnIndexOrThrow("radius")),
                        cursor.getInt(cursor.getColumnIndexOrThrow("notifyOnEntry")) == 1,
                        cursor.getInt(cursor.getColumnIndexOrThrow("notifyOnExit")) == 1,
                        cursor.getInt(cursor.getColumnIndexOrThrow("notifyOnDwell")) == 1);
                Location.distanceBetween(latitude, longitude, geofence.latitude, geofence.longitude, distance);
                if (distance[0] <= radius) {
                    found.add(geofence);
                    distances.put(geofence, distance[0]);
                }
            }
        } finally {
            cursor.close();
        }
        Collections.sort(found, new Comparator<TSGeofence>() {
            @Override
            public int compare(TSGeofence a, TSGeofence b) {
                return Float.compare(distances.get(a), distances.get(b));
            }
        });
        return found.subList(0, Math.min(limit, found.size()));
    }
}
