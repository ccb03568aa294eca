/*
 * Shows a placement's web content full screen in a web view held by a WebViewWrapper, adds a close
 * button after a delay and reports whether the show worked. onCreate only reads the intent extras,
 * plus the placement's type and back policy. onStart gets the wrapper once: a fresh one when the
 * "newWv" extra is set, otherwise one from WebViewFactory. It then loads either the given URL or
 * the placement, attaches the web view and reports the show. Lifecycle callbacks pass pause,
 * resume and back to the page as events, and the wrapper calls back through the listener methods
 * for load results, errors, permissions, scripts and closing.
 */
package com.jalvivik.ok.gp.activity;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.core.app.ActivityCompat;

import com.safedk.android.utils.Logger;
import com.jalvivik.ok.gp.R;
import com.jalvivik.ok.gp.code.ActivityInitializer;
import com.jalvivik.ok.gp.code.WebActivityHost;
import com.jalvivik.ok.gp.code.CloseButton;
import com.jalvivik.ok.gp.model.Placement;
import com.jalvivik.ok.gp.utils.ShowResultReporter;
import com.jalvivik.ok.gp.utils.SdkManager;
import com.jalvivik.ok.gp.web.WebEventListener;
import com.jalvivik.ok.gp.web.WebViewFactory;
import com.jalvivik.ok.gp.web.WebViewWrapper;
import com.jalvivik.ok.gp.web.WebViewListener;

public class WebActivity extends Activity implements WebActivityHost, WebViewListener, WebEventListener {
    /**
     * Root view created in onCreate; onStart does nothing while it is null.
     */
    FrameLayout container = null;
    /**
     * Set once in onStart; the non-null check there stops later starts from replacing it.
     */
    WebViewWrapper webWrapper;
    private CloseButton closeButton = null;
    /**
     * While false, onBackPressed tells the page about the key but does not leave. It is set from
     * the placement, by a shown close button, or by a load failure.
     */
    boolean allowBack = false;
    private String url = null;
    /**
     * Read from the "newWv" extra. When true, the wrapper is built here instead of taken from the
     * factory, its cache is cleared on destroy, and no show result is reported.
     */
    private boolean newWebView = false;
    private String placementId;
    /**
     * 1 selects offer-wall reporting with error code 402; any other value selects interactive
     * reporting with 302. It stays 0 when the placement is unknown.
     */
    private int placementType;

    /**
     * Logs, then starts the activity; a null intent is dropped rather than passed on.
     */
    public static void safedk_Context_startActivity_97cb3195734cf5c9cc3418feeafa6dd6(Context context, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) {
            return;
        }
        context.startActivity(intent);
    }

    // Replaces the web view with the loading-failed layout and lets the user go back.
    private void showLoadingFailed() {
        allowBack = true;
        if (webWrapper != null && container != null) {
            // The web view is removed first, so the failure layout inflated next is the only thing
            // in the container.
            container.removeView(webWrapper.getWebView());
        }
        LayoutInflater.from(this).inflate(R.layout.okspin_loading_failed_layout, container);
    }

    /**
     * Runs as a posted task after a page load, so the activity may already be gone. Before API 17
     * there is no isDestroyed, so isFinishing is checked instead.
     */
    private void showCloseButtonIfReady() {
        boolean destroyed;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            destroyed = isDestroyed();
        } else {
            destroyed = isFinishing();
        }

        if (destroyed) {
            return;
        }

        // Showing the button also enables back; hiding it leaves allowBack as it was.
        if (webWrapper.shouldShowCloseButton()) {
            allowBack = true;
            closeButton.setVisibility(View.VISIBLE);
        } else {
            closeButton.setVisibility(View.GONE);
        }
    }


    /**
     * Same visibility rule as showCloseButtonIfReady, but with no destroyed check and no change to
     * allowBack. onStart runs it 5 s after adding the button.
     */
    private void updateCloseButton() {
        if (webWrapper.shouldShowCloseButton()) {
            closeButton.setVisibility(View.VISIBLE);
        } else {
            closeButton.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 2 is forwarded to the web view; other results are ignored.
        switch (requestCode) {
            case 2:
                webWrapper.getWebView().onActivityResult(resultCode, data);
        }
    }

    @Override
    public void onBackPressed() {
        // The page hears about the back key even when the activity then ignores it.
        if (webWrapper != null && webWrapper.isPageReady()) {
            webWrapper.sendEvent("wv.onBackPress");
        }
        if (!allowBack) {
            return;
        }
        super.onBackPressed();
        // For a new web view, the wrapper is not released here; onDestroy still destroys it.
        if (newWebView) {
            return;
        }
        // The wrapper is released only on this path and in onWebClose.
        finish();
        if (webWrapper != null) {
            webWrapper.release();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // The container is set as the content first, so later addContentView and inflate calls
            // have a root.
            container = new FrameLayout(this);
            setContentView(container);
            ActivityInitializer.getInstance().initialize(this);
            placementId = getIntent().getStringExtra("PlacementId");
            // Without a placement id or a ready SDK singleton, placementType stays 0 and allowBack
            // stays false.
            if (!TextUtils.isEmpty(placementId) && SdkManager.Singleton.sdk != null) {
                Placement placement = SdkManager.Singleton.sdk.getPlacementMap().get(placementId);
                placementType = placement != null ? placement.getModel() : 0;
                allowBack = placement != null && placement.isAllowBack();
            }

            url = getIntent().getStringExtra("Url");
            // newWebView is read after the placement lookup, so a failure before this line is
            // still reported, even for a new-web-view launch.
            newWebView = getIntent().getBooleanExtra("newWv", false);
        } catch (Exception e) {
            // Example: a message "boom" gives "OfferWall boom show failed " when placementType is
            // 1. %1s is only a width of 1, so the whole message is kept.
            finish();
            String errorMsg = e.getMessage();
            if (!newWebView) {
                if (placementType == 1) {
                    ShowResultReporter.reportOfferWallError(placementId, new com.jalvivik.ok.gp.utils.Error(402, String.format(
                            "OfferWall %1s show failed ", errorMsg)));
                } else {
                    ShowResultReporter.reportInteractiveError(placementId, new com.jalvivik.ok.gp.utils.Error(302, String.format(
                            "Interactive %1s show failed ", errorMsg)));
                }
            }
        }

    }

    @Override
    protected void onDestroy() {
        if (webWrapper != null) {
            // The web view is detached from the container before the wrapper destroys it.
            container.removeView(webWrapper.getWebView());
            if (newWebView) {
                // Only a wrapper created by this activity has its cache cleared.
                webWrapper.clearCache();
            }
            webWrapper.destroy();
        }
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        if (null != webWrapper) {
            // Pause and resume events reach the page only once it reports ready.
            webWrapper.setActive(false);
            if (webWrapper.isPageReady()) {
                webWrapper.sendEvent("wv.pause");
            }
        }
        super.onPause();
    }

    /**
     * Results of the code-1 requests made in requestPermission are not acted on.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (null != webWrapper) {
            webWrapper.setActive(true);
            // A resume before the page is ready marks the wrapper as not in the foreground.
            if (webWrapper.isPageReady()) {
                webWrapper.sendEvent("wv.resume");
                webWrapper.setInForeground(true);
            } else {
                webWrapper.setInForeground(false);
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        try {
            // onStart runs on every start but builds the view only once: a later start finds
            // webWrapper set and returns.
            if (container == null || webWrapper != null) {
                return;
            }
            if (newWebView) {
                // The wrapper gets the application context rather than this activity.
                webWrapper = new WebViewWrapper(getApplicationContext(), placementId);
                webWrapper.setNewWebView(true);
            } else {
                webWrapper = WebViewFactory.getInstance().createWebView(placementId);
            }
            if (webWrapper != null) {
                // Loading is started explicitly further down, by loadUrl or loadPlacement.
                webWrapper.setLoadImmediately(false);
                webWrapper.setViewListener(this);
            }
            // A null wrapper means none could be had; the activity closes and the failure is
            // reported with a fixed message.
            if (this.webWrapper == null) {
                finish();
                if (!newWebView) {
                    if (placementType == 1) {
                        ShowResultReporter.reportOfferWallError(placementId, new com.jalvivik.ok.gp.utils.Error(402, String.format(
                                "OfferWall %1s show failed ", "Create webView failed, no webView is available")));
                    } else {
                        ShowResultReporter.reportInteractiveError(placementId, new com.jalvivik.ok.gp.utils.Error(302, String.format(
                                "Interactive %1s show failed ", "Create webView failed, no webView is available")));
                    }
                }
            } else {
                // The button is added only if the wrapper is already loaded. Otherwise closeButton
                // stays null, and onPageLoaded skips it.
                if (this.webWrapper != null && this.webWrapper.isLoaded()) {
                    closeButton = new CloseButton(this);
                    // A 36 dp square converted to pixels for the screen density, for example 108
                    // px at density 3.0.
                    FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams
                            ((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 36.0F, this.getResources().getDisplayMetrics()),
                                    (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 36.0F, this.getResources().getDisplayMetrics()));
                    lp.gravity = Gravity.END | Gravity.TOP;
                    closeButton.setVisibility(View.GONE);
                    closeButton.setHost(this);
                    addContentView(closeButton, lp);
                    // After 5 s the button is shown if the wrapper allows it, even if no page-load
                    // callback arrives.
                    closeButton.postDelayed(() -> updateCloseButton(), 5000);
                }


                this.webWrapper.setEventListener(this);
                // An explicit URL takes precedence over loading the placement.
                if (this.url != null) {
                    this.webWrapper.loadUrl(this.url);
                } else {
                    final Placement placement = SdkManager.Singleton.sdk.getPlacementMap().get(placementId);
                    // The placement must exist, and either the wrapper has content, its pt is 0,
                    // or the web view is still on about:blank. Otherwise the page the web view
                    // already holds stays.
                    if (placement != null && (this.webWrapper.hasContent() || placement.getPt() == 0 || TextUtils.equals(webWrapper.getWebView().getUrl(), "about:blank"))) {
                        this.webWrapper.loadPlacement(placementId);
                    }
                }

                // A reused web view may still sit in an earlier parent, and addView throws
                // IllegalStateException for a view that has a parent.
                if (webWrapper.getWebView().getParent() != null) {
                    ((ViewGroup) webWrapper.getWebView().getParent()).removeView(webWrapper.getWebView());
                }

                this.container.addView(webWrapper.getWebView(), new FrameLayout.LayoutParams
                        (FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
                webWrapper.setShown(true);
                // Success is reported only for placement launches that do not use a new web view.
                if (!newWebView && placementId != null) {
                    if (placementType == 1) {
                        ShowResultReporter.reportOfferWallShown(placementId);
                    } else {
                        ShowResultReporter.reportInteractiveShown(placementId);
                    }
                }
            }
        } catch (Exception e) {
            finish();
            String errorMsg = e.getMessage();
            if (!newWebView) {
                if (placementType == 1) {
                    ShowResultReporter.reportOfferWallError(placementId, new com.jalvivik.ok.gp.utils.Error(402, String.format(
                            "OfferWall %1s show failed ", errorMsg)));
                } else {
                    ShowResultReporter.reportInteractiveError(placementId, new com.jalvivik.ok.gp.utils.Error(302, String.format(
                            "Interactive %1s show failed ", errorMsg)));
                }
            }
        }

    }

    @Override
    public void onWebClose() {
        // Called from the page; closes without checking allowBack.
        finish();
        if (webWrapper != null) {
            webWrapper.release();
        }
    }

    @Override
    public void requestPermission(String permission) {
        // Usage access cannot be granted through the runtime permission dialog, so the user is
        // sent to a settings screen instead.
        if (TextUtils.equals(permission, Manifest.permission.PACKAGE_USAGE_STATS)) {
            Intent intent = new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // On Android 10 and above, the intent also carries this app's package URI.
                intent.setData(Uri.fromParts("package", this.getPackageName(), null));
            }
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            try {
                safedk_Context_startActivity_97cb3195734cf5c9cc3418feeafa6dd6(this, intent);
            } catch (Throwable t) {
                Intent intent1 = new Intent();
                intent1.setComponent(new ComponentName("com.android.settings", "com.android.settings.SubSettings"));
                intent1.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                try {
                    safedk_Context_startActivity_97cb3195734cf5c9cc3418feeafa6dd6(this, intent1);
                } catch (Throwable t2) {
                    Intent intent2 = new Intent();
                    intent2.setComponent(new ComponentName("com.android.settings", "com.android.settings" +
                            ".Settings$SecuritySettingsActivity"));
                    intent2.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    safedk_Context_startActivity_97cb3195734cf5c9cc3418feeafa6dd6(this, intent2);
                }
            }
            return;
        }
        // Every other permission goes through the normal runtime request with code 1.
        ActivityCompat.requestPermissions(this, new String[]{permission}, 1);
    }

    @Override
    public Activity getHostActivity() {
        return this;
    }

    @Override
    public void onReceivedError(String msg) {
        String logMsg = "WebActivity, onReceivedError: " + placementId + ", msg = " + msg;
        if (SdkManager.Singleton.isDebug()) {
            Log.e("OkSpin", logMsg);
        }
        // Logs only in debug mode; the failure layout is shown through a posted task rather than
        // inline.
        SdkManager.Singleton.post(() -> showLoadingFailed());
    }

    @Override
    public void onPageLoaded() {
        // Needs both a loaded wrapper and the button added in onStart. The visibility check is
        // posted and runs later, behind its own destroyed test.
        if (webWrapper != null && webWrapper.isLoaded()) {
            if (this.closeButton != null) {
                SdkManager.Singleton.post(() -> showCloseButtonIfReady());
            }
        }
    }

    @Override
    public void onLoadFailed(String msg) {
        // Only reports the failure; the activity stays open.
        if (!newWebView) {
            if (placementType == 1) {
                ShowResultReporter.reportOfferWallError(placementId, new com.jalvivik.ok.gp.utils.Error(402, String.format(
                        "OfferWall %1s show failed ", msg)));
            } else {
                ShowResultReporter.reportInteractiveError(placementId, new com.jalvivik.ok.gp.utils.Error(302, String.format(
                        "Interactive %1s show failed ", msg)));
            }
        }

    }

    @Override
    public void runScript(String script) {
        // Ignored until onStart has created the wrapper.
        if (webWrapper != null) {
            webWrapper.evaluate(script);
        }
    }
}
