package com.dorbefen.locationmanager.event;

public class SecurityExceptionEvent {
    public SecurityException exception;
    public int action;

    public SecurityExceptionEvent(SecurityException exception, int action) {
        this.exception = exception;
        this.action = action;
    }
}
