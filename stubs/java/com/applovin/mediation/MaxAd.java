/*
 * Stand-in for the AppLovin MAX ad service (an ad service is not rebuilt here). Every impression
 * earns the fixed REVENUE below, in USD, from the network named NETWORK.
 */
package com.applovin.mediation;

import java.util.UUID;

public class MaxAd {
    public static final double REVENUE = 0.004;
    public static final String NETWORK = "AppLovin";

    private final String adUnitId;
    private final MaxAdFormat format;
    private final String creativeId = UUID.randomUUID().toString();

    public MaxAd(String adUnitId, MaxAdFormat format) {
        this.adUnitId = adUnitId;
        this.format = format;
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public MaxAdFormat getFormat() {
        return format;
    }

    public String getNetworkName() {
        return NETWORK;
    }

    public String getNetworkPlacement() {
        return adUnitId + "-" + format.getLabel().toLowerCase();
    }

    public String getPlacement() {
        return null;
    }

    public String getCreativeId() {
        return creativeId;
    }

    public double getRevenue() {
        return REVENUE;
    }
}
