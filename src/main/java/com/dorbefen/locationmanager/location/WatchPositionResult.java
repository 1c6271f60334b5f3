package com.dorbefen.locationmanager.location;

import android.location.Location;

public class WatchPositionResult {
    private Location location;

    public WatchPositionResult(Location location) {
        this.location = location;
    }

    public Location getLocation() {
        return location;
    }

    static String decrypt(String s) {
        return s;
    }
}
