/*
 * Runs an Android service that drives motion-aware location tracking. On start it checks a flag
 * from ApplicationInfo, read by reflection, or compares a digest of the package name with a
 * meta-data value, registers itself on the shared EventBus, optionally goes foreground, and starts
 * tracking once the Google API client is connected. Activity-recognition results, the stop-timeout
 * alarm, provider changes and change-pace tasks all lead into the synchronized setMoving.
 * setMoving cancels the stop-timeout countdown, runs a repeating heartbeat alarm only while
 * stationary, and requests a motion-change position. The handlers share the fields movingState,
 * running and stopTimeoutStartMillis, and onDestroy unregisters from the bus and cancels both
 * alarms.
 */
package com.dorbefen.locationmanager;

import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;
import com.dorbefen.locationmanager.util.Util;
import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;
import com.dorbefen.locationmanager.adapter.TSCallback;
import com.dorbefen.locationmanager.event.ConfigChangeEvent;
import com.dorbefen.locationmanager.event.GooglePlayServicesConnectedEvent;
import com.dorbefen.locationmanager.event.LocationProviderChangeEvent;
import com.dorbefen.locationmanager.event.SettingsFailureEvent;
import com.dorbefen.locationmanager.event.StartedEvent;
import com.dorbefen.locationmanager.event.StopTimeoutEvent;
import com.dorbefen.locationmanager.location.SingleLocationRequest;
import com.dorbefen.locationmanager.location.TSLocationManager;
import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.locationmanager.settings.Settings;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.Date;
import java.util.Calendar;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class BackgroundGeolocationService extends Service {
    private static final String TAG = Constants.decryptString(Constants.success(""));
    private static final String HEADER = Constants.decryptString(Constants.success(""));
    private static final String MESSAGE = Constants.decryptString(Constants.success(""));
    private static final String DETAIL = Constants.decryptString(Constants.success(""));

    /**
     * Set on every start command and cleared in releaseResources, so isRunning reports whether a
     * live service object exists without binding to it.
     */
    private static BackgroundGeolocationService instance = null;

    public static final String ACTION = Constants.decryptString(Constants.success(""));
    public static final String EXTRA = Constants.decryptString(Constants.success(""));

    private boolean verified = false;

    private BackgroundGeolocation geolocation;

    private Integer lastInterval = null;

    /**
     * Both flags are set in startTracking. setMoving returns early while running is false, so
     * motion changes that arrive before tracking starts are dropped.
     */
    private Boolean started = false;
    private Boolean running = false;
    /**
     * Null means the motion state is unknown. startTracking and MotionChangeCallback.error reset
     * it to null, onLocationProviderChange re-applies the stored moving flag only while it is
     * null, and isMoving treats null as stationary.
     */
    private Boolean movingState = null;
    /**
     * Mirrors whether startForeground is in effect, so onConfigChange toggles foreground only on a
     * real change and refreshes the notification only while it is shown.
     */
    private Boolean foregroundActive = false;

    /**
     * Holds the startId of the latest start command and is reused as the notification id, so later
     * notify calls replace the same foreground notification.
     */
    private int notificationId;

    /**
     * Set by onStopTimeout when the stop-on-stationary setting is on; MotionChangeCallback.success
     * then stops the service if the stored moving flag is false.
     */
    private Boolean stopOnStationary = false;

    private PendingIntent stopTimeoutIntent = null;
    /**
     * Zero means no stop-timeout countdown is running; otherwise it is the wall-clock start of the
     * countdown, used to measure elapsed minutes in onActivityRecognitionResult.
     */
    private long stopTimeoutStartMillis = 0;
    private Location lastGoodLocation = null;

    // Date after which tracking auto-stops.
    private Date stopAfterDate;

    /**
     * Replaced on each provider change, with the previous request cancelled first, so at most one
     * provider-change position request is outstanding.
     */
    private SingleLocationRequest currentPositionRequest;
    /**
     * Both are cancelled at the start of every setMoving call, so a new motion change never
     * competes with an older position request.
     */
    private SingleLocationRequest motionChangeRequest;
    private SingleLocationRequest pendingRequest;


    private Intent startIntent;

    private Handler handler = null;
    private Boolean destroyed = false;

    /**
     * Static check usable from anywhere in the process, because onBind returns null and the
     * service is only ever started.
     */
    public static boolean isRunning() { return instance != null; }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Assigned before the authorization check, so isRunning is true even on the path that
        // immediately calls stopSelf.
        BackgroundGeolocationService.instance = this;

        if (intent == null) {
            // A restarted sticky service receives a null intent; substitute a simple one.
            intent = new Intent();
            // The substitute intent carries a single boolean extra, named by a constant, so that
            // BackgroundGeolocation.getInstance receives a non-null intent.
            intent.putExtra(Constants.decryptString(Constants.success("")), true);
        }

        geolocation = BackgroundGeolocation.getInstance(getApplicationContext(), intent);

        Context context = getApplicationContext();
        // Debuggable builds skip the digest check. Otherwise a failure silences logging, posts
        // StartedEvent(false) so a caller waiting on start gets an answer, and stops the service
        // without asking to be restarted.
        if (!isDebuggable(context) && !isAuthorized(context)) {
            TSLog.setLogLevel(0);
            EventBus.getDefault().post(new StartedEvent(false));
            stopSelf();
            return Service.START_NOT_STICKY;
        }

        TSLog.logger.info(TSLog.header(Constants.decryptString(Constants.success(""))));

        startIntent = intent;
        // startId becomes the foreground notification id, so a second start command moves the
        // notification to a new id.
        notificationId = startId;

        EventBus eventBus = EventBus.getDefault();
        // The check and the register run under the bus lock, also used in releaseResources, so a
        // repeated start cannot register this object twice.
        synchronized (eventBus) {
            if (!eventBus.isRegistered(this)) {
                eventBus.register(this);
            }
        }

        if (Settings.getForegroundService()) {
            enableForeground();
        }

        GoogleApiClient googleApiClient = geolocation.getGoogleApiClient();

        // If the client is already connected, tracking starts now. If it is still connecting,
        // onGooglePlayServicesConnected starts it later. In any other state nothing starts here.
        if (googleApiClient.isConnected()) {
            startTracking();
        } else if (googleApiClient.isConnecting()) {
            TSLog.logger.info(TSLog.info(Constants.decryptString(Constants.success(""))));
        }

        // With stop-on-terminate set, the system does not restart the service after killing it;
        // otherwise it restarts with a null intent, handled above.
        return (Settings.getStopOnTerminate()) ? Service.START_NOT_STICKY : Service.START_STICKY;
    }

    // Once Google Play Services is connected it's safe to start tracking.
    @Subscribe(threadMode = ThreadMode.POSTING)
    public void onGooglePlayServicesConnected(GooglePlayServicesConnectedEvent event) {
        TSLog.logger.info(TSLog.notice(Constants.decryptString(Constants.success(""))));
        startTracking();
    }

    private void startTracking() {

        // The enabled flag is persisted before anything starts, so the stored settings report
        // tracking as on.
        Settings.setEnabled(true);

        this.started    = true;
        this.running    = true;
        // Resetting to null makes the motion state unknown until setMoving below records a new
        // value.
        this.movingState = null;

        geolocation.getGeofenceManager().start();
        geolocation.requestActivityUpdates();

        // Re-applies the stored moving flag; this works only because running was set to true a few
        // lines above.
        setMoving(Settings.getIsMoving());


        int stopAfterMinutes = Settings.getStopAfterElapsedMinutes();
        if (stopAfterMinutes > 0) {
            // For example, 30 minutes gives 30 × 60 × 1000 = 1,800,000 ms after now;
            // onActivityRecognitionResult stops the service on the first result timed after that
            // date.
            stopAfterDate = new Date(System.currentTimeMillis() + (stopAfterMinutes * 60 * 1000));
        }

        // Now that all our services are started, we can fire event to finish our #start method in BackgroundGeolocation#start
        EventBus.getDefault().post(new StartedEvent(true));
    }


    /**
     * Runs the service in the foreground with a persistent notification.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void enableForeground() {
        TSLog.logger.info(TSLog.ok(Constants.decryptString(Constants.success(""))));
        // The flag is set before the notification is built and shown, so onConfigChange sees
        // foreground as active from here on.
        foregroundActive = true;
        Notification notification = buildNotification();
        startForeground(notificationId, notification);
    }

    private void disableForeground() {
        TSLog.logger.info(TSLog.off(Constants.decryptString(Constants.success(""))));
        foregroundActive = false;
        stopForeground(true);
    }

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
    private Notification buildNotification() {

        Context context                    = getApplicationContext();
        PackageManager pm                  = getPackageManager();
        ApplicationInfo applicationInfo    = context.getApplicationInfo();
        Intent launchIntent                = pm.getLaunchIntentForPackage(context.getPackageName());
        // Tapping the notification opens the app's launch activity; FLAG_UPDATE_CURRENT keeps one
        // PendingIntent whose extras are refreshed on each rebuild.
        PendingIntent contentIntent        = PendingIntent.getActivity(this, 0, launchIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder builder  = new NotificationCompat.Builder(this);

        String appName              = Settings.getNotificationTitle();
        if (appName.isEmpty()) {
            // An empty title setting falls back to the application label resource.
            appName = context.getString(applicationInfo.labelRes);
        }

        String contentText         = Settings.getNotificationText();
        String notificationColor   = Settings.getNotificationColor();

        builder.setContentTitle(appName);
        builder.setContentText(contentText);

        builder.setSmallIcon(getSmallIconResId());

        String largeIconName = Settings.getNotificationLargeIcon();
        if (!largeIconName.isEmpty()) {
            // With a null resource type, getIdentifier needs the type inside the name, for example
            // "drawable/name". An unknown name yields id 0 and a null bitmap, which leads to the
            // warning below instead of a large icon.
            Bitmap largeIcon = BitmapFactory.decodeResource(context.getResources(), context.getResources().getIdentifier(largeIconName, null, context.getPackageName()));
            if (largeIcon != null) {
                builder.setLargeIcon(largeIcon);
            } else {
                TSLog.logger.warn(Constants.decryptString(Constants.success("")) + largeIconName);
            }
        }
        // Notification color requires Android L
        if (!notificationColor.isEmpty() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Color.parseColor throws IllegalArgumentException for a string it cannot parse, so
            // the setting must be a valid colour string.
            builder.setColor(Color.parseColor(notificationColor));
        }

        builder.setContentIntent(contentIntent);

        // builder.build() requires Jelly Bean
        Notification notification;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            notification = builder.build();
        } else {
            notification = builder.getNotification();
        }

        // These flags mark the notification as ongoing and not removable by the user while the
        // service runs in the foreground.
        notification.flags |= Notification.FLAG_FOREGROUND_SERVICE | Notification.FLAG_NO_CLEAR | Notification.FLAG_ONGOING_EVENT;

        return notification;
    }

    private int getSmallIconResId() {
        Context context             = getApplicationContext();
        String icon                 = Settings.getNotificationSmallIcon();
        int resourceId              = 0;

        if (!icon.isEmpty()) {
            resourceId  = context.getResources().getIdentifier(icon, null, context.getPackageName());
        }
        // getIdentifier returns 0 for an unknown name, so both an empty setting and a missing
        // resource fall back to the application icon.
        if (resourceId <= 0) {
            resourceId = context.getApplicationInfo().icon;
        }
        return resourceId;
    }

    private void startStopTimeout() {
        TSLog.logger.info(TSLog.notice(Constants.decryptString(Constants.success(""))));
        // Cancelling first means only one stop-timeout alarm is ever pending and the start time is
        // replaced, not stacked.
        cancelStopTimeout();

        // Grab the last good location we have
        Location lastLocation = geolocation.getLocationManager().getLastGoodLocation();
        if (lastLocation != null) {
            lastGoodLocation = lastLocation;
        }

        BackgroundGeolocation.debugTone(34);

        Calendar c = Calendar.getInstance();
        stopTimeoutStartMillis = System.currentTimeMillis();
        c.setTimeInMillis(stopTimeoutStartMillis);
        // The stop timeout is in minutes and cast to int; for example 5 schedules the alarm five
        // minutes after stopTimeoutStartMillis.
        c.add(Calendar.MINUTE, (int)Settings.getStopTimeout());

        Intent timeoutIntent = new Intent(this, LocationService.class);
        timeoutIntent.setAction(Constants.decryptString(Constants.success("")));
        // FLAG_CANCEL_CURRENT replaces any earlier PendingIntent with this request code, so the
        // alarm always delivers the current intent to LocationService.
        stopTimeoutIntent = PendingIntent.getService(this, LocationService.STOP_TIMEOUT_REQUEST_CODE, timeoutIntent, PendingIntent.FLAG_CANCEL_CURRENT);

        AlarmManager alarmMgr = (AlarmManager)getSystemService(Constants.decryptString(Constants.success("")));
        // On API 23 and later the alarm also fires in Doze idle. On API 19 to 22 it is exact.
        // Before that, set is used, which was exact on those releases.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            alarmMgr.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, c.getTimeInMillis(), stopTimeoutIntent);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            alarmMgr.setExact(AlarmManager.RTC_WAKEUP, c.getTimeInMillis(), stopTimeoutIntent);
        } else {
            alarmMgr.set(AlarmManager.RTC_WAKEUP, c.getTimeInMillis(), stopTimeoutIntent);
        }
    }

    private void cancelStopTimeout() {
        // The alarm is cancelled only when a countdown is recorded; the fields below are cleared
        // in every case, so stopTimeoutStartMillis == 0 always means no countdown.
        if (stopTimeoutStartMillis > 0 && stopTimeoutIntent != null) {
            AlarmManager alarmManager = (AlarmManager) getSystemService(Constants.decryptString(Constants.success("")));
            alarmManager.cancel(stopTimeoutIntent);
            stopTimeoutIntent = null;

            TSLog.logger.debug("");
            if (isMoving()) {
                BackgroundGeolocation.debugTone(33);
            }
        }
        lastGoodLocation = null;
        stopTimeoutStartMillis = 0;
    }

    private PendingIntent heartbeatPendingIntent() {
        Intent intent           = new Intent(getApplicationContext(), LocationService.class);
        intent.setAction(Constants.decryptString(Constants.success("")));

        // The same request code and an equal intent give back a matching PendingIntent each time,
        // which lets cancelHeartbeat remove the alarm set by startHeartbeat.
        return PendingIntent.getService(getApplicationContext(), LocationService.HEARTBEAT_REQUEST_CODE, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }
    private void cancelHeartbeat() {
        TSLog.logger.info(TSLog.off(Constants.decryptString(Constants.success(""))));

        AlarmManager alarmMgr = (AlarmManager) getSystemService(Constants.decryptString(Constants.success("")));
        alarmMgr.cancel(heartbeatPendingIntent());
    }
    private void startHeartbeat(Integer intervalSeconds) {
        Integer heartbeatInterval = Settings.getHeartbeatInterval();
        // The guard reads the stored heartbeat setting, not the argument, so a zero or negative
        // setting disables the heartbeat whatever interval is passed.
        if (heartbeatInterval <= 0) {
            return;
        }
        // Cancelling first keeps a single repeating heartbeat alarm when the interval changes.
        cancelHeartbeat();

        TSLog.logger.info(TSLog.on(Constants.decryptString(Constants.success("")) + intervalSeconds + Constants.decryptString(Constants.success(""))));

        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(System.currentTimeMillis());
        c.add(Calendar.SECOND, intervalSeconds);

        AlarmManager alarmMgr = (AlarmManager) getSystemService(Constants.decryptString(Constants.success("")));
        // For example, intervalSeconds 60 first fires 60 s from now and then every 60,000 ms,
        // waking the device, until cancelHeartbeat runs.
        alarmMgr.setRepeating(AlarmManager.RTC_WAKEUP, c.getTimeInMillis(), intervalSeconds * 1000, heartbeatPendingIntent());
    }


    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onConfigChange(ConfigChangeEvent event) {

        // foreground service
        if (Settings.changed(Constants.decryptString(Constants.success("")))) {
            // Runs on a background bus thread. Foreground mode is switched only when the setting
            // differs from the current foregroundActive state.
            boolean haveForegroundService = Settings.getForegroundService();
            if (haveForegroundService && !foregroundActive) {
                enableForeground();
            } else if (!haveForegroundService && foregroundActive) {
                disableForeground();
            }
        }
        // If any of four notification-related settings changed while in the foreground, the
        // notification is rebuilt and re-posted under the same id, replacing it in place.
        if (foregroundActive && (Settings.changed(Constants.decryptString(Constants.success("")))           ||
                Settings.changed(Constants.decryptString(Constants.success("")))          ||
                Settings.changed(Constants.decryptString(Constants.success("")))           ||
                Settings.changed(Constants.decryptString(Constants.success(""))))) {

            NotificationManager notificationManager = (NotificationManager) getSystemService(Constants.decryptString(Constants.success("")));
            notificationManager.notify(notificationId, buildNotification());
        }

        // heartbeat
        if (Settings.changed(Constants.decryptString(Constants.success(""))) && !Settings.getIsMoving()) {
            // The heartbeat is restarted only while stationary, because setMoving cancels it while
            // moving.
            int interval = Settings.getHeartbeatInterval();
            if (interval > 0) {
                startHeartbeat(interval);
            }
        }

        if (Settings.changed(Constants.decryptString(Constants.success("")))) {
            // The deadline is measured again from now, not from the original start; a value of 0
            // or less leaves any earlier deadline in place.
            int stopAfterElapsedMinutes = Settings.getStopAfterElapsedMinutes();
            if (stopAfterElapsedMinutes > 0) {
                stopAfterDate = new Date(System.currentTimeMillis() + (stopAfterElapsedMinutes * 60 * 1000));
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.POSTING)
    public void onStopTimeout(StopTimeoutEvent event) {
        TSLog.logger.debug(TSLog.notice(Constants.decryptString(Constants.success(""))));

        // Clears the same fields as cancelStopTimeout, so the countdown is over before the state
        // change below.
        AlarmManager alarmMgr = (AlarmManager) getSystemService(Constants.decryptString(Constants.success("")));
        alarmMgr.cancel(stopTimeoutIntent);
        stopTimeoutIntent    = null;
        stopTimeoutStartMillis = 0;
        lastGoodLocation = null;

        if (Settings.getStopOnStationary()) {
            stopOnStationary    = true;
        }

        // stopOnStationary must be set before setMoving(false), because setMoving's
        // MotionChangeCallback reads it on success to decide whether to stop the service.
        setMoving(false);    // <-- order important.
    }

    private void stopService() {
        this.stopSelf();
    }

    private boolean isMoving() {
        // A null (unknown) state counts as not moving.
        return  (movingState != null) ? movingState : false;
    }

    private void handleStart(Bundle arguments) {
        TSLog.logger.info(TSLog.header(Constants.decryptString(Constants.success(""))));

        geolocation.requestActivityUpdates();
    }

    private void handleStop(Bundle arguments) {
        TSLog.logger.info(TSLog.off(Constants.decryptString(Constants.success(""))));
        // Clearing the stored moving flag before stopping means the next startTracking begins as
        // stationary.
        Settings.setIsMoving(false);
        stopService();
    }

    private void handleHeadlessEvent(Bundle arguments) {
        // Bundle.getBoolean returns false when the key is absent, so a missing flag leads to the
        // stop path below.
        Boolean enabled = arguments.getBoolean(Constants.decryptString(Constants.success("")));

        Bundle bundle = new Bundle();

        bundle.putString(Constants.decryptString(Constants.success(""))              , Constants.decryptString(Constants.success("")));
        bundle.putBoolean(Constants.decryptString(Constants.success(""))  , enabled);
        bundle.putBoolean(Constants.decryptString(Constants.success(""))                   , true);

        EventBus eventBus = EventBus.getDefault();
        // Subscribers receive a plain Bundle with three entries, one of which carries the enabled
        // value.
        eventBus.post(bundle);

        if (!enabled) {
            TSLog.logger.info(TSLog.off(Constants.decryptString(Constants.success("")) + arguments));
            handleStop(arguments);
        } else {
            TSLog.logger.info(TSLog.on(Constants.decryptString(Constants.success("")) + arguments));
        }
    }

    /*
     * Location providers enabled / disabled event
     */
    @Subscribe
    public void onLocationProviderChange(LocationProviderChangeEvent event) {
        // A provider change with every provider disabled is ignored; otherwise a fresh position is
        // requested.
        if (event.isAnyProviderEnabled()) {
            TSLocationManager locationManager = geolocation.getLocationManager();
            // The previous provider-change request is cancelled so requests do not pile up on
            // rapid toggles.
            if (currentPositionRequest != null) {
                locationManager.cancelRequest(currentPositionRequest);
            }
            currentPositionRequest = locationManager.getCurrentPosition(SingleLocationRequest.ACTION_PROVIDER_CHANGE);

            // Only an unknown motion state is re-applied from settings, for example after
            // MotionChangeCallback.error reset it to null.
            if (movingState == null) {
                setMoving(Settings.getIsMoving());
            }
        }
    }

    /**
     * Handles an ActivityRecognition result: decides whether the device is moving or stationary.
     * @param result
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onActivityRecognitionResult(ActivityRecognitionResult result) {
        Context context = getApplicationContext();

        // Bail if the settings are not valid.
        if (!Settings.isValid(context)) {
            return;
        }

        DetectedActivity activity   = result.getMostProbableActivity();
        String activityName         = Util.keyName(activity.getType());
        int confidence              = activity.getConfidence();

        // Logs the activity name and its confidence for each result before any decision is made.
        TSLog.logger.debug(activityName + Constants.decryptString(Constants.success("")) + confidence + Constants.decryptString(Constants.success("")));

        // Stop once stopAfterElapsedMinutes has passed.
        if (stopAfterDate != null && (new Date(result.getTime())).after(stopAfterDate)) {
            // The deadline is compared with the recognition result's own timestamp; it is cleared
            // before stopping so it fires only once.
            TSLog.logger.debug(TSLog.notice(Constants.decryptString(Constants.success(""))));
            stopAfterDate = null;
            stopService();
            return;
        }

        // With stop-on-terminate set, any result received after the main activity is gone stops
        // the service.
        if (!geolocation.isMainActivityActive() && Settings.getStopOnTerminate()) {
            stopService();
            return;
        }

        boolean isMoving            = isMoving();
        int mostProbableActivity    = activity.getType();
        // A trigger activity is any activity type listed in the trigger-activities setting; such
        // an activity counts as movement.
        boolean triggerActivity     = Settings.getTriggerActivities().contains(mostProbableActivity);
        // For example, stationary plus a trigger activity gives wasMoving, and moving plus a
        // non-trigger activity gives wasStationary; a result that matches the current state sets
        // neither.
        boolean wasMoving           = !isMoving  && triggerActivity;
        boolean wasStationary       = isMoving   && !triggerActivity;
        int didChange               = 0;

        // Swallow it if disableStopDetection.
        if (Settings.getDisableStopDetection() && isMoving && !triggerActivity) {
            // With stop detection disabled, a moving device never turns stationary from activity
            // results.
            return;
        }

        long stopTimeout = Settings.getStopTimeout();

        // wasStationary: start the stop-timeout countdown.
        if (wasStationary && (stopTimeout > 0) && (stopTimeoutStartMillis == 0)) {
            // The first non-moving result only starts the countdown and returns; the state stays
            // moving until the timeout elapses.
            TSLog.logger.info(TSLog.notice(Constants.decryptString(Constants.success("")) + stopTimeout + Constants.decryptString(Constants.success(""))));
            startStopTimeout();
            return;
        }
        // Still not moving while the stop-timeout runs: go stationary once it has elapsed.
        else if (!triggerActivity && (stopTimeoutStartMillis > 0)) {
            // toMinutes truncates, so with a 5-minute timeout 4 min 59 s counts as 4 and waits,
            // while 5 min 0 s counts as 5 and switches to stationary.
            long elapsedMillis   = System.currentTimeMillis() - stopTimeoutStartMillis;
            long elapsedMinutes  = TimeUnit.MILLISECONDS.toMinutes(elapsedMillis);

            TSLog.logger.debug(TSLog.info(Constants.decryptString(Constants.success("")) + stopTimeout + Constants.decryptString(Constants.success("")) + elapsedMinutes));
            if (elapsedMinutes >= stopTimeout) {
                cancelStopTimeout();
                setMoving(false);
            }
            return;
        } else {
            // A trigger activity, or any other case outside the two above, ends a running
            // countdown.
            cancelStopTimeout();
        }

        // The switch happens only when the state actually flips and the confidence reaches the
        // configured minimum; for example 60 against a minimum of 75 is ignored.
        if ((wasMoving || wasStationary || didChange != 0) && (confidence >= Settings.getMinimumActivityRecognitionConfidence())) {
            setMoving(triggerActivity);
        }
    }

    /**
     * Change pace (isMoving = true/false)
     * @param isMoving
     */
    private void setMoving (Boolean isMoving) {
        setMoving(isMoving, null);
    }

    /**
     * Synchronized because it is reached from both POSTING and ASYNC bus handlers; each call tears
     * down the previous request, updates and countdown before applying the new state.
     */
    private synchronized void setMoving (Boolean isMoving, @Nullable BackgroundGeolocation.ChangePaceTask task) {

        Context context = getApplicationContext();
        // Does nothing before startTracking has set running, or when the stored settings are
        // invalid.
        if (!running || !Settings.isValid(context)) {
            return;
        }

        TSLog.logger.info(TSLog.notice(Constants.decryptString(Constants.success("")) + movingState + Constants.decryptString(Constants.success("")) + isMoving));

        TSLocationManager locationManager = geolocation.getLocationManager();

        if (motionChangeRequest != null) {
            locationManager.cancelRequest(motionChangeRequest);
        }

        if (pendingRequest != null) {
            locationManager.cancelRequest(pendingRequest);
        }

        // Continuous updates are stopped for both directions; the motion-change request below and
        // its callback continue from there.
        locationManager.stopUpdatingLocation();

        cancelStopTimeout();

        // Moving cancels the heartbeat, and stationary (re)starts it with the stored interval,
        // which startHeartbeat ignores when it is 0 or less.
        if (isMoving) {
            cancelHeartbeat();
        } else {
            startHeartbeat(Settings.getHeartbeatInterval());
        }

        // The in-memory and stored states are updated before the position request, so the callback
        // reads the new value through Settings.getIsMoving.
        movingState = isMoving;
        Settings.setIsMoving(isMoving);

        // The callback completes the caller's task, if any, and may stop the service; see
        // MotionChangeCallback.
        motionChangeRequest = locationManager.getMotionChangePosition(new MotionChangeCallback(task));
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onChangePaceTask(BackgroundGeolocation.ChangePaceTask task) {
        // An explicit change-pace request goes through the same path as automatic detection and
        // carries its task to the callback.
        setMoving(task.isMoving(), task);
    }

    @Override
    public IBinder onBind(Intent arg0) {
        // Returning null means clients cannot bind; the service is controlled only by start
        // intents and bus events.
        return null;
    }

    /**
     * Called when the main activity is destroyed.
     */
    @Subscribe
    public void onActivityDestroyed(BackgroundGeolocation.ActivityDestroyed event) {
        TSLog.logger.debug(TSLog.header(Constants.decryptString(Constants.success(""))));
        // Only the alarms are cancelled here; the service and its registrations stay in place.
        cancelStopTimeout();
        cancelHeartbeat();
    }

    @Override
    public void onDestroy() {
        Context context = getApplicationContext();
        if (Settings.isValid(context)) {
            TSLog.logger.debug(TSLog.header(Constants.decryptString(Constants.success(""))));
        }

        // Pending handler messages are dropped first so none run against the released state below.
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        releaseResources();

        super.onDestroy();
    }

    private void releaseResources() {
        // Clearing instance makes isRunning false before the rest of the teardown.
        instance = null;
        destroyed = true;

        EventBus eventBus = EventBus.getDefault();
        synchronized (eventBus) {
            if (eventBus.isRegistered(this)) {
                eventBus.unregister(this);
            }
        }

        // geolocation is nulled only after its onDestroyService call, so bus handlers must not run
        // afterwards, which the unregister above prevents.
        geolocation.onDestroyService();
        cancelStopTimeout();
        cancelHeartbeat();
        geolocation = null;
    }

    /* ---------------------------------------------------------------------------
     *  Authorization
     * ---------------------------------------------------------------------------
     *
     */

    private boolean isAuthorized(Context context) {
        String packageName = context.getPackageName();
        // readMetaKey returns null when the meta-data value is missing; equalsIgnoreCase(null) is
        // false, so that case ends in the failure report below.
        String hash        = readMetaKey(context);

        MessageDigest messageDigest;
        try {
            // If the digest algorithm named by the constant is unavailable, a settings failure is
            // posted and authorization fails.
            messageDigest = MessageDigest.getInstance(Constants.decryptString(Constants.success("")));
        } catch (NoSuchAlgorithmException e) {
            BackgroundGeolocationService.postSettingsFailure(Constants.decryptString(Constants.success("")), packageName);
            return false;
        }

        this.markVerified();

        try {
            // The digest input is the package name followed by two constant strings, so the
            // expected value differs for each package.
            String src = packageName + Constants.decryptString(Constants.success("")) + Constants.decryptString(Constants.success(""));

            messageDigest.update(src.getBytes(Constants.decryptString(Constants.success(""))));
            byte[] sha256 = messageDigest.digest();
            BigInteger bigInt = new BigInteger(1, sha256);
            // BigInteger(1, …) treats the digest as unsigned. The number placed between the two
            // constant pieces of the format string is twice the digest's byte length, for example
            // 64 for a 32-byte digest.
            String encoded = String.format(Constants.decryptString(Constants.success("")) + sha256.length * 2 + Constants.decryptString(Constants.success("")), bigInt);
            // The comparison ignores letter case.
            if (encoded.equalsIgnoreCase(hash)) {
                return true;
            }
        } catch (UnsupportedEncodingException e) {
            TSLog.logger.error(TSLog.error(Constants.decryptString(Constants.success(""))));
        }

        // Every failed path except the missing algorithm ends here, posting one settings failure
        // that carries the package name.
        BackgroundGeolocationService.postSettingsFailure(Constants.decryptString(Constants.success("")), packageName);

        return false;
    }
    private void markVerified() {
        this.verified = true;
    }
    private String readMetaKey(Context context) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            // Missing meta-data and a missing key both lead to a settings failure event and a null
            // result.
            String key = info.metaData != null ? info.metaData.getString(Constants.decryptString(Constants.success(""))) : null;
            if (key != null) {
                return key;
            }
            postSettingsFailure(Constants.decryptString(Constants.success("")), Constants.decryptString(Constants.success("")));
        } catch (PackageManager.NameNotFoundException exception) {
            postSettingsFailure(Constants.decryptString(Constants.success("")), Constants.decryptString(Constants.success("")) + context.getPackageName());
        }
        return null;
    }
    private static void postSettingsFailure(String code, String message) {
        EventBus eventBus = EventBus.getDefault();
        // Failures are reported only as bus events; callers still get false or null as their
        // return value.
        eventBus.post(new SettingsFailureEvent(code, message));
    }
    private boolean isDebuggable(Context context) {
        String packageName = context.getPackageName();
        PackageManager packageManager = context.getPackageManager();

        try {
            ApplicationInfo appInfo = packageManager.getApplicationInfo(packageName, 0);
            try {
                // The flag constant is a static int field of ApplicationInfo named by a decoded
                // constant; getInt is called with an ignored object argument, which reflection
                // allows for static fields.
                Field flagField = android.content.pm.ApplicationInfo.class.getDeclaredField(Constants.decryptString(Constants.success("")));
                flagField.getInt(flagField);
                int flags = appInfo.flags;
                // True when that constant's bit is set in the app's flags.
                return ((flags & flagField.getInt(flagField)) != 0);
            } catch (NoSuchFieldException e) {
                TSLog.logger.error(TSLog.error(e.getMessage()));
            } catch (IllegalAccessException e) {
                TSLog.logger.error(TSLog.error(e.getMessage()));
            }
        } catch (PackageManager.NameNotFoundException e) {
        }
        // A missing package, missing field or access error all give false, which sends
        // onStartCommand on to the digest check.
        return false;
    }


    /**
     * Completes a change-pace task, if one was given, when the motion-change position request
     * finishes.
     */
    private class MotionChangeCallback implements TSCallback {
        private BackgroundGeolocation.ChangePaceTask task;

        public MotionChangeCallback(@Nullable BackgroundGeolocation.ChangePaceTask task) {
            this.task = task;
        }

        @Override
        public void success(Object response) {
            if (task != null) {
                task.getCallback().success(response);
            }

            // Stops the whole service after a stationary position is obtained, but only if
            // onStopTimeout set stopOnStationary; enabled and moving are stored as false first.
            if (stopOnStationary && !Settings.getIsMoving()) {
                TSLog.logger.info(TSLog.off(Constants.decryptString(Constants.success(""))));
                Settings.setEnabled(false);
                Settings.setIsMoving(false);
                stopService();
            }
        }

        @Override
        public void error(Object response) {
            // Resetting to unknown lets the next provider change re-apply the stored moving flag
            // through onLocationProviderChange.
            movingState = null;
            if (task != null) {
                task.getCallback().error(response);
            }
        }
    }

    /**
     * Forwards success and error to the task's callback, and does nothing when no task is given.
     */
    private class ChangePaceCallback implements TSCallback {
        private BackgroundGeolocation.ChangePaceTask task;

        public ChangePaceCallback(@Nullable BackgroundGeolocation.ChangePaceTask task) {
            this.task = task;
        }

        @Override
        public void success(Object response) {
            if (task != null) {
                task.getCallback().success(response);
            }
        }

        @Override
        public void error(Object response) {
            if (task != null) {
                task.getCallback().error(response);
            }
        }
    }
}
