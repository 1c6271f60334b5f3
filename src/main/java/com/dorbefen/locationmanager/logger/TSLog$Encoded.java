package com.dorbefen.locationmanager.logger;

class TSLog$Encoded {
    static String pin(String s) {
        return s;
    }
}
