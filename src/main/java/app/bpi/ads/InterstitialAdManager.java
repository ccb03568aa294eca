/*
 * Keeps one shared interstitial ad for the app. load builds the ad for the stored unit id and
 * wires its listener, show and requestAd go through checkReady, and the listener callbacks pass
 * show, close and click events to the game and to several reporting tools. placement and unitId
 * are shared state that the callbacks read when they fire, so they report whatever the latest
 * show, requestAd or checkReady call stored. After a close, a failed display or a failed load, a
 * retry task on the main handler runs every 5 seconds and calls checkReady, which loads, until the
 * ad is ready. setUnitId must be called before load, or load only logs an error.
 */
package app.bpi.ads;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Log;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.ads.MaxInterstitialAd;
import com.pelrara.bpi.TaichiTool;
import com.pelrara.bpi.bridge.SDKCallbackManager;
import com.sensorsdata.analytics.android.sdk.SensorsDataAPI;

import java.util.Date;

import app.bpi.MainHandler;
import app.bpi.analytics.EventReporter;

public class InterstitialAdManager {
    public static final String TAG = "BPIInterAd";

    /**
     * Single shared instance created when the class loads; getInstance returns it, and the field
     * is public and not final, so other code can replace it.
     */
    public static InterstitialAdManager instance = new InterstitialAdManager();

    /**
     * Wall-clock milliseconds since the epoch, set by recordShowTime both when the ad is displayed
     * and when it is hidden, so after a close it holds the close time; it stays 0 until the first
     * display.
     */
    public long lastShownTime = 0L;

    /**
     * Null until load runs with a non-empty unit id; each later load destroys it and replaces it.
     */
    public MaxInterstitialAd interstitialAd;


    public String unitId = "";

    /**
     * Placement tag from the latest show, requestAd or checkReady call, sent to the game with each
     * callback.
     */
    public String placement = "";

    public void recordShowTime() {
        lastShownTime = new Date().getTime();
    }

    public static InterstitialAdManager getInstance() {
        return instance;
    }


    private void cancelRetryTimer() {
        // Removes a pending retryTask from the main handler; if none is queued this does nothing.
        MainHandler.getHandler().removeCallbacks(retryTask);
    }

    private void startRetryTimer() {
        // Cancelling first keeps at most one retryTask queued here, so repeated failures restart a
        // single 5000 ms countdown instead of stacking timers.
        cancelRetryTimer();
        MainHandler.getHandler().postDelayed(retryTask, 5000L);
    }

    public final Runnable retryTask = new Runnable() {
        @Override
        public void run() {
            // checkReady calls loadAd when the ad exists but is not ready, so each tick also
            // starts a new load; if the ad is still null the task just keeps ticking every 5
            // seconds.
            if (!checkReady(placement)) {
                startRetryTimer();
            }
        }
    };

    /**
     * 展示广告
     *
     * @param placement 展示位置标记
     */
    public void show(String placement) {
        this.placement = placement;
        // When the ad is not ready, checkReady has already started a load, nothing is shown and no
        // callback reaches the game for this call.
        if (checkReady(placement)) {
            interstitialAd.showAd();
        }
    }

    /**
     * 仅请求广告
     *
     * @param placement 展示位置标记
     */
    public boolean requestAd(String placement, String... unitId) {
        // Reports the request with the stored this.unitId, then returns the same readiness result
        // as checkReady, which may start a load.
        EventReporter.getInstance().reportAdEvent("request","inter",this.unitId,null);
        return checkReady(placement);
    }

    public void load(Activity activity) {
        if (TextUtils.isEmpty(unitId)) {
            Log.e(TAG, "unit is is empty");
        } else {
            // Each call destroys the earlier ad, creates a new ad object and replaces the field
            // that the listeners below read when reloading.
            if (interstitialAd != null) {
                interstitialAd.destroy();
            }
            interstitialAd = new MaxInterstitialAd(unitId, activity);

            interstitialAd.setListener(new MaxAdListener() {

                @Override
                public void onAdHidden(MaxAd ad) {
                    // 广告关闭时回调
                    SDKCallbackManager.getInstance().callbackToGame("onInterstitialAdClose", placement);
                    EventReporter.getInstance().trackAdImpression("interstitial_onAdHidden", ad);
                    Log.e(TAG, "onAdHidden--" + ad.getAdUnitId());
                    if (interstitialAd != null) {
                        // Loads the next ad right after a close and arms the retry timer, which
                        // calls checkReady every 5 seconds until the new ad is ready.
                        interstitialAd.loadAd();
                        startRetryTimer();
                    }
                    recordShowTime();
                    // Ends the InterPlay timer started in onAdDisplayed, so the timed event covers
                    // the span from display to close.
                    SensorsDataAPI.sharedInstance().trackTimerEnd("InterPlay");
                    EventReporter.getInstance().reportAdEvent("close","inter",unitId,ad);
                }

                @Override
                public void onAdDisplayFailed(MaxAd ad, MaxError error) {
                    // 广告展示失败时回调
                    if (error != null) {
                        EventReporter.getInstance().trackAdError("interstitial_onAdDisplayFailed", error);
                        Log.e(TAG, "onAdDisplayFailed--" + ad.getAdUnitId() + ":::" + error.getCode() + ":::" + error.getMessage() + "::" + error.getAdLoadFailureInfo());
                    }
                    // The game hears the ad close, and the next ad loads as after a close.
                    SDKCallbackManager.getInstance().callbackToGame("onInterstitialAdClose", placement);
                    if (interstitialAd != null) {
                        interstitialAd.loadAd();
                        startRetryTimer();
                    }
                }

                @Override
                public void onAdDisplayed(MaxAd ad) {
                    // 广告展示时回调
                    SDKCallbackManager.getInstance().callbackToGame("onInterstitialAdShow", placement);
                    EventReporter.getInstance().trackAdImpression("interstitial_onAdDisplayed", ad);
                    Log.e(TAG, "onAdDisplayed--" + ad.getAdUnitId());
                    recordShowTime();
                    SensorsDataAPI.sharedInstance().trackTimerStart("InterPlay");
                    EventReporter.getInstance().reportAdEvent("impression","inter",unitId,ad);
                    TaichiTool.getInstance().reportImpression(ad);
                    // The same revenue value goes to both the threshold report and the total
                    // report.
                    TaichiTool.getInstance().reportThreshold(ad.getRevenue());
                    TaichiTool.getInstance().reportTotal(ad.getRevenue());
                }

                @Override
                public void onAdClicked(MaxAd ad) {
                    // 广告点击时回调
                    SDKCallbackManager.getInstance().callbackToGame("onInterstitialAdClicked", placement);
                    EventReporter.getInstance().trackAdImpression("interstitial_onAdClicked", ad);
                    Log.e(TAG, "onAdClicked--" + ad.getAdUnitId());
                    EventReporter.getInstance().reportAdEvent("click","inter",unitId,ad);
                }

                @Override
                public void onAdLoadFailed(final String adUnitId, MaxError error) {
                    // 广告加载失败时回调
                    if (error != null) {
                        EventReporter.getInstance().trackAdError("interstitial_onAdLoadFailed", error);
                        Log.e(TAG, "onAdLoadFailed--" + adUnitId + "::" + error.getCode() + "::" + error.getMessage() + "::" + error.getAdLoadFailureInfo());
                    }
                    // A failed load does not call loadAd here; the retry task loads again through
                    // checkReady after 5 seconds.
                    startRetryTimer();
                }

                @Override
                public void onAdLoaded(MaxAd ad) {
                    EventReporter.getInstance().trackAdImpression("interstitial_onAdLoaded", ad);
                    Log.e(TAG, "onAdLoaded--" + ad.getAdUnitId());
                    // The retry timer is not cancelled here; a pending retry task stops on its
                    // next tick, because checkReady then returns true.
                    EventReporter.getInstance().reportAdEvent("fill","inter",unitId,ad);
                }

            });
            interstitialAd.loadAd();
            EventReporter.getInstance().reportAdEvent("request","inter",unitId,null);
        }
        // This runs even when the unit id was empty, so the revenue listener is then set again on
        // an ad left from an earlier load, if there is one.
        if (interstitialAd != null) {
            interstitialAd.setRevenueListener(new MaxAdRevenueListener() {
                @Override
                public void onAdRevenuePaid(MaxAd maxAd) {
                    Log.e(TAG, "onAdRevenuePaid:" + maxAd.getAdUnitId());
                    EventReporter.getInstance().trackAdImpression("interstitial_onAdRevenuePaid", maxAd);
                }
            });
        }
    }

    /**
     * 设置 unitId
     *
     * @param unitId 广告 unitId
     */
    public InterstitialAdManager setUnitId(String unitId) {
        this.unitId = unitId;
        return this;
    }

    /**
     * 这里用于校验广告是否加载完成
     * 如果没有加载，则重新加载
     *
     * @param placement 展示位置标记
     * @return 广告是否可用
     */
    public boolean checkReady(String placement) {
        // The placement is stored before the null check, so later callbacks use it even when this
        // returns false.
        this.placement = placement;
        if (interstitialAd == null) {
            return false;
        }
        if (!interstitialAd.isReady()) {
            // Starts a load when the ad exists but is not ready; the caller gets false now, and a
            // later call may find the ad ready.
            interstitialAd.loadAd();
            return false;
        }
        return true;
    }

    public long getLastShownTime() {
        return lastShownTime;
    }
}
