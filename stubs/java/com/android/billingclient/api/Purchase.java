// Stand-in for Google Play Billing (not rebuilt here).
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * Immutable, like Play's: every getter reads the original JSON.
 */
public class Purchase {
    /**
     * The library's states; JSON purchaseState 0 is PURCHASED and 4 is PENDING.
     */
    public @interface PurchaseState {
        int PURCHASED = 1;
        int PENDING = 2;
    }

    private final String originalJson;
    private final JSONObject json;

    Purchase(String originalJson) throws JSONException {
        this.originalJson = originalJson;
        json = new JSONObject(originalJson);
    }

    public String getOriginalJson() {
        return originalJson;
    }

    public int getPurchaseState() {
        return json.optInt("purchaseState") == 4 ? PurchaseState.PENDING : PurchaseState.PURCHASED;
    }

    public ArrayList<String> getSkus() {
        ArrayList<String> skus = new ArrayList<>();
        skus.add(json.optString("productId"));
        return skus;
    }

    public String getPurchaseToken() {
        return json.optString("purchaseToken");
    }

    public boolean isAcknowledged() {
        return json.optBoolean("acknowledged", true);
    }

    /**
     * Null when the flow set neither obfuscated id.
     */
    public AccountIdentifiers getAccountIdentifiers() {
        String account = json.has("obfuscatedAccountId") ? json.optString("obfuscatedAccountId") : null;
        String profile = json.has("obfuscatedProfileId") ? json.optString("obfuscatedProfileId") : null;
        return account == null && profile == null ? null : new AccountIdentifiers(account, profile);
    }

    /**
     * The same purchase as Play reports it after acknowledgePurchase.
     */
    Purchase acknowledged() {
        try {
            return new Purchase(new JSONObject(originalJson).put("acknowledged", true).toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
