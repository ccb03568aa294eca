/*
 * Stand-in for the AppLovin MAX ad service (an ad service is not rebuilt here): the load and show
 * cycle shared by full-screen ads. A load reports on the main looper and makes the ad ready; a show
 * of a ready ad reports displayed, revenue paid and hidden, and the ad is not ready until loaded again.
 * A destroyed ad reports nothing more.
 */
package com.applovin.mediation.ads;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.mediation.MaxError;
import com.applovin.sdk.AppLovinSdk;

abstract class FullscreenAd {
    static final Handler handler = new Handler(Looper.getMainLooper());
    final String unitId;
    private final MaxAdFormat format;
    MaxAdListener listener;
    private MaxAdRevenueListener revenueListener;
    private MaxAd ad;
    private boolean ready;
    private boolean loading;
    private boolean destroyed;
    private MaxError nextShowError;

    FullscreenAd(String unitId, MaxAdFormat format) {
        this.unitId = unitId;
        this.format = format;
    }

    public void setRevenueListener(MaxAdRevenueListener revenueListener) {
        this.revenueListener = revenueListener;
    }

    public boolean isReady() {
        return ready;
    }

    public void loadAd() {
        if (loading) {
            return;
        }
        loading = true;
        handler.post(() -> {
            loading = false;
            if (destroyed) {
                return;
            }
            if (!AppLovinSdk.initialized) {
                listener.onAdLoadFailed(unitId, new MaxError(-1, "SDK not initialized"));
                return;
            }
            ad = new MaxAd(unitId, format);
            ready = true;
            listener.onAdLoaded(ad);
        });
    }

    public void showAd() {
        if (!ready) {
            Log.w(AppLovinSdk.TAG, "showAd: " + unitId + " is not ready");
            return;
        }
        ready = false;
        MaxAd shown = ad;
        MaxError error = nextShowError;
        nextShowError = null;
        handler.post(() -> {
            if (destroyed) {
                return;
            }
            if (error != null) {
                listener.onAdDisplayFailed(shown, error);
                return;
            }
            listener.onAdDisplayed(shown);
            onShown(shown);
            if (revenueListener != null) {
                revenueListener.onAdRevenuePaid(shown);
            }
            listener.onAdHidden(shown);
        });
    }

    public void destroy() {
        destroyed = true;
        ready = false;
    }

    /**
     * Test-only: the next show of this ad fails to display with the error, as an expired ad does.
     */
    public void setNextShowFails(MaxError error) {
        nextShowError = error;
    }

    void onShown(MaxAd ad) {
    }
}
