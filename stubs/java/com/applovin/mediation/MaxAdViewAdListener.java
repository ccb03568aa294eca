/* Stand-in for the AppLovin MAX ad service (an ad service is not rebuilt here). */
package com.applovin.mediation;

public interface MaxAdViewAdListener extends MaxAdListener {
    void onAdExpanded(MaxAd ad);

    void onAdCollapsed(MaxAd ad);
}
