/*
 * Stand-in for SensorsData analytics (no served release has the API the project calls). Keeps the
 * options, the super properties and event timers of one start of the app, and a distinct id made once
 * per install; each tracked event is logged under the tag "SensorsData" with its properties as JSON.
 */
package com.sensorsdata.analytics.android.sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

public class SensorsDataAPI {
    public static final String TAG = "SensorsData";
    private static final SensorsDataAPI instance = new SensorsDataAPI();

    private String distinctId;
    private JSONObject superProperties = new JSONObject();
    private Map<String, Long> timers = new HashMap<>();

    public static SensorsDataAPI sharedInstance() {
        return instance;
    }

    public static void startWithConfigOptions(Context context, SAConfigOptions options) {
        SharedPreferences prefs = context.getSharedPreferences("sensorsdata", Context.MODE_PRIVATE);
        String id = prefs.getString("distinct_id", null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString("distinct_id", id).apply();
        }
        instance.distinctId = id;
        // Super properties and timers start empty on each start; SensorsData keeps registered
        // super properties across launches.
        instance.superProperties = new JSONObject();
        instance.timers = new HashMap<>();
        Log.i(TAG, "started: " + options);
    }

    /**
     * Only logs the flag; SensorsData turns its own logging on or off.
     */
    public void enableLog(boolean enable) {
        Log.i(TAG, "enableLog " + enable);
    }

    public String getDistinctId() {
        return distinctId;
    }

    public synchronized void registerSuperProperties(JSONObject properties) {
        merge(superProperties, properties);
    }

    public void track(String event) {
        track(event, null);
    }

    /**
     * Each event is only logged, never queued or uploaded as SensorsData does.
     */
    public synchronized void track(String event, JSONObject properties) {
        JSONObject all = new JSONObject();
        merge(all, superProperties);
        merge(all, properties);
        Log.i(TAG, "track " + event + " " + all);
    }

    /**
     * Tracks on every call; SensorsData records an installation event only once per install.
     */
    public void trackInstallation(String event, JSONObject properties) {
        track(event, properties);
    }

    public void trackAppInstall() {
        track("$AppInstall");
    }

    public synchronized void trackTimerStart(String event) {
        timers.put(event, SystemClock.elapsedRealtime());
    }

    public void trackTimerEnd(String event) {
        Long start;
        synchronized (this) {
            start = timers.remove(event);
        }
        JSONObject properties = new JSONObject();
        if (start != null) {
            try {
                properties.put("event_duration", (SystemClock.elapsedRealtime() - start) / 1000d);
            } catch (JSONException ignored) {
            }
        }
        track(event, properties);
    }

    private static void merge(JSONObject into, JSONObject from) {
        if (from == null) {
            return;
        }
        for (Iterator<String> keys = from.keys(); keys.hasNext(); ) {
            String key = keys.next();
            try {
                into.put(key, from.get(key));
            } catch (JSONException ignored) {
            }
        }
    }
}
