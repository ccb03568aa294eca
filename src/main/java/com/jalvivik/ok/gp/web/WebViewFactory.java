package com.jalvivik.ok.gp.web;

import android.content.Context;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * Keeps one loaded wrapper per placement. A released wrapper is replaced by a fresh one.
 */
public class WebViewFactory {
    private static final WebViewFactory INSTANCE = new WebViewFactory();
    private final Map<String, WebViewWrapper> wrappers = new HashMap<>();
    private Context context;

    public static WebViewFactory getInstance() {
        return INSTANCE;
    }

    /**
     * Creates and loads a wrapper for each placement ID.
     */
    public void init(Context context, Collection<String> placementIds) {
        this.context = context.getApplicationContext();
        wrappers.clear();
        for (String id : placementIds) {
            wrappers.put(id, newWrapper(id));
        }
    }

    /**
     * Returns the placement's wrapper, or null for an unknown placement.
     */
    public WebViewWrapper createWebView(String placementId) {
        return wrappers.get(placementId);
    }

    void release(WebViewWrapper wrapper) {
        String id = wrapper.getPlacementId();
        if (wrappers.get(id) == wrapper) {
            wrappers.put(id, newWrapper(id));
        }
    }

    private WebViewWrapper newWrapper(String placementId) {
        WebViewWrapper wrapper = new WebViewWrapper(context, placementId);
        wrapper.loadPlacement(placementId);
        return wrapper;
    }
}
