package com.jalvivik.ok.gp.web;

/**
 * Hears how the main page of a web view loads.
 */
public interface WebViewListener {
    void onReceivedError(String msg);

    void onPageLoaded();

    void onLoadFailed(String msg);
}
