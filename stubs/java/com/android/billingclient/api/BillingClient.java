// Stand-in for Google Play Billing (not rebuilt here): answers from billing-catalogue.json and a static owned-purchase store.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

/**
 * Local billing client. Every listener is called on the main looper, as Play does.
 */
public class BillingClient {
    /**
     * Holds only four of Play's response codes, with Play's values; codes such as
     * SERVICE_DISCONNECTED are absent.
     */
    public @interface BillingResponseCode {
        int OK = 0;
        int USER_CANCELED = 1;
        int ITEM_ALREADY_OWNED = 7;
        int ITEM_NOT_OWNED = 8;
    }

    public @interface SkuType {
        String INAPP = "inapp";
        String SUBS = "subs";
    }

    /**
     * Owned purchases by sku type. Static so they outlive a client, like a Play account.
     */
    private static final Map<String, List<Purchase>> OWNED = new HashMap<>();
    private static boolean nextFlowPaid;

    private final PurchasesUpdatedListener listener;
    private volatile boolean ready;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    /**
     * Test-only: makes the next billing flow end paid instead of cancelled. Any flow consumes it.
     */
    public static void setNextFlowPaid(boolean paid) {
        synchronized (OWNED) {
            nextFlowPaid = paid;
        }
    }

    /**
     * Test-only: forgets every owned purchase and the paid flag.
     */
    public static void resetForTests() {
        synchronized (OWNED) {
            OWNED.clear();
            nextFlowPaid = false;
        }
    }

    public boolean isReady() {
        return ready;
    }

    /**
     * Always reports OK and never calls onBillingServiceDisconnected, unlike Play, whose setup can
     * fail and whose connection can drop.
     */
    public void startConnection(BillingClientStateListener stateListener) {
        post(() -> {
            ready = true;
            stateListener.onBillingSetupFinished(result(BillingResponseCode.OK, ""));
        });
    }

    /**
     * Reads billing-catalogue.json instead of asking Play and never checks ready, whereas Play
     * answers SERVICE_DISCONNECTED before setup finishes.
     */
    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener detailsListener) {
        List<SkuDetails> found = new ArrayList<>();
        try (InputStream in = BillingClient.class.getResourceAsStream("/billing-catalogue.json")) {
            JSONArray products = new JSONArray(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            for (int i = 0; i < products.length(); i++) {
                JSONObject p = products.getJSONObject(i);
                if (p.getString("type").equals(params.type) && params.skus.contains(p.getString("id"))) {
                    found.add(new SkuDetails(new JSONObject()
                            .put("productId", p.getString("id"))
                            .put("type", p.getString("type"))
                            .put("title", p.getString("title"))
                            .put("price", p.getString("price"))
                            .put("price_amount_micros", p.getLong("micros"))
                            .put("price_currency_code", p.getString("currency")).toString()));
                }
            }
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("billing-catalogue.json is unreadable", e);
        }
        post(() -> detailsListener.onSkuDetailsResponse(result(BillingResponseCode.OK, ""), found));
    }

    /**
     * Returns OK once the flow has started (ITEM_ALREADY_OWNED when it cannot); the outcome goes
     * to the PurchasesUpdatedListener. Unpaid flows end as USER_CANCELED.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        // No purchase screen opens: the outcome comes from the nextFlowPaid flag rather than a
        // user, and the activity supplies only its package name.
        SkuDetails sku = params.skuDetails;
        BillingResult outcome;
        List<Purchase> purchases = null;
        synchronized (OWNED) {
            boolean paid = nextFlowPaid;
            nextFlowPaid = false;
            if (SkuType.INAPP.equals(sku.getType()) && owns(sku.getSku())) {
                outcome = result(BillingResponseCode.ITEM_ALREADY_OWNED, "Item is already owned.");
            } else if (!paid) {
                outcome = result(BillingResponseCode.USER_CANCELED, "User canceled the purchase.");
            } else {
                purchases = new ArrayList<>();
                purchases.add(buy(activity.getPackageName(), params));
                owned(sku.getType()).add(purchases.get(0));
                outcome = result(BillingResponseCode.OK, "");
            }
        }
        List<Purchase> delivered = purchases;
        post(() -> listener.onPurchasesUpdated(outcome, delivered));
        return outcome.getResponseCode() == BillingResponseCode.ITEM_ALREADY_OWNED
                ? outcome : result(BillingResponseCode.OK, "");
    }

    public void queryPurchasesAsync(String skuType, PurchasesResponseListener purchasesListener) {
        List<Purchase> purchases;
        synchronized (OWNED) {
            purchases = new ArrayList<>(owned(skuType));
        }
        post(() -> purchasesListener.onQueryPurchasesResponse(result(BillingResponseCode.OK, ""), purchases));
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener consumeListener) {
        boolean found = false;
        synchronized (OWNED) {
            for (List<Purchase> list : OWNED.values()) {
                found |= list.removeIf(p -> p.getPurchaseToken().equals(params.purchaseToken));
            }
        }
        BillingResult result = found ? result(BillingResponseCode.OK, "")
                : result(BillingResponseCode.ITEM_NOT_OWNED, "Item is not owned by the user.");
        post(() -> consumeListener.onConsumeResponse(result, params.purchaseToken));
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params,
                                    AcknowledgePurchaseResponseListener ackListener) {
        BillingResult result = result(BillingResponseCode.ITEM_NOT_OWNED, "Item is not owned by the user.");
        synchronized (OWNED) {
            for (List<Purchase> list : OWNED.values()) {
                for (int i = 0; i < list.size(); i++) {
                    if (list.get(i).getPurchaseToken().equals(params.purchaseToken)) {
                        list.set(i, list.get(i).acknowledged());
                        result = result(BillingResponseCode.OK, "");
                    }
                }
            }
        }
        BillingResult delivered = result;
        post(() -> ackListener.onAcknowledgePurchaseResponse(delivered));
    }

    private static List<Purchase> owned(String skuType) {
        return OWNED.computeIfAbsent(skuType, k -> new ArrayList<>());
    }

    private static boolean owns(String productId) {
        for (Purchase p : owned(SkuType.INAPP)) {
            if (p.getSkus().contains(productId)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Builds the purchase a paid flow reports, with Play's original JSON layout.
     */
    private static Purchase buy(String packageName, BillingFlowParams params) {
        Random random = new Random();
        try {
            JSONObject json = new JSONObject()
                    .put("orderId", String.format(Locale.US, "GPA.%04d-%04d-%04d-%05d", random.nextInt(10000),
                            random.nextInt(10000), random.nextInt(10000), random.nextInt(100000)))
                    .put("packageName", packageName)
                    .put("productId", params.skuDetails.getSku())
                    .put("purchaseTime", System.currentTimeMillis())
                    .put("purchaseState", 0)
                    .put("purchaseToken", UUID.randomUUID().toString())
                    .put("obfuscatedAccountId", params.accountId)
                    .put("obfuscatedProfileId", params.profileId);
            if (SkuType.SUBS.equals(params.skuDetails.getType())) {
                json.put("autoRenewing", true);
            }
            return new Purchase(json.put("acknowledged", false).toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static BillingResult result(int code, String debugMessage) {
        return new BillingResult(code, debugMessage);
    }

    private static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    public static class Builder {
        private PurchasesUpdatedListener listener;

        private Builder() {
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        /**
         * Never checks its input, unlike Play Billing, whose build throws IllegalArgumentException
         * when the context or listener is null or enablePendingPurchases was not called; here the
         * context is ignored and enablePendingPurchases does nothing.
         */
        public BillingClient build() {
            return new BillingClient(listener);
        }
    }
}
