/* Stand-in for the AppLovin MAX ad service (an ad service is not rebuilt here). */
package com.applovin.mediation;

public interface MaxReward {
    String getLabel();

    int getAmount();
}
