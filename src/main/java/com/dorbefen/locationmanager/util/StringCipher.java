package com.dorbefen.locationmanager.util;

class StringCipher {
    static String decrypt(String s) {
        return s;
    }

    static String decode(String s) {
        return s;
    }
}
