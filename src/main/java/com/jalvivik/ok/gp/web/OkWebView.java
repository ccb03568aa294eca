package com.jalvivik.ok.gp.web;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.ValueCallback;
import android.webkit.WebView;

/**
 * A web view that completes the page's file chooser with the host activity's result.
 */
public class OkWebView extends WebView {
    private ValueCallback<Uri[]> filePathCallback;

    public OkWebView(Context context) {
        super(context);
    }

    /**
     * A chooser still pending is cancelled, since the page waits for every callback.
     */
    void setFilePathCallback(ValueCallback<Uri[]> callback) {
        if (filePathCallback != null) {
            filePathCallback.onReceiveValue(null);
        }
        filePathCallback = callback;
    }

    /**
     * Hands the picked file to the page, or null when nothing was picked. The result is read here
     * rather than by FileChooserParams.parseResult, which needs the WebView provider.
     */
    public void onActivityResult(int resultCode, Intent data) {
        if (filePathCallback == null) {
            return;
        }
        Uri uri = data != null ? data.getData() : null;
        filePathCallback.onReceiveValue(resultCode == Activity.RESULT_OK && uri != null ? new Uri[]{uri} : null);
        filePathCallback = null;
    }
}
