package com.dorbefen.locationmanager;

import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;
import com.dorbefen.locationmanager.adapter.TSCallback;
import com.dorbefen.locationmanager.data.sqlite.GeofenceDAO;
import com.dorbefen.locationmanager.data.sqlite.LocationDatabaseHelper;
import com.dorbefen.locationmanager.geofence.GeofenceManager;
import com.dorbefen.locationmanager.http.HttpService;
import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.locationmanager.scheduler.TSScheduleManager;
import com.dorbefen.locationmanager.settings.Settings;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONObject;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import ch.qos.logback.classic.Logger;

/**
 * Robolectric keeps static state from one test to the next: each test starts with the library's singletons cleared.
 */
public class TestSupport {
    public static void reset() {
        ((Logger) TSLog.logger).detachAndStopAllAppenders();
        ReflectionHelpers.setStaticField(TSLog.class, "databaseFile", null);
        ReflectionHelpers.setStaticField(EventBus.class, "defaultInstance", null);
        ReflectionHelpers.setStaticField(BackgroundGeolocation.class, "instance", null);
        ReflectionHelpers.setStaticField(BackgroundGeolocation.class, "locationDAO", null);
        ReflectionHelpers.setStaticField(LocationDatabaseHelper.class, "instance", null);
        ReflectionHelpers.setStaticField(GeofenceManager.class, "instance", null);
        ReflectionHelpers.setStaticField(GeofenceDAO.class, "instance", null);
        ReflectionHelpers.setStaticField(HttpService.class, "mInstance", null);
        ReflectionHelpers.setStaticField(TSScheduleManager.class, "instance", null);
        ReflectionHelpers.setStaticField(Settings.class, "preferences", null);
        ReflectionHelpers.setStaticField(Settings.class, "config", new JSONObject());
    }

    /** Waits up to five seconds for a condition that another thread makes true. */
    public static void await(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 5000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(10);
        }
    }

    /** Records every event posted on EventBus, and answers of a callback. */
    public static class Recorder implements TSCallback {
        public final List<Object> events = new CopyOnWriteArrayList<>();
        public final List<Object> successes = new CopyOnWriteArrayList<>();
        public final List<Object> errors = new CopyOnWriteArrayList<>();

        public Recorder register() {
            EventBus.getDefault().register(this);
            return this;
        }

        @Subscribe
        public void onEvent(Object event) {
            events.add(event);
        }

        public <T> List<T> of(Class<T> type) {
            List<T> found = new ArrayList<>();
            for (Object event : events) {
                if (type.isInstance(event)) {
                    found.add(type.cast(event));
                }
            }
            return found;
        }

        @Override
        public void success(Object response) {
            successes.add(response);
        }

        @Override
        public void error(Object response) {
            errors.add(response);
        }
    }
}
