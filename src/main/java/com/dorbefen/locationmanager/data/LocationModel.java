package com.dorbefen.locationmanager.data;

import com.dorbefen.locationmanager.data.sqlite.SQLiteLocationDAO;
import com.dorbefen.locationmanager.logger.TSLog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A persisted location record: its row id, uuid and json.
 */
public class LocationModel {
    public Integer id;
    public JSONObject json;
    public boolean destroyed = false;
    private String uuid;

    public LocationModel(SQLiteLocationDAO dao, int id, String json, String uuid, String timestamp) {
        this.id = id;
        this.uuid = uuid;
        try {
            this.json = new JSONObject(json);
        } catch (JSONException e) {
            TSLog.logger.error(TSLog.error(e.getMessage()), e);
            this.json = new JSONObject();
        }
    }

    public String getUUID() {
        return uuid;
    }

    public JSONObject getJson() {
        return json;
    }
}
