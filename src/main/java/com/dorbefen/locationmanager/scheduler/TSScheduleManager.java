package com.dorbefen.locationmanager.scheduler;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.dorbefen.locationmanager.event.ConfigChangeEvent;
import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.locationmanager.settings.Settings;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * TSLocationManager ScheduleManager.  Handles scheduler events, loads schedules from settings
 * and sets the AlarmManager for the next event.
 */

public class TSScheduleManager {
    private List<Schedule> schedules = new ArrayList<>();
    private SimpleDateFormat dateFormat;
    private boolean loadingSchedules = false;

    public TSScheduleManager() {
        // Initialize preferred sdf to log date / time.
        dateFormat = new SimpleDateFormat(ScheduleEvent.d(Schedule.c("")), Locale.US);
        EventBus bus = EventBus.getDefault();
        if (!bus.isRegistered(this)) {
            bus.register(this);
        }
    }

    private static TSScheduleManager instance = null;

    /**
     * Returns the singleton instance of TSScheduleManager
     *
     * @return single instance of TSScheduleManager
     */
    public static TSScheduleManager getInstance() {
        if (instance == null) {
            instance = new TSScheduleManager();
        }
        return instance;
    }


    /**
     * Subscribe to config changes
     *
     * @param event
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onConfigChange(ConfigChangeEvent event) {
        if (Settings.changed(ScheduleEvent.d(Schedule.c("")))) {
            this.reload(event.getContext());
        }
    }

    public synchronized void start(Context context) {
        // If we're currently loading schedules, user is doing something weird...abort.
        if (this.loadingSchedules) {
            return;
        }

        // There are three ways to start the scheduler
        // 1.  The schedules list is empty, detect config and load it.
        // 2.  A Settings (->schedule) change occurred, reload() was called and the schedules list was cleared; The schedules list is empty here.
        // 3.  A ->start was called by userland.  Just log a warning.
        if (this.schedules.isEmpty()) {
            if (!this.loadSchedules()) {
                // ScheduleManger is misconfigured, turn it off.
                this.stop(context);
                return;
            }
        } else if (Settings.getSchedulerEnabled()) {
            TSLog.logger.warn(ScheduleEvent.d(Schedule.c("")));
            return;
        }

        Settings.setSchedulerEnabled(true);

        // List the schedules in logger for debugging ease.
        StringBuffer msg = new StringBuffer();
        msg.append(TSLog.header(ScheduleEvent.d(Schedule.c(""))));
        for (Schedule schedule : this.schedules) {
            msg.append(TSLog.boxRow(schedule.toString()));
        }
        msg.append(ScheduleEvent.d(Schedule.c("")));
        TSLog.logger.info(msg.toString());

        // Set the next scheduled event.
        this.scheduleNextAlarm(context, Calendar.getInstance(Locale.US), Settings.getEnabled());
    }

    public void stop(Context context) {
        if (Settings.getSchedulerEnabled()) {
            TSLog.logger.info(TSLog.off(ScheduleEvent.d(Schedule.c(""))));
        }
        Settings.setSchedulerEnabled(false);
        this.cancelAlarm(context);
    }

    public synchronized void reload(Context context) {
        // Clear the current schedules cache
        this.schedules.clear();
        if (Settings.getSchedulerEnabled()) {
            TSLog.logger.debug(TSLog.calendar(ScheduleEvent.d(Schedule.c(""))));
            this.cancelAlarm(context);
            Settings.setSchedulerEnabled(false);
            this.start(context);
        }
    }

    /**
     * Finds the schedule matching the calendar's day and sets the next alarm.
     *
     * @param isStart whether the tracker is currently meant to be started
     */
    public synchronized void scheduleNextAlarm(Context context, Calendar calendar, Boolean isStart) {
        if (this.schedules.isEmpty()) {
            if (!this.loadSchedules()) {
                // Schedules are misconfigured.  Stop scheduler.
                this.stop(context);
                return;
            }
        }

        // Test if we are planning more than a week in advance.  Looping like this indicates likely a broken schedule.
        long ms = calendar.getTimeInMillis() - Calendar.getInstance().getTimeInMillis();
        long days = TimeUnit.MILLISECONDS.toDays(ms);

        if (days >= 7) {
            TSLog.logger.warn(TSLog.warn(ScheduleEvent.d(Schedule.c(""))));
            return;
        }

        // Get numeric day-of-week value for calendar param (eg: 1 = Sunday, 2 = Monday ...)
        int currentDay = calendar.get(Calendar.DAY_OF_WEEK);
        TSLog.logger.debug(TSLog.calendar(ScheduleEvent.d(Schedule.c("")) +  currentDay + ScheduleEvent.d(Schedule.c(""))));

        // Find qualifying schedule for current day-of-week.
        Schedule schedule = null;
        for (Schedule s : this.schedules) {
            if (s.matches(calendar)) {
                schedule = s;
                break;
            }
        }
        if (schedule != null)  {
            if (calendar.after(schedule.start) && calendar.before(schedule.end)) {
                // Inside the matching schedule window.
                if (!isStart) {
                    // Not started while inside the window: start now.
                    TSLog.logger.debug(TSLog.calendar(ScheduleEvent.d(Schedule.c(""))));
                    this.setAlarm(context,true, calendar);
                } else {
                    // Schedule the stop at the end of the window.
                    this.setAlarm(context,false, schedule.end);
                }
            } else if (calendar.before(schedule.start)) {
                if (isStart) {
                    // Calendar is before today's schedule so must be too early.
                    TSLog.logger.debug(TSLog.calendar(ScheduleEvent.d(Schedule.c(""))));
                    this.setAlarm(context,false, calendar);
                } else {
                    // Go to sleep until our matching schedule starts.
                    this.setAlarm(context,true, schedule.start);
                }
            } else if (calendar.after(schedule.end)) {
                if (isStart) {
                    // Same condition as above: started outside the window.
                    TSLog.logger.debug(TSLog.calendar(ScheduleEvent.d(Schedule.c(""))));
                    this.setAlarm(context,false, calendar);
                } else {
                    // Find the next start day
                    TSLog.logger.debug(TSLog.calendar(ScheduleEvent.d(Schedule.c(""))));
                    calendar.add(Calendar.DAY_OF_YEAR, 1);
                    calendar.set(Calendar.HOUR_OF_DAY, 0);
                    calendar.set(Calendar.MINUTE, 0);
                    this.scheduleNextAlarm(context, calendar, isStart);
                }
            } else {
                // Something unexpected has occurred.
                TSLog.logger.warn(TSLog.warn(ScheduleEvent.d(Schedule.c(""))));
            }
        } else if (isStart) {
            TSLog.logger.debug(TSLog.calendar(ScheduleEvent.d(Schedule.c(""))));
            this.setAlarm(context,false, calendar);
        } else {
            // No match for this day-of-week.  Try the next day.
            TSLog.logger.debug(TSLog.calendar(ScheduleEvent.d(Schedule.c("")) + currentDay + ScheduleEvent.d(Schedule.c(""))));
            calendar.add(Calendar.DAY_OF_YEAR, 1);
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 0);
            this.scheduleNextAlarm(context, calendar, isStart);
        }
    }

    /**
     * Cancels any scheduled AlarmManager event.
     */
    private void cancelAlarm(Context context) {
        Intent toCancel = new Intent(context, ScheduleAlarmService.class);
        PendingIntent pi = PendingIntent.getService(context,0,toCancel,0);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(ScheduleEvent.d(Schedule.c("")));
        alarmManager.cancel(pi);
    }

    /**
     * Schedules event will AlarmManager
     */
    private void setAlarm(Context context, Boolean isStart, Calendar calendar) {
        Context appContext = context.getApplicationContext();
        Locale locale = Locale.getDefault();

        // Log next scheduled alarm.
        TSLog.logger.info(
                TSLog.calendar(
                    ScheduleEvent.d(Schedule.c("")) + (isStart ? ScheduleEvent.d(Schedule.c("")) : ScheduleEvent.d(Schedule.c(""))) +
                    ScheduleEvent.d(Schedule.c("")) + dateFormat.format(calendar.getTime()) +
                    ScheduleEvent.d(Schedule.c("")) + calendar.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG, locale)
                )
        );

        Intent startIntent = new Intent(appContext, ScheduleAlarmService.class);
        startIntent.putExtra(ScheduleEvent.d(Schedule.c("")), isStart);
        PendingIntent pi = PendingIntent.getService(appContext, 0, startIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        AlarmManager alarmManager = (AlarmManager) appContext.getSystemService(ScheduleEvent.d(Schedule.c("")));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pi);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            alarmManager.setExact(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pi);
        } else {
            alarmManager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pi);
        }

    }

    /**
     * Loads schedules from config
     */
    private boolean loadSchedules() {
        JSONArray scheduleSettingsList = Settings.getSchedule();
        // Abort if schedule config is missing.
        if ((scheduleSettingsList == null) || (scheduleSettingsList.length() == 0)) {
            TSLog.logger.warn(TSLog.warn(ScheduleEvent.d(Schedule.c(""))));
            return false;
        }
        this.loadingSchedules = true;
        for (int i=0;i<scheduleSettingsList.length();i++) {
            try {
                String scheduleString = scheduleSettingsList.getString(i);
                Schedule schedule = new Schedule(scheduleString);
                if (!schedule.isDateSpecific() || !schedule.isExpired()) {
                    this.schedules.add(schedule);
                }
            } catch (JSONException e) {
                TSLog.logger.error(TSLog.error(ScheduleEvent.d(Schedule.c(""))), e);
            }
        }
        Collections.sort(this.schedules, new Comparator<Schedule>() {
            public int compare(Schedule o1, Schedule o2) {
                return compareSchedules(o1, o2);
            }

            private int compareSchedules(Schedule s1, Schedule s2) {
                if (s1.start.before(s2.start)) return -1;
                if (s1.start.after(s2.start)) return 1;
                return 0;
            }
        });
        this.loadingSchedules = false;
        return !this.schedules.isEmpty();
    }

    /**
     * Cleanup.
     * @param context
     */
    public void destroy(Context context) {
        if (Settings.getStopOnTerminate()) {
            this.stop(context);
        }
        EventBus bus = EventBus.getDefault();
        if (bus.isRegistered(this)) {
            bus.unregister(this);
        }
        instance = null;
    }
}
