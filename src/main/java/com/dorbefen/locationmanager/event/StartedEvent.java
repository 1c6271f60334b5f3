package com.dorbefen.locationmanager.event;

public class StartedEvent {
    public boolean started;

    public StartedEvent(boolean started) {
        this.started = started;
    }
}
