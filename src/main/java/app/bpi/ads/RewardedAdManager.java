/*
 * Keeps one shared rewarded ad. load obtains the ad for the stored unit id, wires a listener, and
 * starts loading together with a 5-second retry task; show and requestAd go through checkReady.
 * The listener passes video start, reward, close and click events to the game under the current
 * placement and logs each step to reporting tools. placement and unitId are shared state that the
 * callbacks read when they fire, so they carry whatever the latest show, requestAd or checkReady
 * call stored. setUnitId must come before load, or load only logs an error and no ad exists.
 */
package app.bpi.ads;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Log;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.MaxReward;
import com.applovin.mediation.MaxRewardedAdListener;
import com.applovin.mediation.ads.MaxRewardedAd;
import com.pelrara.bpi.TaichiTool;
import com.pelrara.bpi.bridge.SDKCallbackManager;
import com.sensorsdata.analytics.android.sdk.SensorsDataAPI;

import app.bpi.MainHandler;
import app.bpi.analytics.EventReporter;

public class RewardedAdManager {
    public static final String TAG = "BPIRewardedAd";

    /**
     * Single shared instance created when the class loads; getInstance returns it, and the field
     * is public and not final.
     */
    public static RewardedAdManager instance = new RewardedAdManager();


    /**
     * Null until load runs with a non-empty unit id.
     */
    public MaxRewardedAd rewardedAd;

    public String unitId = "";
    /**
     * Placement from the latest show, requestAd or checkReady call; each game callback sends it,
     * so a reward is reported under the placement current when the reward arrives.
     */
    public String placement = "";

    public static RewardedAdManager getInstance() {
        return instance;
    }

    /**
     * 设置 unitId
     *
     * @param unitId 广告 unitId
     */
    public RewardedAdManager setUnitId(String unitId) {
        this.unitId = unitId;
        return this;
    }


    private void cancelRetryTimer() {
        // Removes a pending retryTask from the main handler; if none is queued this does nothing.
        MainHandler.getHandler().removeCallbacks(retryTask);
    }

    private void startRetryTimer() {
        // Cancelling first keeps at most one retryTask queued here, so each call restarts a single
        // 5000 ms countdown.
        cancelRetryTimer();
        MainHandler.getHandler().postDelayed(retryTask, 5000L);
    }

    public final Runnable retryTask = new Runnable() {
        @Override
        public void run() {
            // Each tick calls checkReady, which starts a load while the ad is not ready, and
            // reschedules itself until checkReady returns true.
            if (!checkReady(placement)) {
                startRetryTimer();
            }
        }
    };

    public void load(Activity activity) {
        if (TextUtils.isEmpty(unitId)) {
            Log.e(TAG, "unit is is empty");
        } else {
            // The ad comes from MaxRewardedAd.getInstance rather than a constructor, and no
            // earlier ad is destroyed first; a second load sets a new listener on what this call
            // returns.
            rewardedAd = MaxRewardedAd.getInstance(unitId, activity);
            rewardedAd.setListener(new MaxRewardedAdListener() {
                @Override
                public void onRewardedVideoStarted(MaxAd ad) {
                    // 广告视频开始播放
                    SDKCallbackManager.getInstance().callbackToGame("onRewardedVideoAdPlayStart", placement);
                    EventReporter.getInstance().trackAdImpression("reward_onRewardedVideoStarted",ad);
                    Log.e(TAG, "onRewardedVideoStarted--" + ad.getAdUnitId());
                    // Starts the VideoPlay timer that onAdHidden ends, so the timed event covers
                    // the span from start of playback to close.
                    SensorsDataAPI.sharedInstance().trackTimerStart("VideoPlay");
                    EventReporter.getInstance().reportAdEvent("impression","video",unitId,ad);
                }

                @Override
                public void onRewardedVideoCompleted(MaxAd ad) {
                    // 广告视频播放完成
                    EventReporter.getInstance().trackAdImpression("reward_onRewardedVideoCompleted",ad);
                    Log.e(TAG, "onRewardedVideoCompleted--" + ad.getAdUnitId());
                }

                @Override
                public void onUserRewarded(MaxAd ad, MaxReward reward) {
                    // Only this callback carries the reward to the game; the close event sent from
                    // onAdHidden comes separately.
                    SDKCallbackManager.getInstance().callbackToGame("onReward", placement);
                    EventReporter.getInstance().trackAdImpression("reward_onUserRewarded",ad);
                    EventReporter.getInstance().trackPaypalEvent("PayPal_reward_success");//激励支付
                    Log.e(TAG, "onUserRewarded--" + ad.getAdUnitId());
                    EventReporter.getInstance().reportAdEvent("reward","video",unitId,ad);
                }

                @Override
                public void onAdLoaded(MaxAd ad) {
                    EventReporter.getInstance().trackAdImpression("reward_onAdLoaded",ad);
                    Log.e(TAG, "onAdLoaded--" + ad.getAdUnitId());
                    // Stops any pending retry as soon as an ad is filled, so the retry loop ends
                    // without waiting for another checkReady tick.
                    cancelRetryTimer();
                    EventReporter.getInstance().reportAdEvent("fill","video",unitId,ad);
                }

                @Override
                public void onAdDisplayed(MaxAd ad) {
                    EventReporter.getInstance().trackAdImpression("reward_onAdDisplayed",ad);
                    Log.e(TAG, "onAdDisplayed--" + ad.getAdUnitId());
                    // Impression and revenue reporting happen on display, not on reward, so they
                    // are counted even when the user closes before earning the reward.
                    TaichiTool.getInstance().reportImpression(ad);
                    TaichiTool.getInstance().reportThreshold(ad.getRevenue());
                    TaichiTool.getInstance().reportTotal(ad.getRevenue());
                }

                @Override
                public void onAdHidden(MaxAd ad) {
                    SDKCallbackManager.getInstance().callbackToGame("onRewardedVideoAdClosed", placement);
                    EventReporter.getInstance().trackAdImpression("reward_onAdHidden",ad);
                    Log.e(TAG, "onAdHidden--" + ad.getAdUnitId());
                    if (rewardedAd != null) {
                        // Reloads right after a close and arms the retry timer; if onAdLoaded
                        // fires first, it cancels the timer.
                        rewardedAd.loadAd();
                        startRetryTimer();
                    }
                    SensorsDataAPI.sharedInstance().trackTimerEnd("VideoPlay");
                }

                @Override
                public void onAdDisplayFailed(MaxAd ad, MaxError error) {
                    if (error != null) {
                        EventReporter.getInstance().trackAdError("reward_onAdDisplayFailed", error);
                        Log.e(TAG, "onAdDisplayFailed--" + ad.getAdUnitId() + ":::" + error.getCode() + ":::" + error.getMessage() + "::" + error.getAdLoadFailureInfo());

                    }
                    // The game hears the ad close without a reward, and the next ad loads as after a close.
                    SDKCallbackManager.getInstance().callbackToGame("onRewardedVideoAdClosed", placement);
                    if (rewardedAd != null) {
                        rewardedAd.loadAd();
                        startRetryTimer();
                    }
                }

                @Override
                public void onAdClicked(MaxAd ad) {
                    SDKCallbackManager.getInstance().callbackToGame("onRewardedVideoAdPlayClicked", placement);
                    EventReporter.getInstance().trackAdImpression("reward_onAdClicked",ad);
                    Log.e(TAG, "onAdClicked--" + ad.getAdUnitId());
                    EventReporter.getInstance().reportAdEvent("click","video",unitId,ad);
                }

                @Override
                public void onAdLoadFailed(String adUnitId, MaxError error) {
                    if (error != null) {
                        EventReporter.getInstance().trackAdError("reward_onAdLoadFailed", error);
                        Log.e(TAG, "onAdLoadFailed--" + adUnitId + "::" + error.getCode() + "::" + error.getMessage() + "::" + error.getAdLoadFailureInfo());
                    }
                    // A failed load does not call loadAd here; after 5 seconds the retry task
                    // calls checkReady, which loads again.
                    startRetryTimer();
                }
            });
            rewardedAd.loadAd();
            // Arms the retry timer along with the first load, so even if no load callback arrives
            // the task still checks every 5 seconds; onAdLoaded cancels it.
            startRetryTimer();
            EventReporter.getInstance().reportAdEvent("request","video",unitId,null);
        }
        // This runs even when the unit id was empty, so the revenue listener is then set again on
        // an ad from an earlier load, if there is one.
        if (rewardedAd != null) {
            rewardedAd.setRevenueListener(new MaxAdRevenueListener() {
                @Override
                public void onAdRevenuePaid(MaxAd maxAd) {
                    Log.e(TAG, "onAdRevenuePaid:" + maxAd.getAdUnitId());
                    EventReporter.getInstance().trackAdImpression("reward_onAdRevenuePaid",maxAd);
                }
            });
        }


    }

    /**
     * 展示广告
     *
     * @param placement 展示位置标记
     */
    public void show(String placement) {
        this.placement = placement;
        if (checkReady(placement)) {
            // Reached only when checkReady returned true, so rewardedAd is not null here;
            // otherwise checkReady started a load and nothing is shown.
            rewardedAd.showAd();
        }
    }

    /**
     * 仅请求广告
     *
     * @param placement 展示位置标记
     */
    public boolean requestAd(String placement, String... unitId) {
        // Reports a request with the stored this.unitId, then returns the readiness result of
        // checkReady, which may start a load.
        EventReporter.getInstance().reportAdEvent("request","video",this.unitId,null);
        return checkReady(placement);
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
        if (rewardedAd == null) {
            return false;
        }
        if (!rewardedAd.isReady()) {
            // Starts a load when the ad exists but is not ready; the caller gets false now, and a
            // later call may find the ad ready.
            rewardedAd.loadAd();
            return false;
        }
        return true;
    }
}
