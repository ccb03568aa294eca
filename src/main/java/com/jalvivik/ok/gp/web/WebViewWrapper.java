package com.jalvivik.ok.gp.web;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.jalvivik.ok.gp.model.Placement;
import com.jalvivik.ok.gp.utils.SdkManager;

/**
 * Owns a placement's web view and relays its page events to the listeners. The page reaches the
 * host through the "OkSpin" JavaScript object: OkSpin.close() and OkSpin.requestPermission(p).
 */
public class WebViewWrapper {
    private final OkWebView webView;
    private final String placementId;
    private WebViewListener viewListener;
    private WebEventListener eventListener;
    private boolean loaded;
    private boolean pageReady;
    private boolean newWebView;
    private boolean shown;

    @SuppressLint("SetJavaScriptEnabled")
    public WebViewWrapper(Context context, String placementId) {
        this.placementId = placementId;
        webView = new OkWebView(context);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.addJavascriptInterface(new Bridge(), "OkSpin");
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                pageReady = false;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                loaded = true;
                pageReady = true;
                if (viewListener != null) {
                    viewListener.onPageLoaded();
                }
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                if (request.isForMainFrame() && viewListener != null) {
                    viewListener.onReceivedError(error.getErrorCode() + " " + error.getDescription());
                }
            }

            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse response) {
                if (request.isForMainFrame() && viewListener != null) {
                    viewListener.onLoadFailed("HTTP " + response.getStatusCode());
                }
            }
        });
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> callback, FileChooserParams params) {
                if (eventListener == null) {
                    return false;
                }
                webView.setFilePathCallback(callback);
                eventListener.getHostActivity().startActivityForResult(params.createIntent(), 2);
                return true;
            }
        });
    }

    /**
     * The object the page calls. Calls arrive on a background thread and are posted to the main
     * thread.
     */
    public class Bridge {
        @JavascriptInterface
        public void close() {
            SdkManager.Singleton.post(() -> {
                if (eventListener != null) {
                    eventListener.onWebClose();
                }
            });
        }

        @JavascriptInterface
        public void requestPermission(String permission) {
            SdkManager.Singleton.post(() -> {
                if (eventListener != null) {
                    eventListener.requestPermission(permission);
                }
            });
        }
    }

    public OkWebView getWebView() {
        return webView;
    }

    String getPlacementId() {
        return placementId;
    }

    public void setNewWebView(boolean newWebView) {
        this.newWebView = newWebView;
    }

    /**
     * Loading is always started by loadUrl or loadPlacement, so nothing here depends on this.
     */
    public void setLoadImmediately(boolean loadImmediately) {
    }

    public void setViewListener(WebViewListener viewListener) {
        this.viewListener = viewListener;
    }

    public void setEventListener(WebEventListener eventListener) {
        this.eventListener = eventListener;
    }

    public boolean isLoaded() {
        return loaded;
    }

    public boolean isPageReady() {
        return pageReady;
    }

    public boolean shouldShowCloseButton() {
        return pageReady;
    }

    /**
     * True when a loaded page has already been shown once.
     */
    public boolean hasContent() {
        return loaded && shown;
    }

    public void loadUrl(String url) {
        webView.loadUrl(url);
    }

    /**
     * Loads the placement's URL, or reports a load failure when the placement has none.
     */
    public void loadPlacement(String id) {
        Placement placement = SdkManager.Singleton.sdk.getPlacementMap().get(id);
        if (placement == null || TextUtils.isEmpty(placement.getUrl())) {
            if (viewListener != null) {
                viewListener.onLoadFailed("No url for placement " + id);
            }
            return;
        }
        loadUrl(placement.getUrl());
    }

    public void setShown(boolean shown) {
        this.shown = shown;
    }

    /**
     * Pauses or resumes the web view with its activity.
     */
    public void setActive(boolean active) {
        if (active) {
            webView.onResume();
        } else {
            webView.onPause();
        }
    }

    /**
     * The page learns of the foreground through the wv.resume and wv.pause events; nothing here depends on this.
     */
    public void setInForeground(boolean inForeground) {
    }

    /**
     * Dispatches a window event with the given name to the page, through the event listener when
     * there is one.
     */
    public void sendEvent(String event) {
        String script = "window.dispatchEvent(new Event('" + event + "'))";
        if (eventListener != null) {
            eventListener.runScript(script);
        } else {
            evaluate(script);
        }
    }

    public void evaluate(String script) {
        webView.evaluateJavascript(script, null);
    }

    /**
     * Makes the factory replace this wrapper with a fresh one. A newWv wrapper is not the
     * factory's, so nothing changes for it.
     */
    public void release() {
        if (!newWebView) {
            WebViewFactory.getInstance().release(this);
        }
    }

    /**
     * Ends the web view; the factory no longer hands this wrapper out.
     */
    public void destroy() {
        release();
        webView.destroy();
    }

    public void clearCache() {
        webView.clearCache(true);
    }
}
