/*
 * Forwards design events to GameAnalytics after initialize has configured the SDK with a key and
 * secret from the project configuration. initialized gates every tracking method. Calls made
 * before a successful initialize, or after one that found an empty key or secret, are dropped.
 */
package app.bpi.analytics;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Log;

import com.pelrara.bpi.model.ConfigurationModel;
import com.gameanalytics.sdk.GameAnalytics;

import java.util.Map;

public class GameAnalyticsTracker {
    public static final String TAG = "BPIGAEvent";

    public static GameAnalyticsTracker instance;

    public boolean initialized = false;

    public static GameAnalyticsTracker getInstance() {
        if (instance == null) {
            synchronized (GameAnalyticsTracker.class) {
                if (instance == null) {
                    instance = new GameAnalyticsTracker();
                }
            }
        }
        return instance;
    }

    public void initialize(ConfigurationModel.ProjectBean bean, Activity context) {
        String key = bean.getGaKey();
        String secret = bean.getGaSecret();
        // Returning here leaves initialized false, so later tracking calls do nothing.
        if(TextUtils.isEmpty(key) || TextUtils.isEmpty(secret)){
            return;
        }
        GameAnalytics.setEnabledVerboseLog(true);
        GameAnalytics.setEnabledInfoLog(true);
        GameAnalytics.configureAutoDetectAppVersion(true);
        GameAnalytics.initialize(context, key, secret);
        initialized = true;
    }

    public void trackDesignEvent(String event) {
        if (!initialized) {
            return;
        }
        GameAnalytics.addDesignEvent(event);
        Log.d(TAG, event);
    }

    public void trackDesignEvent(String event, String param) {
        if (!initialized) {
            return;
        }
        if (TextUtils.isEmpty(event)) {
            return;
        }
        if (TextUtils.isEmpty(param)) {
            return;
        }
        // Event and param are joined with a colon, so level_end and 3 give level_end:3; an empty
        // part drops the call.
        String realEvent = event + ":" + param;
        GameAnalytics.addDesignEvent(realEvent);
        Log.d(TAG, event + "::" + param);
    }

    public void trackEventWithParams(String event, Map<String, Object> map) {
        if (!initialized) {
            return;
        }
        if (TextUtils.isEmpty(event)) {
            return;
        }
        if (map == null || map.isEmpty()) {
            GameAnalytics.addDesignEvent(event);
            return;
        }
        // Keys are removed from the caller's map itself, after the emptiness check. A map left
        // empty by this still reaches addDesignEvent, with a string of only the event name.
        if(event.startsWith("purchase")){
            map.remove("purchase_type");
            if("purchase_fail".equals(event)){
                map.remove("purchase_scene");
            }
        }
        // Each entry appends :key_value in the map's iteration order, so purchase_fail with
        // {sku=a, purchase_scene=s} gives purchase_fail:sku_a.
        StringBuilder builder = new StringBuilder(event);
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            builder.append(":")
                    .append(entry.getKey())
                    .append("_")
                    .append(entry.getValue());
        }
        String str = builder.toString();
        Log.d(TAG, str);
        GameAnalytics.addDesignEvent(str, map);
    }
}
