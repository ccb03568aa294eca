/*
 * Stand-in for the AppLovin MAX ad service (an ad service is not rebuilt here): a banner that shows
 * as a plain solid bar. A load reports loaded and revenue paid on the main looper; a destroyed view
 * reports nothing more.
 */
package com.applovin.mediation.ads;

import android.content.Context;
import android.graphics.Color;
import android.widget.FrameLayout;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.mediation.MaxAdViewAdListener;
import com.applovin.mediation.MaxError;
import com.applovin.sdk.AppLovinSdk;

public class MaxAdView extends FrameLayout {
    private final String unitId;
    private MaxAdViewAdListener listener;
    private MaxAdRevenueListener revenueListener;
    private boolean destroyed;

    public MaxAdView(String unitId, Context context) {
        super(context);
        this.unitId = unitId;
        setBackgroundColor(Color.rgb(255, 193, 7));
    }

    public void setListener(MaxAdViewAdListener listener) {
        this.listener = listener;
    }

    public void setRevenueListener(MaxAdRevenueListener revenueListener) {
        this.revenueListener = revenueListener;
    }

    public void loadAd() {
        FullscreenAd.handler.post(() -> {
            if (destroyed) {
                return;
            }
            if (!AppLovinSdk.initialized) {
                listener.onAdLoadFailed(unitId, new MaxError(-1, "SDK not initialized"));
                return;
            }
            MaxAd ad = new MaxAd(unitId, MaxAdFormat.BANNER);
            listener.onAdLoaded(ad);
            if (revenueListener != null) {
                revenueListener.onAdRevenuePaid(ad);
            }
        });
    }

    public void destroy() {
        destroyed = true;
    }
}
