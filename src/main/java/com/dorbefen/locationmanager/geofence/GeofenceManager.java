/*
 * Keeps a bounded set of stored geofences registered with the Google Play services geofencing API,
 * chosen by nearness to the device, and reports which fences were activated or dropped. Location
 * fixes arrive through onLocationUpdate. Changes to stored fences arrive through create,
 * createAll, destroy and destroyAll, which schedule a debounced re-evaluation on a Handler. Both
 * paths end in evaluate, which diffs the fences within the proximity radius against activeIds,
 * removes those that fell out of range, registers new ones with a PendingIntent aimed at
 * GeofenceService, then notifies listeners and sends a broadcast. start must run before evaluate
 * does any work, and stop or dispose tears the registrations down.
 */
package com.dorbefen.locationmanager.geofence;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Handler;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;
import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;
import com.dorbefen.locationmanager.adapter.TSCallback;
import com.dorbefen.locationmanager.data.sqlite.GeofenceDAO;
import com.dorbefen.locationmanager.event.ConfigChangeEvent;
import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.locationmanager.settings.Settings;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Geofence Manager
 */

public class GeofenceManager {
    private static String managerTag             = TSGeofence.a(TSGeofence.c(""));

    /**
     * Caps how many nearby fences the proximity query in evaluate may return.
     */
    private static int maxGeofences              = 100;
    private static GeofenceManager instance      = null;

    private static long updateInterval           = 1000;

    private Context context;
    private GoogleApiClient apiClient;

    /**
     * Identifiers currently registered with the geofencing API by evaluate; cleared by start and
     * teardown so the next evaluation registers everything in range again.
     */
    private List<String> activeIds;
    private ArrayList<String> pendingIds = new ArrayList<>();

    private String name;
    private List<TSCallback> callbacks = new ArrayList<>();

    private PendingIntent pendingIntent;

    // Used for watching native location updates to trigger geofence evaluation.
    private long staleInterval;
    private boolean wasMoving;
    private Location lastLocation;
    /**
     * Set only in evaluate, so staleness is measured from the last evaluated fix, not from the
     * last update received.
     */
    private Long lastLocationTime;

    /**
     * Cached row count from the DAO, refreshed at construction and by the debounced runnable only;
     * while zero, onLocationUpdate skips evaluation.
     */
    private int storedCount;

    private boolean active;
    /**
     * False until the first evaluate after start or reevaluate; while false, every fence within
     * the radius is reported as triggered, even one already active.
     */
    private boolean evaluated;

    /**
     * Milliseconds that scheduleEvaluation waits, so a burst of create or destroy calls collapses
     * into one evaluation.
     */
    private long debounceDelay;
    private Runnable pendingRunnable;

    private Handler handler;

    /**
     * Later calls return the existing instance and ignore their arguments, so the first apiClient
     * passed is kept until dispose clears instance.
     */
    public static GeofenceManager getInstance(Context context, GoogleApiClient apiClient) {
        if (instance == null) {
            instance = new GeofenceManager(context.getApplicationContext(), apiClient);
        }
        return instance;
    }

    public GeofenceManager(Context context, GoogleApiClient apiClient) {
        this.context   = context;
        this.apiClient = apiClient;
        // A Handler built this way binds to the constructing thread's Looper, so debounced
        // runnables are posted there.
        this.handler   = new Handler();
        this.staleInterval = 1000 * 30;
        this.debounceDelay     = 250;
        this.wasMoving = false;
        this.active    = false;
        this.evaluated = false;

        this.storedCount = GeofenceDAO.getInstance(context).count();
        this.activeIds = new ArrayList<>();

        // Subscribe to events
        EventBus eventBus = EventBus.getDefault();
        // EventBus throws if the same subscriber is registered twice, so registration is guarded.
        if (!eventBus.isRegistered(this)) {
            eventBus.register(this);
        }
    }

    /**
     * ASYNC mode runs this on an EventBus background thread, so evaluate can be entered here
     * concurrently with other callers; evaluate is synchronized on the manager.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onConfigChange(ConfigChangeEvent event) {
        // Re-evaluation happens only when Settings reports that this key changed, and only if a
        // location has already been recorded.
        if (Settings.changed(TSGeofence.a(TSGeofence.c("")))) {
            evaluateLastLocation();
        }
    }

    private void reset() {

    }

    /**
     * Evaluation is not started here; it waits for a location update, reevaluate or a scheduled
     * run, which will then report all nearby fences because evaluated is false.
     */
    public synchronized void start() {
        active          = true;
        evaluated       = false;
        activeIds.clear();
    }

    /**
     * Clearing lastLocation makes evaluateLastLocation and the debounced runnable do nothing until
     * a new fix arrives; clearing lastLocationTime makes that fix count as stale.
     */
    public void stop() {
        active = false;
        lastLocation = null;
        lastLocationTime = null;

        this.teardown();
    }

    /**
     * Only the geofence event is supported.
     * @param eventName
     * @param callback
     */
    public void addListener(String eventName, TSCallback callback) {
        // Other event names are ignored. A new listener triggers reevaluate so it receives the
        // full nearby set at once, provided the manager is active and a location is known.
        if (eventName.equalsIgnoreCase(TSGeofence.a(TSGeofence.c("")))) {
            this.callbacks.add(callback);
            reevaluate();
        }
    }

    public void clearCallbacks() {
        callbacks.clear();
    }

    /**
     * addGeofence: Adds a new geofence to the database.  Modifies active geofences.
     */
    public void create(JSONObject geofence, TSCallback callback) {
        GeofenceDAO geofenceDAO = GeofenceDAO.getInstance(context);
        scheduleEvaluation();
        String identifier = "";

        try {
            identifier = geofence.getString(TSGeofence.a(TSGeofence.c("")));
        } catch (JSONException e) {
            callback.error(e.getMessage());
            TSLog.logger.error(TSLog.error(e.getMessage()), e);
        }   

        if (geofenceDAO.create(geofence)) {
            callback.success(identifier);
        } else {
            // DAO error messages are joined with no separator into one error string.
            StringBuffer sb = new StringBuffer();
            for (String e : geofenceDAO.getErrors()) {
                sb.append(e);
            }
            callback.error(sb.toString());
        }
    }

    /**
     * addGeofences: Bulk add geofences.
     *
     */
    public void createAll(JSONArray geofences, TSCallback callback) {
        // An empty array is rejected before touching the DAO or scheduling an evaluation.
        if (geofences.length() == 0) {
            callback.error(TSGeofence.a(TSGeofence.c("")));
            return;
        }
        GeofenceDAO geofenceDAO = GeofenceDAO.getInstance(context);
        int result = geofenceDAO.create(geofences);
        scheduleEvaluation();

        // Any positive count, even one row out of many, is reported as success.
        if (result > 0) {
            callback.success(true);
        } else {
            callback.error(TSGeofence.a(TSGeofence.c("")));
        }
    }

    /**
     * remove
     *
     */
    public void destroy(String identifier, TSCallback callback) {
        GeofenceDAO geofenceDAO = GeofenceDAO.getInstance(context);
        boolean result = geofenceDAO.destroy(identifier);
        if (result) {
            callback.success(identifier);
        } else {

            callback.error(TSGeofence.a(TSGeofence.c("")) + identifier + TSGeofence.a(TSGeofence.c("")));
        }
        // Evaluation is scheduled whether or not the delete succeeded.
        scheduleEvaluation();
    }

    /**
     * removeAll.
     *
     * @param identifiers
     * @param callback
     */
    public void destroyAll(JSONArray identifiers, TSCallback callback) {
        GeofenceDAO geofenceDAO = GeofenceDAO.getInstance(context);

        // An empty identifier list deletes every stored geofence rather than none.
        if (identifiers.length() == 0) {
            geofenceDAO.destroyAll();
            callback.success(true);
        } else {
            try {
                // Per-identifier DAO results are not checked; a failing getString ends the loop,
                // keeps earlier deletions and reports the error.
                for (int n=0, len=identifiers.length(); n<len; n++) {
                    geofenceDAO.destroy(identifiers.getString(n));
                }
                callback.success(true);
            } catch (Exception e) {
                TSLog.logger.error(TSLog.error(e.getMessage()), e);
                callback.error(e.getMessage());
            }
        }
        scheduleEvaluation();
    }

    public void onLocationUpdate(Location location, boolean isMoving) {
        // When inactive or no fences are stored, the fix is only remembered so a later evaluation
        // has a location to use.
        if (!active || (storedCount == 0)) {
            lastLocation = location;
            return;
        }
        boolean movingChanged = (isMoving != wasMoving);
        // Example: last evaluated fix at 100000 ms; a fix at 125000 ms gives 25000 < 30000, not
        // stale, while one at 130000 ms is stale.
        boolean isStale = ((lastLocationTime == null) || ((location.getTime() - lastLocationTime) >= staleInterval));
        // Update the moving flag to last-known state.
        wasMoving = isMoving;

        // Evaluates when moving on stale data or on any change of motion state in either
        // direction; a stationary device is not re-evaluated after its first fix.
        if ((isMoving && isStale) || movingChanged) {
            evaluate(location);
        } else if (lastLocation == null) {
            lastLocation = location;
            evaluate(location);
        }
        // Always keeps the newest fix for evaluateLastLocation and the debounced runnable.
        lastLocation = location;
    }

    /**
     * Clearing evaluated makes the next evaluation report every nearby fence again.
     */
    public void reevaluate() {
        evaluated = false;
        evaluateLastLocation();
    }

    public void evaluateLastLocation() {
        if (lastLocation != null) {
            evaluate(lastLocation);
        }
    }

    /**
     * Engine.  Evaluates current location against stored geofences to find nearest candidates for geofencing.
     *
     */
    private synchronized void evaluate(Location location) {
        if (!active) {
            TSLog.logger.warn(TSLog.warn(TSGeofence.a(TSGeofence.c("")))); 
            return;
        }
        if (location == null) {
            TSLog.logger.warn(TSLog.warn(TSGeofence.a(TSGeofence.c(""))));
            return;
        }
        // Feeds the staleness check in onLocationUpdate.
        lastLocationTime = location.getTime();

        List<TSGeofence> geofences = GeofenceDAO.getInstance(context).allWithinRadius(Settings.getGeofenceProximityRadius(), location.getLatitude(), location.getLongitude(), maxGeofences);
        List<String> ineligableFences = new ArrayList<String>();
        // Indexes nearby fences by identifier for the active-id check below; a duplicate
        // identifier keeps the later fence.
        HashMap<String, TSGeofence> map = new HashMap<String, TSGeofence>();
        for (TSGeofence geofence : geofences) {
            map.put(geofence.identifier, geofence);
        }

        List<TSGeofence> triggeredGeofences = new ArrayList<>();
        if (!evaluated) {
            // On the first evaluation since starting, report all nearby geofences.
            for (TSGeofence geofence : geofences) {
                triggeredGeofences.add(geofence);
            }
        }

        StringBuffer sb = new StringBuffer();
        sb.append(TSLog.header(TSGeofence.a(TSGeofence.c("")) + (geofences.size()) + TSGeofence.a(TSGeofence.c("")) + storedCount + TSGeofence.a(TSGeofence.c("")) + Settings.getGeofenceProximityRadius() + TSGeofence.a(TSGeofence.c(""))));

        // Check currently-active geofences which are no longer near.
        for (String activeId : activeIds) {
            // An active id missing from the nearby set becomes ineligible; one still nearby is
            // removed from geofences, which afterwards holds only fences to newly register. The
            // map value is the same instance as the list element, so remove finds it.
            if (!map.containsKey(activeId)) {
                ineligableFences.add(activeId);
            } else {
                geofences.remove(map.get(activeId));
                sb.append(TSLog.boxRow(TSGeofence.a(TSGeofence.c("")) + activeId));
            }
        }
        // If any active fences are now ineligible, stop monitoring them.
        if (ineligableFences.size() > 0) {
            LocationServices.GeofencingApi.removeGeofences(apiClient, ineligableFences);
            for (String id : ineligableFences) {
                sb.append(TSLog.boxRow(TSGeofence.a(TSGeofence.c("")) + id));
                // Done after the loop over activeIds finishes, since removing during that loop
                // would break its iterator.
                activeIds.remove(id);
            }
        }
        // Activate any new geofences.
        if (geofences.size() > 0) {
            GeofencingRequest.Builder requestBuilder = new GeofencingRequest.Builder();
            // Initial ENTER trigger only if configured.
            if (Settings.getGeofenceInitialTriggerEntry()) {
                requestBuilder.setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER);
            } else {
                // Zero disables initial triggers.
                requestBuilder.setInitialTrigger(0);
            }
            // Add each new geofence to activate
            for (TSGeofence geofence : geofences) {
                // Skips fences already added to the triggered list by a first evaluation.
                if (! triggeredGeofences.contains(geofence)) {
                    triggeredGeofences.add(geofence);
                }

                activeIds.add(geofence.identifier);
                sb.append(TSLog.boxRow(TSGeofence.a(TSGeofence.c("")) + geofence.identifier));
                requestBuilder.addGeofence(geofence.build());
            }
            GeofencingRequest request = requestBuilder.build();

            Intent intent = new Intent(context, GeofenceService.class);
            // Request code 0 with FLAG_UPDATE_CURRENT yields the same PendingIntent each time, so
            // teardown can remove every fence registered through it in one call.
            pendingIntent = PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

            try {
                // The geofencing API throws SecurityException when location permission is missing;
                // it is logged and evaluation continues.
                LocationServices.GeofencingApi.addGeofences(apiClient, request, pendingIntent);
            } catch (SecurityException e) {
                TSLog.logger.error(TSLog.error(TSGeofence.a(TSGeofence.c("")) + e.getMessage()), e);
            }
        }
        sb.append(TSGeofence.a(TSGeofence.c("")));
        TSLog.logger.debug(sb.toString());
        // Set after registration, so later evaluations report only newly registered fences.
        evaluated = true;

        // Example: a second evaluation with an unchanged nearby set leaves both lists empty and
        // returns here; with storedCount zero an empty event is still sent.
        if ((ineligableFences.size() + triggeredGeofences.size()) == 0 && storedCount > 0) {
            return;
        }

        // on carries each triggered fence's full JSON, while off carries only identifiers.
        JSONArray on        = new JSONArray();
        JSONArray off       = new JSONArray();
        JSONObject params   = new JSONObject();

        try {
            for (String identifier: ineligableFences){
                off.put(identifier);
            }
            for (TSGeofence geofence : triggeredGeofences) {
                on.put(geofence.asJson());
            }

            params.put(TSGeofence.a(TSGeofence.c("")), on);
            params.put(TSGeofence.a(TSGeofence.c("")), off);

            // Notify registered callbacks.
            if (!this.callbacks.isEmpty()) {
                // Each listener receives the same params object.
                for (TSCallback callback : this.callbacks) {
                    callback.success(params);
                }
            }
            // Broadcast the event.
            Intent headlessIntent = new Intent();
            // The lists are sent as JSON strings so receivers outside the callback list can react.
            headlessIntent.setAction(BackgroundGeolocation.getBroadcastAction(TSGeofence.a(TSGeofence.c(""))));
            headlessIntent.putExtra(TSGeofence.a(TSGeofence.c("")), on.toString());
            headlessIntent.putExtra(TSGeofence.a(TSGeofence.c("")), off.toString());
            context.sendBroadcast(headlessIntent);
        } catch (JSONException e) {
            TSLog.logger.error(TSLog.error(e.getMessage()), e);
        }
    }

    private synchronized void teardown() {
        activeIds.clear();
        // Removal is skipped when the client is disconnected, and pendingIntent is then kept for a
        // later attempt.
        if ((pendingIntent != null) && (apiClient != null) && apiClient.isConnected()) {
            TSLog.logger.debug(TSLog.off(TSGeofence.a(TSGeofence.c(""))));

            LocationServices.GeofencingApi.removeGeofences(apiClient, pendingIntent);
            pendingIntent = null;
        }

        // Listeners receive a response whose two arrays are empty, since nothing remains
        // registered.
        if (!callbacks.isEmpty()) {
            Iterator<TSCallback> it = callbacks.iterator();
            JSONArray triggeredGeofences = new JSONArray();
            JSONArray ineligableFences   = new JSONArray();
            JSONObject response = new JSONObject();
            try {
                response.put(TSGeofence.a(TSGeofence.c("")), triggeredGeofences);
                response.put(TSGeofence.a(TSGeofence.c("")), ineligableFences);
                while(it.hasNext()) {
                    TSCallback callback = it.next();
                    callback.success(response);
                }
            } catch (JSONException e) {
                TSLog.logger.error(TSLog.error(e.getMessage()), e);
            }
        }
    }

    /**
     * Cancels any pending run and posts again, restarting the delay; calls at 0, 100 and 200 ms
     * give one run at about 450 ms.
     */
    private void scheduleEvaluation() {
        if (pendingRunnable != null) {
            handler.removeCallbacks(pendingRunnable);
        } else {
            pendingRunnable = new EvaluateRunnable();
        }
        handler.postDelayed(this.pendingRunnable, this.debounceDelay);
    }

    /**
     * Clearing instance makes the next getInstance build a new manager; unregistering stops config
     * events reaching this one.
     */
    public void dispose() {
        this.stop();
        apiClient = null;
        instance = null;
        // Unsubscribe from events
        EventBus eventBus = EventBus.getDefault();
        if (eventBus.isRegistered(this)) {
            eventBus.unregister(this);
        }
    }

    /**
     * Runs on the Handler's thread but moves the DAO count and evaluate onto an AsyncTask
     * background thread.
     */
    private class EvaluateRunnable implements Runnable {
        @Override
        public void run() {
            new AsyncTask<Void, Void, Void>() {
                @Override protected Void doInBackground(Void... params) {
                    // Clearing pendingRunnable makes the next scheduleEvaluation create and post a
                    // fresh runnable.
                    if (pendingRunnable != null) {
                        handler.removeCallbacks(pendingRunnable);
                        pendingRunnable = null;
                    }
                    // Refreshed here because create and destroy do not update storedCount
                    // themselves.
                    storedCount = GeofenceDAO.getInstance(context).count();
                    if (active && (lastLocation != null)) {
                        evaluate(lastLocation);
                    }
                    return null;
                }
            }.execute();
        }
    }
}
