// Stand-in for Google Play services, which can't run here (it needs the Play services app).
// No device detects activities here: the API keeps the PendingIntent that it is given, to which results are sent.
package com.google.android.gms.location;

import android.app.PendingIntent;

import com.google.android.gms.common.api.GoogleApiClient;

public class ActivityRecognitionApi {
    private PendingIntent pendingIntent;

    public void requestActivityUpdates(GoogleApiClient client, long detectionIntervalMillis, PendingIntent callbackIntent) {
        pendingIntent = callbackIntent;
    }

    public void removeActivityUpdates(GoogleApiClient client, PendingIntent callbackIntent) {
        if (callbackIntent.equals(pendingIntent)) {
            pendingIntent = null;
        }
    }

    public PendingIntent getPendingIntent() {
        return pendingIntent;
    }
}
