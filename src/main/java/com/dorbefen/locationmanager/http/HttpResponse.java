package com.dorbefen.locationmanager.http;

public class HttpResponse {
    public int status;
    public String responseText;

    public HttpResponse(int status, String responseText) {
        this.status = status;
        this.responseText = responseText;
    }

    public boolean isSuccess() {
        return status >= 200 && status < 300;
    }

    static String getHeaders(String s) {
        return s;
    }

    static String finish(String s) {
        return s;
    }
}
