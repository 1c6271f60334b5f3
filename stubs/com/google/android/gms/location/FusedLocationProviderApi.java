// Stand-in for Google Play services, which can't run here (it needs the Play services app).
// The fused API hands on to android.location.LocationManager: each fix of the platform provider is sent through the
// caller's PendingIntent as a LocationResult, and a change of the provider's state as a LocationAvailability.
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class FusedLocationProviderApi {
    private final Map<PendingIntent, Forwarder> forwarders = new HashMap<>();

    public synchronized void requestLocationUpdates(GoogleApiClient client, LocationRequest request, PendingIntent callbackIntent) {
        removeLocationUpdates(client, callbackIntent);
        Context context = client.getContext();
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        String provider = (request.priority == LocationRequest.PRIORITY_HIGH_ACCURACY) ? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER;
        Forwarder forwarder = new Forwarder(context, locationManager, request, callbackIntent);
        forwarders.put(callbackIntent, forwarder);
        locationManager.requestLocationUpdates(provider, request.interval, request.smallestDisplacement, forwarder, Looper.getMainLooper());
        if (request.expirationDuration < Long.MAX_VALUE) {
            forwarder.handler.postDelayed(forwarder, request.expirationDuration);
        }
    }

    public synchronized void removeLocationUpdates(GoogleApiClient client, PendingIntent callbackIntent) {
        Forwarder forwarder = forwarders.remove(callbackIntent);
        if (forwarder != null) {
            forwarder.stop();
        }
    }

    private class Forwarder implements LocationListener, Runnable {
        private final Context context;
        private final LocationManager locationManager;
        private final PendingIntent callbackIntent;
        private final Handler handler = new Handler(Looper.getMainLooper());
        private int remaining;

        Forwarder(Context context, LocationManager locationManager, LocationRequest request, PendingIntent callbackIntent) {
            this.context = context;
            this.locationManager = locationManager;
            this.callbackIntent = callbackIntent;
            this.remaining = request.numUpdates;
        }

        void stop() {
            handler.removeCallbacks(this);
            locationManager.removeUpdates(this);
        }

        // The request has expired.
        @Override
        public void run() {
            removeLocationUpdates(null, callbackIntent);
        }

        @Override
        public void onLocationChanged(Location location) {
            Intent intent = new Intent();
            LocationResult.create(Collections.singletonList(new Location(location))).putInto(intent);
            send(intent);
            if (--remaining <= 0) {
                removeLocationUpdates(null, callbackIntent);
            }
        }

        @Override
        public void onProviderEnabled(String provider) {
            send(new Intent().putExtra(LocationAvailability.EXTRA_AVAILABILITY, true));
        }

        @Override
        public void onProviderDisabled(String provider) {
            send(new Intent().putExtra(LocationAvailability.EXTRA_AVAILABILITY, false));
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        private void send(Intent fillIn) {
            try {
                callbackIntent.send(context, 0, fillIn);
            } catch (PendingIntent.CanceledException e) {
                removeLocationUpdates(null, callbackIntent);
            }
        }
    }
}
