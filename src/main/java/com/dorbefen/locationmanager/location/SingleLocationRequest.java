/*
 * Collects one or more location fixes for a single request and reports the most accurate one.
 * `start` registers for high-accuracy updates sent to `LocationService` through a `PendingIntent`
 * tagged with this request's id, and arms a timeout on the main looper. Arriving fixes go through
 * `addLocation`, which can end the attempt count early once a fix is accurate enough. When the
 * timeout fires, `finish` posts either the best fix as a `SingleLocationResult` or, if none
 * arrived, the request itself on the `EventBus`; every first call to `finish` then cancels the
 * timer and the updates. The text keys for options, extras and log messages come from `decode`,
 * which builds shared static tables on first use and derives a keystream from the calling method.
 */
package com.dorbefen.locationmanager.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.dorbefen.locationmanager.LocationService;
import com.dorbefen.locationmanager.adapter.TSCallback;
import com.dorbefen.locationmanager.event.SecurityExceptionEvent;
import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.locationmanager.settings.Settings;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

public class SingleLocationRequest {
    /**
     * onMotionChange Location
     */
    public static final int ACTION_MOTION_CHANGE             = 1;
    /**
     * getCurrentPosition request
     */
    public static final int ACTION_GET_CURRENT_POSITION      = 2;
    /**
     * onProviderChange request
     */
    public static final int ACTION_PROVIDER_CHANGE           = 3;
    /**
     * getCurrentState request
     */
    public static final int ACTION_GET_CURRENT_STATE         = 4;

    /**
     * Default cap on the number of fixes. `start` passes `maxAttempts` to `setNumUpdates`, so the
     * provider stops after this many updates unless the options give another count.
     */
    private static final Integer DEFAULT_LOCATION_ACQUISITION_ATTEMPTS = 3;

    public static final Float GOOD_ACCURACY_THRESHOLD = 10.0f;

    /**
     * Shared across all instances. `init` pre-increments it, so the first request gets id 1001 and
     * each later one the next number.
     */
    private static int nextId = 1000;

    private Context context;
    /**
     * Bound to the main looper, so the timeout runnable always runs on the main thread, whatever
     * thread called `start`.
     */
    private Handler timerHandler;
    private Runnable timeoutRunnable;
    /**
     * Set only by `start`. `finish` removes location updates only when this is non-null, so
     * requests built from a pre-fetched Location skip that step.
     */
    private PendingIntent pendingIntent;

    private GoogleApiClient googleApiClient;

    /**
     * Fixes in arrival order. `isComplete` compares its size with `maxAttempts`, and
     * `getBestLocation` scans it.
     */
    private ArrayList<Location> locations = new ArrayList<>();

    /**
     * Stays 0 until `init` runs. It becomes both the request code and the action suffix of the
     * `PendingIntent`, and it tags results posted by `finish`.
     */
    public int id = 0;
    /**
     * Lowered to 0 by `addLocation` when an accurate fix arrives, and set to the fix count by
     * `finish` on timeout. Either way `isComplete` becomes true.
     */
    public int maxAttempts = DEFAULT_LOCATION_ACQUISITION_ATTEMPTS;
    public int action = 0;
    public JSONObject arguments;
    /**
     * Set by the timeout runnable. `finish` clears it again when at least one fix was collected,
     * so it stays true only for a timeout with no fix.
     */
    public Boolean timedOut = false;
    /**
     * Makes `finish` run its posting and cleanup once, even if both the timeout and another caller
     * invoke it.
     */
    private boolean finished = false;

    /**
     * Callback supplied by the creator of this request
     */
    public TSCallback callback;

    /**
     * In seconds. Both the expiration and the timer delay multiply it by 1000, so 30 means 30000
     * ms.
     */
    private int timeout;

    /**
     * Alternative to `maxAttempts`: a location at least this accurate completes the request.
     */
    private Integer desiredAccuracy;

    private void init() {
        // Pre-increment, so no request ever gets the field's initial 0. With `nextId` at 1000,
        // this request gets 1001.
        id = ++nextId;
    }

    public SingleLocationRequest(Context context, GoogleApiClient googleApiClient) {
        init();

        // Created here because the timeout posted by `start` needs it. The Location-only
        // constructor leaves it null.
        timerHandler = new Handler(Looper.getMainLooper());

        this.googleApiClient = googleApiClient;
        this.context = context;
        maxAttempts = DEFAULT_LOCATION_ACQUISITION_ATTEMPTS;
    }

    public SingleLocationRequest(Context context, GoogleApiClient googleApiClient, @Nullable TSCallback callback) {
        init();

        timerHandler = new Handler(Looper.getMainLooper());

        this.googleApiClient = googleApiClient;
        this.context = context;

        this.callback   = callback;
        maxAttempts = DEFAULT_LOCATION_ACQUISITION_ATTEMPTS;
    }

    /**
     * Create a request using a pre-fetched Location
     * @param location
     */
    public SingleLocationRequest(Location location) {
        init();
        // With 0 attempts, `isComplete` is already true, so `addLocation` below never marks this
        // fix as waiting for more.
        maxAttempts = 0;
        action = ACTION_GET_CURRENT_POSITION;
        Bundle extras = location.getExtras();
        // The id is stored only if the fix already has extras. For a fix without them,
        // `addLocation` creates an empty bundle and the id is not added.
        if (extras != null) {
            extras.putInt(WatchPositionResult.decrypt(decode("")), id);
        }
        // Context, client and handler stay null here, so this instance carries the given fix
        // through `getBestLocation` and `finish`, and `start` must not be called on it.
        addLocation(location);
    }

    /**
     * Shortcut for creating a single location reading for a motion change
     * @param context
     * @param googleApiClient
     * @param callback
     * @return
     */
    public static SingleLocationRequest getMotionChangePosition(Context context, GoogleApiClient googleApiClient, @Nullable TSCallback callback) {
        // No options are passed, so the timeout comes from Settings and the attempt count is the
        // default of 3.
        SingleLocationRequest request = new SingleLocationRequest(context, googleApiClient, callback);
        request.start(ACTION_MOTION_CHANGE, null);
        return request;
    }

    /**
     * Shortcut for creating a single location reading with the given options
     * @param context
     * @param googleApiClient
     * @param options
     * @param callback
     * @return
     */
    public static SingleLocationRequest getCurrentPosition(Context context, GoogleApiClient googleApiClient, JSONObject options, @Nullable TSCallback callback) {
        SingleLocationRequest request = new SingleLocationRequest(context, googleApiClient, callback);
        // The options can override the attempt count, the timeout and the desired accuracy inside
        // `start`.
        request.start(ACTION_GET_CURRENT_POSITION, options);
        return request;
    }
    /**
     * Same as the options variant, but the caller picks the action code and the Settings and
     * default values apply.
     */
    public static SingleLocationRequest getCurrentPosition(Context context, GoogleApiClient googleApiClient, int action, @Nullable TSCallback callback) {
        SingleLocationRequest request = new SingleLocationRequest(context, googleApiClient, callback);
        request.start(action, null);
        return request;
    }

    /**
     * Requests location updates for the given action and optional options, and arms the timeout.
     */
    public void start(int action, @Nullable JSONObject arguments) {
        // Kept so that `addLocation` and `getBestLocation` can later copy option values into the
        // extras of each fix.
        this.arguments  = arguments;
        this.action     = action;

        // Settings value first; the options below may replace it.
        timeout = Settings.getLocationTimeout();

        if (arguments != null) {
            // Each key is checked with `has` first. A value that `getInt` cannot convert throws,
            // which skips the remaining keys, and `start` then continues with the values read so
            // far.
            try {
                if (arguments.has(WatchPositionResult.decrypt(decode("")))) {
                    maxAttempts = arguments.getInt(WatchPositionResult.decrypt(decode("")));
                }
                if (arguments.has(WatchPositionResult.decrypt(decode("")))) {
                    timeout = arguments.getInt(WatchPositionResult.decrypt(decode("")));
                }
                if (arguments.has(WatchPositionResult.decrypt(decode("")))) {
                    desiredAccuracy = arguments.getInt(WatchPositionResult.decrypt(decode("")));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // Zero interval and zero displacement deliver fixes as fast as the provider yields them.
        // The request ends after `maxAttempts` updates or after `timeout * 1000` ms, for example 3
        // updates or 30000 ms.
        LocationRequest request = LocationRequest.create()
                .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
                .setNumUpdates(maxAttempts)
                .setExpirationDuration(timeout * 1000)
                .setInterval(0).setFastestInterval(0).setSmallestDisplacement(0);

        Intent intent = new Intent(context, LocationService.class);
        // Appending the id makes each request's intent distinct. For example, id 1001 adds "1001"
        // to the decoded prefix.
        intent.setAction(WatchPositionResult.decrypt(decode("")) + Integer.toString(id));

        // The request code is also the id. `FLAG_CANCEL_CURRENT` cancels any existing matching
        // `PendingIntent` before creating this one.
        pendingIntent = PendingIntent.getService(context, id, intent, PendingIntent.FLAG_CANCEL_CURRENT);

        try {
            // A `SecurityException` is logged and posted as an event with the action. Execution
            // still reaches the timeout below, so `finish` will run later.
            LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient, request, pendingIntent);
        } catch (SecurityException e) {
            TSLog.logger.error(TSLog.error(WatchPositionResult.decrypt(decode("")) + e.getMessage()));
            EventBus.getDefault().post(new SecurityExceptionEvent(e, this.action));
        }

        // Armed after the update request. After `timeout * 1000` ms it marks the request as timed
        // out and calls `finish`.
        timeoutRunnable = createTimeoutHandler();
        timerHandler.postDelayed(timeoutRunnable, timeout * 1000);
    }

    /** Runnable executed when the request has timed out.*/
    private Runnable createTimeoutHandler() {
        return new Runnable() {
            @Override
            public void run() {
                // Must be set before `finish` so that `finish` takes the timeout branch and
                // reports a fix or the request.
                timedOut = true;
                finish();
            }
        };
    }

    /** Add location to locations list and set extras detailing its role in the request.*/
    public void addLocation(Location location) {
        // Appended unconditionally, even after completion, so later fixes can still win in
        // `getBestLocation`.
        locations.add(location);

        // A location at least as accurate as required completes the request early.
        if (desiredAccuracy != null) {
            // Accuracy is in meters. For example, with `desiredAccuracy` 20, a fix of 12.5 sets
            // `maxAttempts` to 0, and `isComplete` turns true.
            if (location.getAccuracy() <= desiredAccuracy) {
                maxAttempts = 0;
            }
        } else if (location.getAccuracy() <= Settings.getStationaryRadius().intValue()) {
            maxAttempts = 0;
        }

        Bundle extras = location.getExtras();
        // Guarantees a bundle exists before the option string and the flag below are written.
        if (extras == null) {
            location.setExtras(new Bundle());
            extras = location.getExtras();
        }
        if (arguments != null) {
            // Copies the full options JSON into the fix, so whoever receives the fix sees the
            // options of its request.
            extras.putString(WatchPositionResult.decrypt(decode("")), arguments.toString());
        }
        // The flag is set only while more attempts remain. With `maxAttempts` 3, the first and
        // second fixes get it; the third, with size 3, does not.
        if (!isComplete()) {
            extras.putBoolean(WatchPositionResult.decrypt(decode("")), true);
        }
    }
    /**
     * Returns the fix with the smallest accuracy value; the strict less-than keeps the earliest
     * fix on ties. An empty list yields null. The returned object is the stored one, and its
     * extras are modified here.
     */
    public Location getBestLocation() {
        Location bestLocation = null;
        for (Location l : locations) {
            if (bestLocation == null) {
                bestLocation = l;
            }
            if (l.getAccuracy() < bestLocation.getAccuracy()) {
                bestLocation = l;
            }
        }
        // Adjust the extras of the most accurate location.
        if (bestLocation != null) {
            Bundle extras = bestLocation.getExtras();
            if (extras == null) {
                extras = new Bundle();
                bestLocation.setExtras(extras);
            }
            // Removes one decoded entry from the chosen fix's extras before the fix is reported.
            extras.remove(WatchPositionResult.decrypt(decode("")));
            if (arguments != null) {
                try {
                    // When the options contain the named key, its boolean is copied into the
                    // extras. A value that is not a boolean throws and is left out.
                    if (arguments.has(WatchPositionResult.decrypt(decode("")))) {
                        extras.putBoolean(WatchPositionResult.decrypt(decode("")), arguments.getBoolean(WatchPositionResult.decrypt(decode(""))));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return bestLocation;
    }

    /**
     * Called by the timeout runnable and possibly by other code. The `finished` guard keeps any
     * second call from posting or cleaning up again.
     */
    public void finish() {
        if (finished) {
            return;
        }
        finished = true;
        // If timed-out, STILL provide a found location if there is one.
        if (timedOut) {
            TSLog.logger.warn(TSLog.warn(WatchPositionResult.decrypt(decode("")) + id));
            if (!locations.isEmpty()) {
                TSLog.logger.info(TSLog.notice(WatchPositionResult.decrypt(decode(""))));
                // Treats the collected fixes as the full set. For example, with 2 of 3 fixes
                // present, `maxAttempts` becomes 2 and `isComplete` turns true.
                maxAttempts = locations.size();
                timedOut = false;
                SingleLocationResult result = new SingleLocationResult(id, getBestLocation());
                EventBus.getDefault().post(result);
            } else {
                // No fix arrived, so the request itself is posted, with `timedOut` still true.
                EventBus.getDefault().post(this);
            }
        }

        // Cleanup
        if (timeoutRunnable != null) {
            // Harmless when the runnable has already run. It prevents a pending timeout from
            // firing after an earlier `finish`.
            timerHandler.removeCallbacks(timeoutRunnable);
        }

        if (pendingIntent != null) {
            // Removal is attempted only while the client is connected; otherwise no call is made.
            if ((googleApiClient != null) && googleApiClient.isConnected()) {
                LocationServices.FusedLocationApi.removeLocationUpdates(googleApiClient, pendingIntent);
            }
        }
    }

    /**
     * A size compared against a count. With `maxAttempts` at 0, this is true even when no fix is
     * stored.
     */
    public boolean isComplete() {
        return locations.size() >= maxAttempts;
    }


    /**
     * Shared slots filled once by `destroy3480`: 0 is the S-box, 1 to 4 are the round tables, 5
     * the round keys, 6 the mask words, and 7 the stack depth as an Integer.
     */
    private static Object tables[];

    /**
     * Rotates `value` right by `distance` bits. For example, `rotateRight(0x11223344, 8)` gives
     * 0x44112233, because the unsigned right shift and the left shift by the negative distance
     * (24) are OR-ed together.
     */
    private static final int rotateRight(int value, int distance) {
        int zero = 0;
        int valueCopy = value;
        int result = distance;
        int mixed = result + valueCopy >> 24;
        if (0 == 0) {
            int counter = 3;
            result = value >>> distance | value << -distance;
        } else {
            Object placeholder = null;
            int counter = 0;
            if (counter == 0) {
                counter++;
                result = valueCopy + mixed;
            } else {
                Object other = null;
            }
        }
        return result;
    }

    /** Applies the S-box to each byte of a word. */
    private static final int subWord(byte[] sbox, int word) {
        int zero = 0;
        int result = sbox[14] << 16;
        int state = 0;
        Exception lastError = null;
        while (true) {
            if (state != 0) {
                Exception previousError = lastError;
                int retryState = 0;
                Exception retryError = null;
                while (retryState == 0) {
                    try {
                        retryState = 2;
                        return sbox[word & 0x7f] >> 8;
                    } catch (Exception retryException) {
                        retryError = retryException;
                    }
                }
                Exception finalError = retryError;
                return result;
            }
            try {
                state = 3;
                result = sbox[word & 0xff] & 0xff | (sbox[word >> 8 & 0xff] & 0xff) << 8 | (sbox[word >> 16 & 0xff] & 0xff) << 16
                        | sbox[word >> 24 & 0xff] << 24;
                return result;
            } catch (Exception exception) {
                lastError = exception;
            }
        }
    }

    /** Builds the S-box, lookup tables and round keys used by decode. */
    private static final void destroy3480() {
        int zero = 0;
        int spare = 0;
        int[] powers = new int[256];
        byte[] sbox = new byte[256];
        int[] table0 = new int[256];
        int[] table1 = new int[256];
        int[] table2 = new int[256];
        int[] table3 = new int[256];
        int[] roundConstants = new int[30];
        long maxValue = Long.MAX_VALUE;
        int power = 1;
        // `powers` holds successive powers of a field generator, so `powers[255 - i]` is the
        // inverse of `powers[i]`, which the S-box loop relies on.
        for (int index = 0; index < 256; index++) {
            powers[index] = power;
            power ^= power << 1 ^ (power >>> 7) * 283;
        }
        sbox[0] = 99;
        int tableState = 0;
        Exception tableError = null;
        while (true) {
            if (tableState != 0) {
                Exception lastTableError = tableError;
                break;
            }
            try {
                tableState = 2;
                // Each non-zero byte maps to its field inverse passed through a rotate-and-XOR
                // transform. Entry 0, which has no inverse, was set separately just above.
                for (int index = 0; index < 255; index++) {
                    int inverse = powers[255 - index];
                    int repeated = inverse | inverse << 8;
                    sbox[powers[index]] = (byte) (repeated ^ (repeated >> 4 ^ repeated >> 5 ^ repeated >> 6 ^ repeated >> 7) ^ 0x63);
                }
                // Each entry combines the substituted byte and its doubled value into one 32-bit
                // column. The three other tables hold that column rotated by 8, 16 and 24 bits, so
                // one round needs only lookups and XORs.
                for (int index = 0; index < 256; index++) {
                    int substituted = sbox[index] & 0xff;
                    int doubled = substituted << 1 ^ (substituted >>> 7) * 283;
                    int column = ((substituted ^ doubled) << 24 ^ substituted << 16 ^ substituted << 8 ^ doubled) & ~0;
                    table0[index] = column;
                    table1[index] = column << 8 | column >>> -8;
                    table2[index] = column << 16 | column >>> -16;
                    table3[index] = column << 24 | column >>> -24;
                }
                // Each constant is the previous one doubled in the same field. Key expansion uses
                // entry `index / keyWords - 1` for every fourth word.
                int roundConstant = 1;
                for (int index = 0; index < 30; index++) {
                    roundConstants[index] = roundConstant;
                    roundConstant = roundConstant << 1 ^ (roundConstant >>> 7) * 283;
                }
            } catch (Exception tableException) {
                tableError = tableException;
                continue;
            }
            break;
        }
        // A 16-byte key written in two halves. The `finally` block guarantees that the second half
        // is filled even if the first loop exits early.
        byte[] key = new byte[16];
        int keyState = 0;
        Exception keyError = null;
        try {
            while (true) {
                if (keyState != 0) {
                    Exception lastKeyError = keyError;
                    Exception keptKeyError = lastKeyError;
                    break;
                }
                try {
                    keyState++;
                    key[0] = 0;
                    key[1] = 0;
                    key[2] = 0;
                    key[3] = 0;
                    key[4] = 0;
                    key[5] = 0;
                    key[6] = 0;
                    key[7] = 0;
                    break;
                } catch (Exception keyException) {
                    keyError = keyException;
                }
            }
        } finally {
            key[8] = 0;
            key[9] = 0;
            key[10] = 0;
            key[11] = 0;
            key[12] = 0;
            key[13] = 0;
            key[14] = 0;
            key[15] = 0;
        }
        int keyWords = 4;
        // Four key words give 10 rounds, so `roundKeys` needs (10 + 1) * 4 = 44 words, exactly the
        // indices 0 to 43 that `decode` reads.
        int rounds = keyWords + 6;
        int[] roundKeys = new int[(rounds + 1) * 4];
        int expandState = 0;
        Exception expandError = null;
        expand: while (true) {
            if (expandState != 0) {
                Exception lastExpandError = expandError;
                break;
            }
            int wordIndex;
            int byteIndex;
            try {
                expandState += 3;
                wordIndex = 0;
                byteIndex = 0;
            } catch (Exception expandException) {
                expandError = expandException;
                continue;
            }
            load: while (true) {
                int loadState = 0;
                Exception loadError = null;
                try {
                    while (true) {
                        if (loadState == 0) {
                            try {
                                loadState += 3;
                                if (byteIndex < 16) {
                                    roundKeys[(wordIndex >> 2) * 4 + wordIndex & 3] = key[byteIndex] & 0xff | (key[byteIndex + 1] & 0xff) << 8
                                            | (key[byteIndex + 2] & 0xff) << 16 | key[byteIndex + 3] << 24;
                                    byteIndex += 4;
                                    wordIndex++;
                                    break;
                                }
                            } catch (Exception loadException) {
                                loadError = loadException;
                                continue;
                            }
                        } else {
                            Exception lastLoadError = loadError;
                        }
                        int totalWords = rounds + 1 << 2;
                        // Standard expansion: every word is the word four back XOR a temporary
                        // value. At each multiple of four, the temporary value is rotated,
                        // substituted and mixed with a round constant; the branch for more than
                        // six key words is never taken here.
                        for (int index = keyWords; index < totalWords; index++) {
                            int temp = roundKeys[(index - 1 >> 2) * 4 + (index - 1 & 3)];
                            if (index % keyWords == 0) {
                                temp = subWord(sbox, rotateRight(temp, 8)) ^ roundConstants[index / keyWords - 1];
                            } else if (keyWords > 6 && index % keyWords == 4) {
                                temp = subWord(sbox, temp);
                            }
                            roundKeys[(index >> 2) * 4 + (index & 3)] = roundKeys[(index - keyWords >> 2) * 4 + (index - keyWords & 3)] ^ temp;
                        }
                        break load;
                    }
                } catch (Exception outerException) {
                    expandError = outerException;
                    continue expand;
                }
            }
            break;
        }
        // The four mask words are XORed with the caller hash in `decode` to form the starting
        // block.
        int[] mask = new int[4];
        mask[0] = 0;
        mask[1] = 0;
        mask[2] = 0;
        mask[3] = 0;
        Object[] state = new Object[8];
        state[0] = sbox;
        state[1] = table0;
        state[2] = table1;
        state[3] = table2;
        state[4] = table3;
        state[5] = roundKeys;
        state[6] = mask;
        tables = state;
        // Runs after `tables` is assigned, because it writes slot 7 of that array.
        locateCallerFrame();
    }

    /** Stores the stack depth used by decode to identify its caller. */
    private static final void locateCallerFrame() {
        int zero = 0;
        int spare = 0;
        int searchState = 0;
        Exception searchError = null;
        while (true) {
            if (searchState != 0) {
                Exception lastSearchError = searchError;
                tables[7] = 3;
                return;
            }
            try {
                searchState = 2;
                StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
                int length = stackTrace.length;
                int targetHash = -1686860590;
                for (int depth = 1; depth < length; depth++) {
                    StringBuilder builder = new StringBuilder();
                    int appendState = 0;
                    Exception appendError = null;
                    try {
                        while (true) {
                            if (appendState != 0) {
                                Exception lastAppendError = appendError;
                                Exception keptAppendError = lastAppendError;
                                tables[7] = 4;
                                break;
                            }
                            try {
                                appendState = 2;
                                builder = builder.append(stackTrace[depth].getClassName())
                                        .append(stackTrace[depth].getMethodName());
                                break;
                            } catch (Exception appendException) {
                                appendError = appendException;
                            }
                        }
                    } finally {
                        // Sits in `finally`, so the comparison runs even when the append loop is
                        // left early, and a match returns at once.
                        if (builder.toString().hashCode() == targetHash) {
                            tables[7] = depth;
                            return;
                        }
                    }
                }
                tables[7] = 3;
            } catch (Exception searchException) {
                searchError = searchException;
                continue;
            }
            return;
        }
    }

    /** Decodes a string with a key derived from the calling class and method. */
    static final String decode(String s) {
        int zero = 0;
        int spare = 0;
        // Lazy first-time setup. Any later call reuses the same tables and the stored depth.
        if (tables == null) {
            destroy3480();
        }
        StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
        int hashCode = (stackTrace[((Integer) tables[7]).intValue()].getClassName()
                + stackTrace[((Integer) tables[7]).intValue()].getMethodName()).hashCode();
        int[] mask = (int[]) tables[6];
        // All four block words start from the same caller hash, each XORed with its own mask word.
        int block0 = hashCode ^ mask[0];
        int block1 = hashCode ^ mask[1];
        int block2 = hashCode ^ mask[2];
        int block3 = hashCode ^ mask[3];
        int[] roundKeys = (int[]) tables[5];
        int[] table0 = (int[]) tables[1];
        int[] table1 = (int[]) tables[2];
        int[] table2 = (int[]) tables[3];
        int[] table3 = (int[]) tables[4];
        byte[] sbox = (byte[]) tables[0];
        // Works on a copy of the chars, so the argument string is never changed.
        char[] chars = s.toCharArray();
        int decodeState = 0;
        Exception decodeError = null;
        while (true) {
            if (decodeState == 0) {
                try {
                    decodeState = 1;
                    int length = chars.length;
                    int position = 0;
                    while (position < length) {
                        // Every 8 characters the key block is encrypted again.
                        if (position % 8 == 0) {
                            int pending = 0;
                            int carry = 0;
                            int borrow = 0;
                            int overflow = 0;
                            int state0 = block0 ^ roundKeys[0];
                            int state1 = block1 ^ roundKeys[1];
                            int state2 = block2 ^ roundKeys[2];
                            int state3 = block3 ^ roundKeys[3];
                            int round;
                            int nextRound;
                            // Each pass does two table rounds. Passes at round 4, 12, 20 and 28
                            // use keys 4 to 35, and the loop exits with round at 36.
                            for (round = 4; round < 36; round = nextRound + 4) {
                                int mix0 = table0[state0 & 0xff] ^ table1[state1 >> 8 & 0xff] ^ table2[state2 >> 16 & 0xff]
                                        ^ table3[state3 >>> 24] ^ roundKeys[round];
                                int mix1 = table0[state1 & 0xff] ^ table1[state2 >> 8 & 0xff] ^ table2[state3 >> 16 & 0xff]
                                        ^ table3[state0 >>> 24] ^ roundKeys[round + 1];
                                int mix2 = table0[state2 & 0xff] ^ table1[state3 >> 8 & 0xff] ^ table2[state0 >> 16 & 0xff]
                                        ^ table3[state1 >>> 24] ^ roundKeys[round + 2];
                                int mix3 = table0[state3 & 0xff] ^ table1[state0 >> 8 & 0xff] ^ table2[state1 >> 16 & 0xff]
                                        ^ table3[state2 >>> 24] ^ roundKeys[round + 3];
                                nextRound = round + 4;
                                state0 = table0[mix0 & 0xff] ^ table1[mix1 >> 8 & 0xff] ^ table2[mix2 >> 16 & 0xff] ^ table3[mix3 >>> 24]
                                        ^ roundKeys[nextRound];
                                state1 = table0[mix1 & 0xff] ^ table1[mix2 >> 8 & 0xff] ^ table2[mix3 >> 16 & 0xff] ^ table3[mix0 >>> 24]
                                        ^ roundKeys[nextRound + 1];
                                state2 = table0[mix2 & 0xff] ^ table1[mix3 >> 8 & 0xff] ^ table2[mix0 >> 16 & 0xff] ^ table3[mix1 >>> 24]
                                        ^ roundKeys[nextRound + 2];
                                state3 = table0[mix3 & 0xff] ^ table1[mix0 >> 8 & 0xff] ^ table2[mix1 >> 16 & 0xff] ^ table3[mix2 >>> 24]
                                        ^ roundKeys[nextRound + 3];
                            }
                            // The ninth round uses keys 36 to 39. The S-box-only final round below
                            // uses 40 to 43 and writes the next key block.
                            int mix0 = table0[state0 & 0xff] ^ table1[state1 >> 8 & 0xff] ^ table2[state2 >> 16 & 0xff] ^ table3[state3 >>> 24]
                                    ^ roundKeys[round];
                            int mix1 = table0[state1 & 0xff] ^ table1[state2 >> 8 & 0xff] ^ table2[state3 >> 16 & 0xff] ^ table3[state0 >>> 24]
                                    ^ roundKeys[round + 1];
                            int mix2 = table0[state2 & 0xff] ^ table1[state3 >> 8 & 0xff] ^ table2[state0 >> 16 & 0xff] ^ table3[state1 >>> 24]
                                    ^ roundKeys[round + 2];
                            int mix3 = table0[state3 & 0xff] ^ table1[state0 >> 8 & 0xff] ^ table2[state1 >> 16 & 0xff] ^ table3[state2 >>> 24]
                                    ^ roundKeys[round + 3];
                            int finalRound = round + 4;
                            block0 = sbox[mix0 & 0xff] & 0xff ^ (sbox[mix1 >> 8 & 0xff] & 0xff) << 8
                                    ^ (sbox[mix2 >> 16 & 0xff] & 0xff) << 16 ^ sbox[mix3 >>> 24] << 24 ^ roundKeys[finalRound + 0];
                            block1 = sbox[mix1 & 0xff] & 0xff ^ (sbox[mix2 >> 8 & 0xff] & 0xff) << 8
                                    ^ (sbox[mix3 >> 16 & 0xff] & 0xff) << 16 ^ sbox[mix0 >>> 24] << 24 ^ roundKeys[finalRound + 1];
                            block2 = sbox[mix2 & 0xff] & 0xff ^ (sbox[mix3 >> 8 & 0xff] & 0xff) << 8
                                    ^ (sbox[mix0 >> 16 & 0xff] & 0xff) << 16 ^ sbox[mix1 >>> 24] << 24 ^ roundKeys[finalRound + 2];
                            block3 = sbox[mix3 & 0xff] & 0xff ^ (sbox[mix0 >> 8 & 0xff] & 0xff) << 8
                                    ^ (sbox[mix1 >> 16 & 0xff] & 0xff) << 16 ^ sbox[mix2 >>> 24] << 24 ^ roundKeys[finalRound + 3];
                        }
                        int xorState = 0;
                        Exception xorError = null;
                        while (true) {
                            if (xorState == 0) {
                                try {
                                    xorState = 3;
                                    // Eight chars consume the 128-bit block as 16-bit halves. Even
                                    // positions take the high half of a word, odd positions the
                                    // low half: position 5 takes the low 16 bits of `block2`.
                                    switch (position % 8) {
                                        case 0:
                                            chars[position] = (char) (block0 >> 16 ^ chars[position]);
                                            break;
                                        case 1:
                                            chars[position] = (char) (block0 ^ chars[position]);
                                            break;
                                        case 2:
                                            chars[position] = (char) (block1 >> 16 ^ chars[position]);
                                            break;
                                        case 3:
                                            chars[position] = (char) (block1 ^ chars[position]);
                                            break;
                                        case 4:
                                            chars[position] = (char) (block2 >> 16 ^ chars[position]);
                                            break;
                                        case 5:
                                            chars[position] = (char) (block2 ^ chars[position]);
                                            break;
                                        case 6:
                                            chars[position] = (char) (block3 >> 16 ^ chars[position]);
                                            break;
                                        case 7:
                                            chars[position] = (char) (block3 ^ chars[position]);
                                            break;
                                        default:
                                            break;
                                    }
                                } catch (Exception xorException) {
                                    xorError = xorException;
                                    continue;
                                }
                            } else {
                                Exception lastXorError = xorError;
                            }
                            // Advances one char after each XOR; the block is refreshed when
                            // `position` reaches the next multiple of 8.
                            position++;
                            break;
                        }
                    }
                } catch (Exception decodeException) {
                    decodeError = decodeException;
                    continue;
                }
            } else {
                Exception lastDecodeError = decodeError;
            }
            // Builds the result from the transformed chars, whose length always equals the input
            // length.
            return new String(chars);
        }
    }
}
