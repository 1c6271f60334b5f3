package com.dorbefen.locationmanager.data;

import com.dorbefen.locationmanager.location.TSLocation;

import java.util.List;

import org.json.JSONObject;

public interface LocationDAO {
    List<LocationModel> all();
    List<LocationModel> allWithLocking(Integer limit);
    LocationModel first();
    boolean unlock(LocationModel location);
    boolean unlock(List<LocationModel> locations);
    boolean unlock();
    boolean persist(TSLocation tsLocation);
    boolean persist(JSONObject json);
    void prune(int maxDays);
    boolean destroy(LocationModel location);
    void destroyAll(List<LocationModel> locations);
    boolean clear();
    int count();
    void close();
}
