/*
 * Stand-in for the AppLovin MAX ad service (an ad service is not rebuilt here). initializeSdk
 * reports back on the main looper; ads load only once that has happened.
 */
package com.applovin.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class AppLovinSdk {
    public static final String TAG = "AppLovinSdk";
    /** Set when initializeSdk has reported back; ads fail to load before that. */
    public static boolean initialized = false;
    private static AppLovinSdk instance;

    public interface SdkInitializationListener {
        void onSdkInitialized(AppLovinSdkConfiguration configuration);
    }

    public static synchronized AppLovinSdk getInstance(Context context) {
        if (instance == null) {
            instance = new AppLovinSdk();
        }
        return instance;
    }

    public static void initializeSdk(Context context, SdkInitializationListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> {
            initialized = true;
            Log.i(TAG, "initialized");
            listener.onSdkInitialized(new AppLovinSdkConfiguration());
        });
    }

    public void setMediationProvider(String provider) {
        Log.i(TAG, "mediation provider " + provider);
    }

    public boolean isInitialized() {
        return initialized;
    }

    public void showMediationDebugger() {
        Log.i(TAG, "mediation debugger shown");
    }
}
