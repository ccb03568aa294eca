/*
 * Stand-in for the AppLovin MAX ad service (an ad service is not rebuilt here). A shown rewarded ad
 * plays its video to the end and rewards the user.
 */
package com.applovin.mediation.ads;

import android.app.Activity;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxReward;
import com.applovin.mediation.MaxRewardedAdListener;

public class MaxRewardedAd extends FullscreenAd {
    private MaxRewardedAd(String unitId) {
        super(unitId, MaxAdFormat.REWARDED);
    }

    public static MaxRewardedAd getInstance(String unitId, Activity activity) {
        return new MaxRewardedAd(unitId);
    }

    public void setListener(MaxRewardedAdListener listener) {
        this.listener = listener;
    }

    @Override
    void onShown(MaxAd ad) {
        MaxRewardedAdListener rewardedListener = (MaxRewardedAdListener) listener;
        rewardedListener.onRewardedVideoStarted(ad);
        rewardedListener.onRewardedVideoCompleted(ad);
        rewardedListener.onUserRewarded(ad, new MaxReward() {
            @Override
            public String getLabel() {
                return "reward";
            }

            @Override
            public int getAmount() {
                return 1;
            }
        });
    }
}
