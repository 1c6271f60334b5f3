package com.dorbefen.locationmanager.logger;

class TextDecoder$TSLog {
    static String decode(String s) {
        return s;
    }
}
