/*
 * Wraps a Volley JSON request so that its timeout comes from Settings and its headers come from
 * HttpService.getHeaders. parseNetworkResponse posts every response to the EventBus as an
 * HttpResponse. It turns failing statuses into Volley errors, except 401. Every other response
 * becomes a successful JSONObject result, which is empty when the body is blank or can't be
 * parsed.
 */
package com.dorbefen.locationmanager.http;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonRequest;
import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.locationmanager.settings.Settings;

import java.net.HttpURLConnection;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

public class HttpRequest extends JsonRequest {
    private static final String TAG = HttpResponse.getHeaders(HttpResponse.finish(""));

    public HttpRequest(
            int method,
            String url,
            String requestBody,
            Response.Listener<JSONObject> listener,
            Response.ErrorListener errorListener) {

        super(method, url, requestBody, listener, errorListener);
        // The timeout comes from Settings, while the retry count and backoff multiplier stay at
        // Volley's defaults.
        this.setRetryPolicy(new DefaultRetryPolicy(Settings.getHttpTimeout(), DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // The URL is the default tag; HttpService replaces it with itself right after
        // construction.
        this.setTag(url);
   }

    @Override
    protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
        TSLog.logger.info(TSLog.notice(HttpResponse.getHeaders(HttpResponse.finish("")) + response.statusCode));
        // A null body becomes an empty string, so HttpResponse and the JSON parsing below always
        // get text; the bytes are decoded with the platform default charset.
        String responseText = (response.data != null) ? new String(response.data) : "";
        HttpResponse httpResponse = new HttpResponse(response.statusCode, responseText);
        // Posted before the success or error decision, so subscribers see failing responses as
        // well as successful ones.
        EventBus.getDefault().post(httpResponse);

        // A 401 is excluded here and falls through to the success path, so the caller's success
        // listener runs for it.
        if (!httpResponse.isSuccess() && (response.statusCode != HttpURLConnection.HTTP_UNAUTHORIZED)) {
            if (httpResponse.responseText != null) {
                TSLog.logger.warn(TSLog.warn(HttpResponse.getHeaders(HttpResponse.finish("")) + httpResponse.responseText));
                return Response.error(new VolleyError(HttpResponse.getHeaders(HttpResponse.finish("")) + response.statusCode));
            } else {
                return Response.error(new VolleyError(HttpResponse.getHeaders(HttpResponse.finish(""))));
            }
        }

        // Starts as an empty object: a blank body, or one that isn't a JSON object (an array or
        // plain text, for example), still yields a success with {}.
        JSONObject responseJson = new JSONObject();
        if (httpResponse.responseText != null && (httpResponse.responseText.length() > 0)) {
            try {
                responseJson = new JSONObject(httpResponse.responseText);
            } catch (JSONException e) {
                TSLog.logger.debug(TSLog.info(HttpResponse.getHeaders(HttpResponse.finish(""))));
            }
        }
        return Response.success(responseJson, HttpHeaderParser.parseCacheHeaders(response));
    }

    @Override
    public Map<String, String> getHeaders() {
        // The header map is rebuilt from Settings on every request, so header changes apply to the
        // next request without re-creating anything.
        return HttpService.getHeaders();
    }
}
