package com.dorbefen.locationmanager.event;

public class SettingsFailureEvent {
    public String code;
    public String message;

    public SettingsFailureEvent(String code, String message) {
        this.code = code;
        this.message = message;
    }
}
