/*
 * Stand-in for the AppsFlyer SDK (it does not load on the JVM here). init keeps the conversion
 * listener and start records the start; conversion data never arrives by itself, since its server
 * can't be had: whoever plays the server's part calls the kept listener.
 */
package com.appsflyer;

import android.content.Context;
import android.util.Log;

public class AppsFlyerLib {
    private static final AppsFlyerLib instance = new AppsFlyerLib();
    private AppsFlyerConversionListener conversionListener;
    private boolean started;

    public static AppsFlyerLib getInstance() {
        return instance;
    }

    public AppsFlyerLib init(String devKey, AppsFlyerConversionListener listener, Context context) {
        conversionListener = listener;
        Log.i("AppsFlyer", "init " + devKey);
        return this;
    }

    public void start(Context context) {
        started = true;
        Log.i("AppsFlyer", "start");
    }

    public AppsFlyerConversionListener getConversionListener() {
        return conversionListener;
    }

    public boolean isStarted() {
        return started;
    }
}
