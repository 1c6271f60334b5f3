package com.dorbefen.locationmanager.location;

import android.location.Location;

public class SingleLocationResult {
    private int requestId;
    private Location location;

    public SingleLocationResult(int requestId, Location location) {
        this.requestId = requestId;
        this.location = location;
    }

    public int getRequestId() {
        return requestId;
    }

    public Location getLocation() {
        return location;
    }
}
