/* Stand-in for the Facebook SDK (it starts only with a Facebook app id, which the project does not have): keeps the flags, never initialized. */
package com.facebook;

import android.util.Log;

public class FacebookSdk {
    public static void setAutoLogAppEventsEnabled(boolean enabled) {
        Log.i("FacebookSdk", "autoLogAppEvents " + enabled);
    }

    public static void setAdvertiserIDCollectionEnabled(boolean enabled) {
        Log.i("FacebookSdk", "advertiserIDCollection " + enabled);
    }

    public static boolean isInitialized() {
        return false;
    }

    public static String getApplicationId() {
        return null;
    }

    public static String getClientToken() {
        throw new IllegalStateException("The SDK has not been initialized, no app id");
    }
}
