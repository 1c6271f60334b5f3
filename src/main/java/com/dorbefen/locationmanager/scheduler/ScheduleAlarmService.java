/*
 * Handles scheduler alarm intents: it reads the desired on or off flag, loads settings, and stops
 * with a warning when scheduling is off. Otherwise it stores the flag, asks TSScheduleManager to
 * set the next alarm, starts or stops BackgroundGeolocationService to match, and posts a
 * ScheduleEvent on the default EventBus.
 */
package com.dorbefen.locationmanager.scheduler;

import android.app.IntentService;
import android.content.Intent;

import com.dorbefen.locationmanager.BackgroundGeolocationService;
import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;
import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.locationmanager.settings.Settings;

import java.util.Calendar;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;

public class ScheduleAlarmService extends IntentService {
    /**
     * The action name for alarm intents, decoded once when the class loads.
     */
    public static String alarmAction = ScheduleEvent.decodeString(Schedule.decode(""));

    public ScheduleAlarmService() {
        super(ScheduleEvent.decodeString(Schedule.decode("")));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The extra defaults to false, so an intent without it is treated as a request to stop.
        Boolean enable = intent.getBooleanExtra(ScheduleEvent.decodeString(Schedule.decode("")), false);

        // Ensure BackgroundGeolocation adapter is initialized.
        BackgroundGeolocation.getInstance(getApplicationContext(), intent);
        Settings.load(getApplicationContext());

        if (!Settings.getSchedulerEnabled()) {
            // Scheduler is disabled: warn and stop.
            TSLog.logger.warn(TSLog.warn(ScheduleEvent.decodeString(Schedule.decode(""))));
            stopSelf();
            return;
        }

        TSLog.logger.info(TSLog.header(ScheduleEvent.decodeString(Schedule.decode("")) + enable));

        // Update Settings with current desired state.
        Settings.setEnabled(enable);

        // Schedule the next alarm.
        TSScheduleManager manager = TSScheduleManager.getInstance();
        // The flag was saved just above, so the next alarm is worked out from the new state.
        manager.scheduleNextAlarm(getApplicationContext(), Calendar.getInstance(Locale.US), Settings.getEnabled());

        // Start / stop BackgroundGeolocationService
        Intent serviceIntent = new Intent(this, BackgroundGeolocationService.class);
        // Start is skipped when the service already runs; the stop path also clears the moving
        // flag first.
        if (enable) {
            if (!BackgroundGeolocationService.isRunning()) {
                startService(serviceIntent);
            }
        } else {
            Settings.setIsMoving(false);
            stopService(serviceIntent);
        }
        EventBus.getDefault().post(new ScheduleEvent(enable));
    }
}
