/*
 * An IntentService that takes activity-recognition intents from Google Play services, picks the
 * most probable detected activity and, when it is one of six motion types, posts the whole result
 * on the default EventBus. A subscriber method stops the service when EventBus reports an event
 * that no subscriber received. getActivityName maps activity codes to strings from Constants.
 */
package com.dorbefen.locationmanager;

import android.app.IntentService;
import android.content.Intent;

import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;
import com.dorbefen.locationmanager.logger.TSLog;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.NoSubscriberEvent;
import org.greenrobot.eventbus.Subscribe;

public class ActivityRecognitionService extends IntentService {
    private static final String TAG = Constants.decryptString(Constants.success(""));

    public ActivityRecognitionService() {
        super(Constants.decryptString(Constants.success("")));
    }
    /**
     * Runs on the main thread, but only while this object is registered with EventBus; when a
     * posted event reached no subscriber, the service stops itself instead of staying alive.
     */
    @Subscribe
    public void onEventMainThread(NoSubscriberEvent event) {
        TSLog.logger.warn(TSLog.warn(Constants.decryptString(Constants.success(""))));
        stopSelf();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Intents without an activity result are ignored; IntentService still stops itself once
        // its queue is empty.
        if (ActivityRecognitionResult.hasResult(intent)) {
            ActivityRecognitionResult result = ActivityRecognitionResult.extractResult(intent);
            DetectedActivity activity = result.getMostProbableActivity();

            boolean shouldPost = false;
            // Only these six types set shouldPost, so UNKNOWN, TILTING or any other type posts
            // nothing; e.g. a most-probable TILTING reading is dropped even if WALKING also scored
            // well.
            switch (activity.getType()) {
                case DetectedActivity.IN_VEHICLE:
                    shouldPost = true;
                    break;
                case DetectedActivity.ON_BICYCLE:
                    shouldPost = true;
                    break;
                case DetectedActivity.ON_FOOT:
                    shouldPost = true;
                    break;
                case DetectedActivity.RUNNING:
                    shouldPost = true;
                    break;
                case DetectedActivity.STILL:
                    shouldPost = true;
                    break;
                case DetectedActivity.WALKING:
                    shouldPost = true;
                    break;
            }
            if (shouldPost) {
                // The full ActivityRecognitionResult is posted, not just the chosen activity, so
                // subscribers can see every candidate activity with its confidence.
                EventBus.getDefault().post(result);
            }
        }
    }

    /**
     * Each of the eight listed codes returns its own Constants string; any other code falls
     * through to the default string.
     */
    private String getActivityName(int activityCode) {
        switch (activityCode) {
            case DetectedActivity.IN_VEHICLE:
                return Constants.decryptString(Constants.success(""));
            case DetectedActivity.ON_BICYCLE:
                return Constants.decryptString(Constants.success(""));
            case DetectedActivity.ON_FOOT:
                return Constants.decryptString(Constants.success(""));
            case DetectedActivity.RUNNING:
                return Constants.decryptString(Constants.success(""));
            case DetectedActivity.STILL:
                return Constants.decryptString(Constants.success(""));
            case DetectedActivity.UNKNOWN:
                return Constants.decryptString(Constants.success(""));
            case DetectedActivity.TILTING:
                return Constants.decryptString(Constants.success(""));
            case DetectedActivity.WALKING:
                return Constants.decryptString(Constants.success(""));
            default:
                return Constants.decryptString(Constants.success(""));
        }
    }
}
