package com.dorbefen.locationmanager.adapter;

public interface TSCallback {
    void success(Object response);
    void error(Object response);
}
