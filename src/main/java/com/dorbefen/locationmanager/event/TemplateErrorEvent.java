package com.dorbefen.locationmanager.event;

public class TemplateErrorEvent {
    static String resolve(String s) {
        return s;
    }
}
