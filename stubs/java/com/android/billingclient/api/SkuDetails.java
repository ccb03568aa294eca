// Stand-in for Google Play Billing (not rebuilt here).
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every getter reads the Play-style original JSON.
 */
public class SkuDetails {
    private final String originalJson;
    private final JSONObject json;

    /**
     * This constructor is package-private here, while Play's SkuDetails constructor is public.
     */
    SkuDetails(String originalJson) throws JSONException {
        this.originalJson = originalJson;
        json = new JSONObject(originalJson);
    }

    public String getOriginalJson() {
        return originalJson;
    }

    public String getSku() {
        return json.optString("productId");
    }

    public String getType() {
        return json.optString("type");
    }

    public String getTitle() {
        return json.optString("title");
    }

    public String getPrice() {
        return json.optString("price");
    }

    public long getPriceAmountMicros() {
        return json.optLong("price_amount_micros");
    }

    public String getPriceCurrencyCode() {
        return json.optString("price_currency_code");
    }
}
