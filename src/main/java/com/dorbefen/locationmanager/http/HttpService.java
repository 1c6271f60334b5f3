/*
 * Uploads stored locations from the SQLite DAO to the configured URL through a Volley queue,
 * either one record per request or in locked batches. flush() marks the service busy and schedules
 * the first request. Each success deletes the sent records, adds them to syncedRecords and
 * schedules the next request. This chain runs until the DAO returns nothing, and then finish()
 * hands the synced JSON to the callback and clears the busy flag. A failure unlocks the records,
 * resets state, posts an HttpResponse and reports the message to the callback. The singleton also
 * listens for config changes to start a flush.
 */
package com.dorbefen.locationmanager.http;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.JsonRequest;
import com.android.volley.toolbox.Volley;
import com.dorbefen.locationmanager.util.Util;
import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;
import com.dorbefen.locationmanager.adapter.TSCallback;
import com.dorbefen.locationmanager.data.LocationModel;
import com.dorbefen.locationmanager.data.sqlite.SQLiteLocationDAO;
import com.dorbefen.locationmanager.event.ConfigChangeEvent;
import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.locationmanager.settings.Settings;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HttpService {
    private static final String TAG = HttpResponse.getHeaders(HttpResponse.finish(""));

    /**
     * Lazily created singleton; getInstance is not synchronized.
     */
    private static HttpService mInstance = null;

    /**
     * Records that succeeded during the current flush run; emptied by finish() or
     * onRequestError().
     */
    private List<LocationModel> syncedRecords = new ArrayList<>();
    /**
     * Prevents overlapping flush runs: set in flush(), and reset in finish() or onRequestError().
     */
    private Boolean isBusy = false;
    /**
     * One-shot callback, set to null after it receives either success or error.
     */
    private TSCallback callback;

    private Context context;
    private RequestQueue queue;

    public static HttpService getInstance(Context context) {
        if (mInstance == null) {
            // Stores the application context, so later calls get this instance and their context
            // argument is ignored.
            mInstance = new HttpService(context.getApplicationContext());
        }
        return mInstance;
    }

    /**
     * Converts the JSON headers from Settings into a map. If a JSONException is thrown, the loop
     * stops and the headers gathered so far are returned.
     */
    public static Map<String, String> getHeaders() {
        Map<String, String> headers = new HashMap<String, String>();
        JSONObject jsonHeaders = Settings.getHeaders();
        Iterator<?> iterator = jsonHeaders.keys();

        try {
            while(iterator.hasNext()){
                String key = (String) iterator.next() ;
                if (key != null) {
                    headers.put(key, jsonHeaders.getString(key));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return headers;
    }

    private HttpService(Context context) {

        /**
         * Disable redirects setting for HttpUrlConnection
         */
        this.context = context;
        // Redirects are disabled on each connection, so a 3xx status reaches
        // HttpRequest.parseNetworkResponse unchanged and is handled as a non-success.
        queue = Volley.newRequestQueue(this.context, new HurlStack() {
            @Override
            protected HttpURLConnection createConnection(URL url) throws IOException {
                HttpURLConnection conn = super.createConnection(url);
                conn.setInstanceFollowRedirects(false);
                return conn;
            }
        });
        // Register to listen for Settings changes.
        EventBus bus = EventBus.getDefault();
        // The guard keeps a repeated construction from registering the same subscriber twice.
        if (!bus.isRegistered(this)) { bus.register(this); }
    }

    // Attempt to sync as soon as configuration changes.
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onConfigChange(ConfigChangeEvent event) {
        // If sync-related info changed, and we have connectivity, initiate HTTP sync.
        if (Settings.changed(HttpResponse.getHeaders(HttpResponse.finish("")))) {
            // Syncs only when a URL is configured, auto-sync is on and a network is connected.
            if (!Settings.getUrl().isEmpty() && Settings.getAutoSync() && isNetworkAvailable()) {
                flush();
            }
        }
    }

    /**
     * Replaces any earlier callback even while a run is in progress; flush() then returns early,
     * so this callback receives the result of the run already underway.
     */
    public void flush(TSCallback callback) {
        this.callback = callback;
        flush();
    }

    /**
     * synchronized guards only the busy check and start; responses complete later on Volley's
     * delivery thread, which continues the chain.
     */
    public synchronized void flush() {
        if (isBusy) {
            TSLog.logger.info(TSLog.info(HttpResponse.getHeaders(HttpResponse.finish(""))));
            return;
        }
        TSLog.logger.debug(TSLog.header(HttpResponse.getHeaders(HttpResponse.finish(""))));

        isBusy = true;
        // Batch or single mode is chosen once per run; later steps stay in the mode chosen here.
        if (Settings.getBatchSync()) {
            scheduleBatchPost();
        } else {
            schedulePost();
        }
    }

    // perform a single-record POST
    private void schedulePost() {
        // A null from first() means nothing is left to send, which ends the run.
        final LocationModel model = BackgroundGeolocation.getLocationDAO(context).first();
        if (model != null) {
            queue.add(createRequest(model));
        } else {
            finish();
        }
    }
    // perform a batch post request
    private void scheduleBatchPost() {
        // Returned records are locked and stay locked until they are destroyed on success or
        // unlocked on failure.
        final List<LocationModel> models = BackgroundGeolocation.getLocationDAO(context).allWithLocking(Settings.getMaxBatchSize());
        if (models.size() > 0) {
            queue.add(createBatchRequest(models));
        } else {
            finish();
        }
    }

    /**
     * Builds the request for one record and returns null if the JSON can't be assembled.
     */
    private JsonRequest createRequest(final LocationModel model) {
        TSLog.logger.info(TSLog.notice(HttpResponse.getHeaders(HttpResponse.finish("")) + model.getUUID()));
        Object jsonObject;

        Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonObject) {
                onRequestComplete(true, model);
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                onRequestError(error);
                onRequestComplete(false, model);
            }
        };
        try {
            jsonObject = model.getJson();
            String rootProperty = Settings.getHttpRootProperty();
            JSONObject params = Settings.getParams();
            // When the root property equals this fixed string, the record's JSON is sent
            // unwrapped. Otherwise it is nested under the root property, so rootProperty
            // "location" yields {"location": {...}} with the params merged in beside it.
            if (rootProperty.equalsIgnoreCase(HttpResponse.getHeaders(HttpResponse.finish("")))) {
                if (jsonObject instanceof JSONObject) {
                    // Append vendor-specific params to json data.
                    if (params != null) {
                        jsonObject = Util.merge((JSONObject) jsonObject, params);
                    }
                } else {
                    if (params != null) {
                        TSLog.logger.warn(HttpResponse.getHeaders(HttpResponse.finish("")));
                    }
                }
            } else {
                JSONObject data = new JSONObject();
                data.put(rootProperty, jsonObject);
                if (params != null) {
                    // #config option params has been defined:  append to data using same root property.
                    data = Util.merge(data, params);
                }
                // Construct json packet with original location data appended to root using rootProperty.
                jsonObject = data;
            }

            HttpRequest req = new HttpRequest(
                    Settings.getHttpMethod(),
                    Settings.getUrl(),
                    jsonObject.toString(),
                    listener,
                    errorListener
            );
            // This tag replaces the URL tag set in the HttpRequest constructor.
            req.setTag(this);

            return req;
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Same payload rules as createRequest, but the records' JSON is collected into one array sent
     * as a single request.
     */
    private HttpRequest createBatchRequest(final List<LocationModel> models) {
        TSLog.logger.info(TSLog.notice(HttpResponse.getHeaders(HttpResponse.finish(""))));
        JSONObject jsonHash;
        JSONArray jsonArray = new JSONArray();

        for (LocationModel model : models) {
            jsonArray.put(model.getJson());
        }

        Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonObject) {
                onRequestComplete(true, models);
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                onRequestError(error);
                onRequestComplete(false, models);
            }
        };
        try {
            JSONObject params = Settings.getParams();
            String rootProperty = Settings.getHttpRootProperty();

            // Send batch as a vanilla JSONArray
            if (rootProperty.equalsIgnoreCase(HttpResponse.getHeaders(HttpResponse.finish("")))) {
                jsonHash = null;
                if (params != null) {
                    TSLog.logger.warn(HttpResponse.getHeaders(HttpResponse.finish("")));
                }
            } else {
                jsonHash = new JSONObject();
                jsonHash.put(rootProperty, jsonArray);
                if (params != null) {
                    // #config option params has been defined:  append to data using same root property.
                    jsonHash = Util.merge(jsonHash, params);
                }
            }

            HttpRequest req = new HttpRequest(
                    Settings.getHttpMethod(),
                    Settings.getUrl(),
                    (jsonHash == null ? jsonArray : jsonHash).toString(),
                    listener,
                    errorListener
            );
            req.setTag(this);
            return req;
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Ends a run that had no failures: collects the JSON of every synced record and clears the
     * busy flag and the list, then calls the callback at most once.
     */
    private void finish() {
        JSONArray array = new JSONArray();
        for (LocationModel model : syncedRecords) {
            array.put(model.json);
        }

        this.isBusy = false;
        syncedRecords.clear();

        if (callback != null) {
            callback.success(array);
            callback = null;
        }
    }

    public boolean isBusy() {
        return isBusy;
    }

    public boolean isNetworkAvailable() {
        // The returned system service is cast to ConnectivityManager; "connected" means the active
        // network reports isConnected().
        ConnectivityManager connectivityManager = (ConnectivityManager)context.getSystemService(HttpResponse.getHeaders(HttpResponse.finish("")));
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /**
     * On failure, onRequestError has already cleared the busy flag, so unlocking the batch lets a
     * later flush resend it.
     */
    private void onRequestComplete(Boolean success, List<LocationModel> models) {
        SQLiteLocationDAO locationsDAO = BackgroundGeolocation.getLocationDAO(context);
        if (success) {
            for (LocationModel model : models) {
                syncedRecords.add(model);
            }
            locationsDAO.destroyAll(models);

            // Sending the next batch continues the chain; an empty batch ends it through finish().
            scheduleBatchPost();
        } else {
            locationsDAO.unlock(models);
        }
    }
    private void onRequestComplete(Boolean success, LocationModel model) {
        SQLiteLocationDAO locationsDAO = BackgroundGeolocation.getLocationDAO(context);
        if (success) {
            syncedRecords.add(model);
            locationsDAO.destroy(model);

            // Fetches the next record; this repeats until first() returns null.
            schedulePost();
        } else {
            locationsDAO.unlock(model);
        }
    }
    private void onRequestError(VolleyError error) {
        // Cleared first so a new flush can start, and records synced earlier in this run are
        // dropped from the report, although their rows are already deleted.
        isBusy = false;
        syncedRecords.clear();

        String errorMessage = error.getMessage();
        int statusCode = 0;
        byte[] data = null;

        if (error.networkResponse != null) {
            statusCode = error.networkResponse.statusCode;
            data = error.networkResponse.data;
        }

        // The response body is preferred over Volley's message; with no network response (a
        // timeout, for example), the status stays 0.
        String responseText = (data != null) ? new String(data) : errorMessage;
        HttpResponse response = new HttpResponse(statusCode, responseText);

        // The response text is used only when Volley gave no message, cut to 500 characters: a
        // 1200-character body yields its first 500.
        if (errorMessage == null) {
            errorMessage = response.responseText;
            // Keep at most the first 500 characters of the response text.
            if (errorMessage != null && errorMessage.length() > 500) {
                errorMessage = errorMessage.substring(0, 500);
            }
        }

        // Posted on every error, including those with status 0 that never reached
        // parseNetworkResponse.
        EventBus.getDefault().post(response);

        if (this.callback != null) {
            callback.error(errorMessage);
            this.callback = null;
        }
        TSLog.logger.debug(TSLog.warn(HttpResponse.getHeaders(HttpResponse.finish("")) + statusCode + HttpResponse.getHeaders(HttpResponse.finish("")) + errorMessage));
    }

    /**
     * Only unregisters from the EventBus; mInstance stays set, so getInstance keeps returning this
     * instance afterward.
     */
    public void destroy() {
        EventBus bus = EventBus.getDefault();
        if (bus.isRegistered(this)) {
            bus.unregister(this);
        }
    }
}
