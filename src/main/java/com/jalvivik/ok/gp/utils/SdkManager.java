/*
 * Parses the okSpin placements JSON into a map keyed by placement ID and keeps the result in the
 * static Singleton.sdk. It then hands the IDs to WebViewFactory so that each placement gets a page
 * that is already loading. init sets the static field before it calls the factory, and that order
 * is needed: each new wrapper looks up its placement URL through Singleton.sdk.
 */
package com.jalvivik.ok.gp.utils;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.jalvivik.ok.gp.model.Placement;
import com.jalvivik.ok.gp.web.WebViewFactory;
import com.pelrara.bpi.model.ConfigurationModel;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import app.bpi.MainHandler;

/**
 * Holds the okSpin placements and preloads one web view per placement. Call init on the main
 * thread, since it creates web views.
 */
public class SdkManager {
    private final ConfigurationModel.OKSpin okSpin;
    /**
     * Insertion order follows the JSON list, so the factory creates wrappers in the order the
     * placements were listed.
     */
    private final Map<String, Placement> placementMap = new LinkedHashMap<>();

    public static class Singleton {
        public static SdkManager sdk;

        /**
         * True when okSpin.state is "debug" (any case).
         */
        public static boolean isDebug() {
            // Returns false before init, while sdk is still null.
            return sdk != null && "debug".equalsIgnoreCase(sdk.okSpin.getState());
        }

        public static void post(Runnable runnable) {
            // Runs the task later on the main handler; the page bridge uses this because its calls
            // arrive off the main thread.
            MainHandler.getHandler().post(runnable);
        }
    }

    private SdkManager(ConfigurationModel.OKSpin okSpin) {
        this.okSpin = okSpin;
        // Gson returns null for null or empty input, and the null check covers that. A repeated id
        // keeps its first map position but takes the later entry's values.
        List<Placement> placements = new Gson().fromJson(okSpin.getPlacements(),
                new TypeToken<List<Placement>>() {
                }.getType());
        if (placements != null) {
            for (Placement placement : placements) {
                placementMap.put(placement.getId(), placement);
            }
        }
    }

    public static void init(Context context, ConfigurationModel.OKSpin okSpin) {
        Singleton.sdk = new SdkManager(okSpin);
        WebViewFactory.getInstance().init(context, Singleton.sdk.placementMap.keySet());
    }

    public Map<String, Placement> getPlacementMap() {
        return placementMap;
    }
}
