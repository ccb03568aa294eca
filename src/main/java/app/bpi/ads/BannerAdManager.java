package app.bpi.ads;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.mediation.MaxAdViewAdListener;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.ads.MaxAdView;
import com.applovin.sdk.AppLovinSdkUtils;
import com.pelrara.bpi.TaichiTool;
import com.pelrara.bpi.bridge.SDKCallbackManager;

import app.bpi.analytics.EventReporter;

/**
 * Holds a single MaxAdView. hidden says whether the banner should be visible, and dismissed is
 * true until the game asks for the banner and again once it dismisses it. Visibility is applied
 * only by showBanner(), and by a load that completes after showBanner().
 */
public class BannerAdManager {

    public static final String TAG = "BPIBannerAd";

    public static BannerAdManager INSTANCE = new BannerAdManager();

    public Activity activity = null;
    public ViewGroup container = null;
    public String adUnitId = "";

    public MaxAdView adView;

    public boolean hidden = true;
    public boolean dismissed = true;

    public int bannerWidthPx;
    public int bannerHeightPx;

    /**
     * An empty unit id logs and creates no view, so visibility calls do nothing while adView is
     * null. Otherwise each call destroys the earlier view, builds a new one, replaces the field and
     * starts loading at once.
     */
    private void createAdView() {
        if (TextUtils.isEmpty(adUnitId)) {
            Log.e(TAG, "unit is is empty");
        } else {
            // hidden turns false as soon as a load begins, so showBanner() before the load
            // finishes already attaches the view.
            hidden = false;
            // The view of an earlier show leaves its container and stops loading.
            if (adView != null) {
                if (adView.getParent() instanceof ViewGroup) {
                    ((ViewGroup) adView.getParent()).removeView(adView);
                }
                adView.destroy();
            }
            adView = new MaxAdView(adUnitId, activity);
            adView.setListener(new MaxAdViewAdListener() {
                @Override
                public void onAdClicked(MaxAd ad) {
                    EventReporter.getInstance().trackAdImpression("banner_onAdClicked",ad);
                    Log.e(TAG, "onAdClicked:" + ad.getAdUnitId());
                    SDKCallbackManager.getInstance().callbackToGame("onBannerClicked", "");
                }

                @Override
                public void onAdLoadFailed(String adUnitId, MaxError error) {
                    if(error != null) {
                        EventReporter.getInstance().trackAdError("banner_onAdLoadFailed",error);
                        Log.e(TAG, "load_failed--" + adUnitId + "::" +
                                error.getCode() + "::" + error.getMessage() + "::" + error.getAdLoadFailureInfo());
                    }
                    // A failed load marks the banner hidden, so the next applyVisibility sets it
                    // GONE instead of attaching it.
                    hidden = true;
                }

                @Override
                public void onAdLoaded(MaxAd ad) {
                    Log.e(TAG, "onAdLoaded--" + ad.getAdUnitId());
                    hidden = false;
                    // Attaches on load only once showBanner() has cleared dismissed; silent, so
                    // onBannerShow is not sent from this path.
                    if (!dismissed) {
                        applyVisibility(true);
                    }
                }

                @Override
                public void onAdDisplayed(MaxAd ad) {
                    EventReporter.getInstance().trackAdImpression("banner_onAdDisplayed",ad);
                    Log.e(TAG, "onAdDisplayed:" + ad.getAdUnitId());
                    TaichiTool.getInstance().reportImpression(ad);
                    TaichiTool.getInstance().reportThreshold(ad.getRevenue());
                    TaichiTool.getInstance().reportTotal(ad.getRevenue());
                }

                @Override
                public void onAdHidden(MaxAd ad) {
                    EventReporter.getInstance().trackAdImpression("banner_onAdHidden",ad);
                    Log.e(TAG, "onAdHidden:" + ad.getAdUnitId());
                    hideBanner();
                }

                @Override
                public void onAdCollapsed(MaxAd ad) {
                    Log.e(TAG, "onAdCollapsed:" + ad.getAdUnitId());
                    EventReporter.getInstance().trackAdImpression("banner_onAdCollapsed",ad);
                }

                @Override
                public void onAdExpanded(MaxAd ad) {
                    Log.e(TAG, "onAdExpanded:" + ad.getAdUnitId());
                    EventReporter.getInstance().trackAdImpression("banner_onAdExpanded",ad);
                }

                @Override
                public void onAdDisplayFailed(MaxAd ad, MaxError error) {
                    if(error != null) {
                        EventReporter.getInstance().trackAdError("banner_onAdDisplayFailed",error);
                        Log.e(TAG, "onAdDisplayFailed:" + ad.getAdUnitId() + "::" +
                                error.getCode() + "::" + error.getMessage() + "::"  + error.getWaterfall());
                    }
                }
            });
            adView.loadAd();
        }
        // The revenue listener is set only when a view exists and reports through the same
        // impression tracker.
        if (adView != null) {
            adView.setRevenueListener(new MaxAdRevenueListener() {
                @Override
                public void onAdRevenuePaid(MaxAd ad) {
                    Log.e(TAG, "onAdRevenuePaid:" + ad.getAdUnitId());
                    EventReporter.getInstance().trackAdImpression("banner_onAdRevenuePaid",ad);
                }
            });
        }
    }

    /**
     * Does nothing without a view or an activity. View changes are posted to the UI thread, where
     * Android requires them.
     */
    private void applyVisibility(boolean silent) {
        if (null != adView && hasActivity()) {
            if (hidden) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        adView.setVisibility(View.GONE);
                    }
                });
            } else {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        adView.setVisibility(View.VISIBLE);
                        // the show callback is sent only when the banner is attached for the first time
                        if (adView.getParent() == null) {
                            ViewGroup parent = container;
                            if (parent != null) {
                                if (parent instanceof FrameLayout) {
                                    // A FrameLayout container pins the banner to the bottom, and a
                                    // RelativeLayout aligns it to the parent bottom. Any other
                                    // parent gets FrameLayout params centred at the bottom.
                                    FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(bannerWidthPx, bannerHeightPx, Gravity.BOTTOM);
                                    parent.addView(adView, params);
                                } else if (parent instanceof RelativeLayout) {
                                    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(bannerWidthPx, bannerHeightPx);
                                    params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                                    parent.addView(adView, params);
                                } else {
                                    FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(bannerWidthPx, bannerHeightPx);
                                    params.bottomMargin = 0;
                                    params.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
                                    parent.addView(adView, params);
                                }
                            } else {
                                // With no container the banner is added over the activity's
                                // content view.
                                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(bannerWidthPx, bannerHeightPx);
                                params.bottomMargin = 0;
                                params.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
                                activity.addContentView(adView, params);
                            }
                            // silent suppresses only the onBannerShow callback; the view is still
                            // attached.
                            if(!silent) {
                                SDKCallbackManager.getInstance().callbackToGame("onBannerShow", "");
                            }
                        }
                    }
                });
            }
        }
    }

    private boolean hasActivity(){
        return null != activity;
    }

    /**
     * adView is created only inside show(), after activity is set. The view is hidden but stays
     * attached, dismissed is set back to true and the game gets onBannerClose.
     */
    public void hideBanner(){
        if(adView != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    dismissed = true;
                    adView.setVisibility(View.GONE);
                    SDKCallbackManager.getInstance().callbackToGame("onBannerClose", "");
                }
            });
        }
    }

    public static BannerAdManager getInstance() {
        return INSTANCE;
    }

    public BannerAdManager setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
        return this;
    }

    /**
     * activity and container must be stored before createAdView uses them. The size fields are set
     * after loading starts; attaching reads them later from a UI-thread runnable.
     */
    public void show(Activity activity, ViewGroup container) {
        this.activity = activity;
        this.container = container;
        createAdView();
        bannerWidthPx = activity.getResources().getDisplayMetrics().widthPixels;
        // 50dp on phones and 90dp on tablets, e.g. 50dp at density 3 is 150px; the width is the
        // full screen width in pixels.
        bannerHeightPx = AppLovinSdkUtils.dpToPx(activity, AppLovinSdkUtils.isTablet(activity) ? 90 : 50);
    }

    /**
     * Clears dismissed and applies the current hidden state. onBannerShow is sent here only if this
     * call is the first to attach the view.
     */
    public void showBanner() {
        dismissed = false;
        applyVisibility(false);
    }
}
