package com.dorbefen.locationmanager.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.dorbefen.locationmanager.BackgroundGeolocationService;
import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;
import com.dorbefen.locationmanager.adapter.TSCallback;
import com.dorbefen.locationmanager.event.SettingsFailureEvent;
import com.dorbefen.locationmanager.event.StartedEvent;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start: a host app's part under Robolectric. It starts the library, lets Android start the tracking
 * service, and prints the events that the service posts and the callback's answer.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
    @Subscribe
    public void onStarted(StartedEvent event) {
        System.out.println("event: StartedEvent(started=" + event.started + ")");
    }

    @Subscribe
    public void onSettingsFailure(SettingsFailureEvent event) {
        System.out.println("event: SettingsFailureEvent(code='" + event.code + "', message='" + event.message + "')");
    }

    @Test
    public void start() {
        Application app = RuntimeEnvironment.getApplication();
        EventBus.getDefault().register(this);

        BackgroundGeolocation.getInstance(app, new Intent()).start(new TSCallback() {
            @Override
            public void success(Object response) {
                System.out.println("start callback: success " + response);
            }

            @Override
            public void error(Object response) {
                System.out.println("start callback: error " + response);
            }
        });

        // Android's part: the started service is created and given its start command.
        Intent intent = shadowOf(app).getNextStartedService();
        System.out.println("started service: " + intent.getComponent().getClassName());
        BackgroundGeolocationService service = Robolectric.buildService(BackgroundGeolocationService.class, intent)
                .create().startCommand(0, 1).get();
        System.out.println("service stopped itself: " + shadowOf(service).isStoppedBySelf());
    }
}
