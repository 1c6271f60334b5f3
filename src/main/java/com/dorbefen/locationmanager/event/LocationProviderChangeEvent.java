/*
 * Records, at construction, whether two location providers are enabled and the result of a
 * permission check, and exposes them through getters and a JSON object. The permission name, the
 * provider names and the JSON keys all come from TemplateErrorEvent.resolve applied to decoded
 * strings.
 */
package com.dorbefen.locationmanager.event;

import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.support.v4.content.ContextCompat;

import com.dorbefen.locationmanager.logger.TSLog;

import org.json.JSONException;
import org.json.JSONObject;

public class LocationProviderChangeEvent {
    private boolean gpsEnabled;
    private boolean networkEnabled;
    private int permissionStatus;

    // status values reported for a denied or a granted permission
    private static int deniedCode = 2;
    private static int grantedCode = 3;

    public LocationProviderChangeEvent(LocationManager locationManager, Context context) {
        // Keeps the raw checkSelfPermission result; toJson maps it to this class's own codes.
        this.permissionStatus = ContextCompat.checkSelfPermission(context, TemplateErrorEvent.resolve(LocationErrorEvent.decrypt("")));
        this.gpsEnabled = locationManager.isProviderEnabled(TemplateErrorEvent.resolve(LocationErrorEvent.decrypt("")));
        this.networkEnabled = locationManager.isProviderEnabled(TemplateErrorEvent.resolve(LocationErrorEvent.decrypt("")));
    }

    public boolean getGpsEnabled() { return gpsEnabled; }
    public boolean getNetworkEnabled() { return networkEnabled; }
    /**
     * Reflects provider state at construction only; the values are never refreshed.
     */
    public boolean isAnyProviderEnabled() {
        return gpsEnabled || networkEnabled;
    }
    public boolean isPermissionGranted() {
        return this.permissionStatus == PackageManager.PERMISSION_GRANTED;
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        // PERMISSION_DENIED (-1) maps to 2, PERMISSION_GRANTED (0) maps to 3, and any other value
        // stays 0.
        int status = 0;
        if (this.permissionStatus == PackageManager.PERMISSION_DENIED) {
            status = deniedCode;
        } else if (this.permissionStatus == PackageManager.PERMISSION_GRANTED) {
            status = grantedCode;
        }
        try {
            json.put(TemplateErrorEvent.resolve(LocationErrorEvent.decrypt("")), networkEnabled);
            json.put(TemplateErrorEvent.resolve(LocationErrorEvent.decrypt("")), gpsEnabled);
            json.put(TemplateErrorEvent.resolve(LocationErrorEvent.decrypt("")), isAnyProviderEnabled());
            json.put(TemplateErrorEvent.resolve(LocationErrorEvent.decrypt("")), status);
        } catch (JSONException e) {
            // A failed put is logged, and the object is still returned with whatever keys were
            // added before the failure.
            TSLog.logger.error(TSLog.error(e.getMessage()), e);
        }

        return json;
    }
}
