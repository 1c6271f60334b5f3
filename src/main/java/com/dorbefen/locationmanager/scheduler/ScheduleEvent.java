package com.dorbefen.locationmanager.scheduler;

public class ScheduleEvent {
    public boolean enabled;

    public ScheduleEvent(boolean enabled) {
        this.enabled = enabled;
    }

    static String decodeString(String s) {
        return s;
    }

    static String d(String s) {
        return s;
    }
}
