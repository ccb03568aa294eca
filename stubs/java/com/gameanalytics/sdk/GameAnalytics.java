/* Stand-in for GameAnalytics (not served): after initialize, design and business events are logged under the tag "GameAnalytics". */
package com.gameanalytics.sdk;

import android.app.Activity;
import android.util.Log;

import java.util.Map;

public class GameAnalytics {
    public static final String TAG = "GameAnalytics";
    private static boolean initialized = false;

    /**
     * These setters are ignored here; GameAnalytics applies them.
     */
    public static void setEnabledVerboseLog(boolean enabled) {
    }

    public static void setEnabledInfoLog(boolean enabled) {
    }

    public static void configureAutoDetectAppVersion(boolean enabled) {
    }

    /**
     * The secret key is ignored here, and events below are only logged, not sent.
     */
    public static void initialize(Activity activity, String gameKey, String secretKey) {
        initialized = true;
        Log.i(TAG, "initialize " + gameKey);
    }

    public static void addDesignEvent(String eventId) {
        addDesignEvent(eventId, null);
    }

    public static void addDesignEvent(String eventId, Map<String, Object> fields) {
        if (initialized) {
            Log.i(TAG, "design " + eventId + (fields == null ? "" : " " + fields));
        }
    }

    public static void addBusinessEvent(String currency, int amount, String itemType, String itemId, String cartType) {
        if (initialized) {
            Log.i(TAG, "business " + currency + " " + amount + " " + itemType + " " + itemId + " " + cartType);
        }
    }
}
