// Stand-in for Google Play services, which can't run here (it needs the Play services app): whether the fused API can find locations, delivered through an Intent.
package com.google.android.gms.location;

import android.content.Intent;

public class LocationAvailability {
    static final String EXTRA_AVAILABILITY = "com.google.android.gms.location.EXTRA_LOCATION_AVAILABILITY";

    private final boolean available;

    LocationAvailability(boolean available) {
        this.available = available;
    }

    public static boolean hasLocationAvailability(Intent intent) {
        return intent != null && intent.hasExtra(EXTRA_AVAILABILITY);
    }

    public static LocationAvailability extractLocationAvailability(Intent intent) {
        return hasLocationAvailability(intent) ? new LocationAvailability(intent.getBooleanExtra(EXTRA_AVAILABILITY, false)) : null;
    }

    public boolean isLocationAvailable() {
        return available;
    }
}
