/*
 * Runs Google Play in-app purchases and subscriptions for a game through one shared instance, and
 * reports every outcome to the game as named callbacks through SDKCallbackManager. A purchase goes
 * doPay or doSub, then a product query, then launchInappPurchase or launchSubPurchase, then
 * createOrder on an executor thread, which gets a server order id and only then opens the Play
 * billing flow. Play's result comes back to onPurchasesUpdated, which goes to handlePayment, then
 * verifyOrder, then a paidSuccess callback; the game then passes the tokens back to
 * completePurchase to consume or acknowledge them. Purchases left unfinished are found again
 * through init, doCheck or checkHistory, then getSubState, handlePurchase and verifyList, and
 * reach the game as incompleteList. init must run first, and the mutable fields are written from
 * billing callbacks, executor threads and the main handler without locking.
 */
package com.pelrara.bpi.order;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustEvent;
import com.android.billingclient.api.AccountIdentifiers;
import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.pelrara.bpi.BIPSDK;
import com.pelrara.bpi.bridge.SDKCallbackManager;
import com.pelrara.bpi.model.ConfigurationModel;
import com.facebook.appevents.AppEventsLogger;
import com.gameanalytics.sdk.GameAnalytics;
import com.google.gson.Gson;
import com.sensorsdata.analytics.android.sdk.SensorsDataAPI;

import app.bpi.MainHandler;
import app.bpi.storage.PreferenceStore;
import app.bpi.analytics.EventReporter;
import app.bpi.analytics.GameAnalyticsTracker;
import app.threads.try_.ExecutorHolder;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Currency;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BPIPayManager {
    public static final String TAG = "BPIPayManager";

    /**
     * Created lazily by the first getInstance call with a plain null check and no locking; it
     * lives for the rest of the process.
     */
    public static BPIPayManager instance;

    /**
     * Built in init. Most public entry points return early until initialized is true, but
     * getProducts has no such check and needs init to have run before it is called.
     */
    public BillingClient mBillingClient;
    /**
     * The activity given to init; it is used to launch the billing flow, to read the package name
     * for server URLs and as the context for PreferenceStore lookups.
     */
    public Activity activity;
    /**
     * The server order id from the latest successful create response, written on the executor
     * thread in createOrder. onPurchasesUpdated puts it in the cancel URL, so a cancel before any
     * order was created sends the empty string.
     */
    public String orderId = "";
    public boolean subsAvailable = false; //是否处于订阅有效期
    /**
     * Product ids of auto-renewing subscriptions, rebuilt by getSubState: ids are added when
     * autoRenewing is true, removed when it is false, and the list is cleared when Play returns no
     * subscriptions. add is not checked first, so an id can appear more than once; contains is
     * unaffected.
     */
    public final ArrayList<String> subIDs = new ArrayList<>();
    /**
     * SkuDetails of the product most recently passed to a launch method. reportEvent returns
     * without it, and logPurchaseSuccess falls back to it when its own price query gives nothing.
     */
    public SkuDetails details;
    public boolean initialized = false;
    public AppEventsLogger logger;
    /**
     * Set to true when a launch method goes ahead, and set back to false one second after
     * onPurchasesUpdated handles a result. While it is true, backAndGetSubStatus does nothing.
     */
    public boolean purchasing = false;
    /**
     * The "scene" value from the latest doPay or doSub input. It is sent with every analytics
     * event, so a second purchase started before the first finishes changes the scene logged for
     * both.
     */
    public String purchaseScene = "";


    /**
     * Returns the shared instance and creates it on the first call; the instance does no billing
     * work until init is called on it.
     */
    public static BPIPayManager getInstance() {
        if (instance == null) {
            instance = new BPIPayManager();
        }
        return instance;
    }

    /**
     * Must run before any other entry point. initialized means this method ran, not that the
     * billing connection succeeded. On setup, the subscription state is queried and the configured
     * product lists are sent to the game.
     */
    public void init(Activity activity) {
        this.activity = activity;
        logger = AppEventsLogger.newLogger(activity);
        // Every result of a billing flow launched on this client comes back through this listener,
        // whichever launch method started it.
        PurchasesUpdatedListener purchasesUpdatedListener =
                (billingResult, purchases) -> {
                    onPurchasesUpdated(billingResult, purchases);
                };
        // Set before any connection attempt, so it means only that mBillingClient exists. Entry
        // points called before setup finishes find isReady false and start their own connection.
        initialized = true;
        // Pending purchases are enabled, so such purchases come back with a non-PURCHASED state;
        // handlePayment and handlePurchase skip them.
        mBillingClient = BillingClient.newBuilder(
                activity)
                .setListener(purchasesUpdatedListener)
                .enablePendingPurchases()
                .build();
        // A client that was just built has not connected yet, so the startConnection branch is the
        // usual path.
        if (mBillingClient.isReady()) {
            getSubState(false);
            getProducts();
        } else {
            // The setup callback queries subscription state and product lists whatever the
            // response code. A disconnect is ignored here; later calls reconnect when they find
            // isReady false.
            mBillingClient.startConnection(new BillingClientStateListener() {
                @Override
                public void onBillingSetupFinished(BillingResult billingResult) {
                    getSubState(false);
                    getProducts();
                }

                @Override
                public void onBillingServiceDisconnected() {
                }
            });
        }
    }


    /**
     * Handles Play's result for the current billing flow. On OK the purchases go on to
     * verification; every other code tells the game paidCancel and asks the server to cancel the
     * order.
     */
    private void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        Log.e(TAG, "response==" + billingResult.getResponseCode());
        // Built before the switch from the orderId field as it stands now, so all three failure
        // branches share the same URL for the order that createOrder last created.
        String cancelUrl = BIPSDK.getInstance().getBaseURL() + "/goopy?action=cancel&order_id=" + orderId;
        switch (billingResult.getResponseCode()) {
            case BillingClient.BillingResponseCode.OK:
                if (purchases == null) {
                    return;
                }
                handlePayment(purchases);
                break;
            // After telling the game and the server, it checks owned in-app purchases again
            // without refreshing product lists. Unconsumed items therefore reach the server
            // through verify_list and the game through incompleteList.
            case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
                reportEvent("purchase_fail", "item_already_owned");
                SDKCallbackManager.getInstance().callbackToGame("paidCancel", "");
                ExecutorHolder.getInstance().getExecutor().execute(() -> cancelOrder(cancelUrl));
                checkHistory(false);
                break;
            case BillingClient.BillingResponseCode.USER_CANCELED:
                reportEvent("purchase_fail", "cancel");
                SDKCallbackManager.getInstance().callbackToGame("paidCancel", "");
                ExecutorHolder.getInstance().getExecutor().execute(() -> cancelOrder(cancelUrl));
                break;
            default:
                // Handle any other error codes.
                reportEvent("purchase_fail", billingResult.getDebugMessage() + "::" + billingResult.getResponseCode());
                SDKCallbackManager.getInstance().callbackToGame("paidCancel", "");
                ExecutorHolder.getInstance().getExecutor().execute(() -> cancelOrder(cancelUrl));
                break;
        }
        // Posted on the main handler, so purchasing stays true for one more second after every
        // branch except the early return above.
        MainHandler.getHandler().postDelayed(() -> resetPurchasing(), 1000);
    }

    //上报购买成功事件到Facebook Analytics for Apps
    private void logPurchaseSuccess(final String productId) {
        // logger is only null before init has run.
        if (logger == null) {
            return;
        }
        ArrayList<String> skuList = new ArrayList<>();
        skuList.add(productId);
        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
        params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);
        mBillingClient.querySkuDetailsAsync(params.build(),
                (billingResult, skuDetailsList) -> {
                    String amount = "";
                    String currencyCode = "";
                    String productName = "";
                    int revenue = 0;
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && skuDetailsList != null && skuDetailsList.size() != 0) {
                        SkuDetails skuDetails = skuDetailsList.get(0);
                        long priceAmountMicros = skuDetails.getPriceAmountMicros();
                        // Worked example: 1990000 micros gives revenue 199 and amount "1.99". So
                        // revenue is the price in hundredths of the currency unit, and amount is
                        // the decimal amount.
                        revenue = (int) (priceAmountMicros / 10000);
                        amount = Double.toString(priceAmountMicros / 1000000d);
                        currencyCode = skuDetails.getPriceCurrencyCode();
                        productName = skuDetails.getTitle();
                    } else if (details != null) {
                        long priceAmountMicros = details.getPriceAmountMicros();
                        revenue = (int) (priceAmountMicros / 10000);
                        amount = Double.toString(priceAmountMicros / 1000000d);
                        currencyCode = details.getPriceCurrencyCode();
                        productName = details.getTitle();
                    }
                    // Nothing is logged when neither the lookup nor details gives a price and
                    // currency, for example when details is null and the lookup fails.
                    if ((!TextUtils.isEmpty(amount)) && (!TextUtils.isEmpty(currencyCode))) {
                        Bundle parameters = new Bundle();
                        parameters.putString("fb_content_id", productId);
                        // The BigDecimal is built from the Double string, for example "1.99", so
                        // the value Facebook receives matches amount as written.
                        logger.logPurchase(new BigDecimal(amount), Currency.getInstance(currencyCode), parameters);
                        Log.e(TAG, "logPurchaseSuccess::" + amount + "::" + currencyCode);

                        //Game Analytics Business Event
                        GameAnalytics.addBusinessEvent(currencyCode, revenue, productName, productId, purchaseScene);

                        //Adjust
                        String eventToken = ConfigurationModel.getConfig().getGooglePayModel().getEventToken();
                        // An empty event token skips only the Adjust step; the Facebook and
                        // GameAnalytics events have already been sent.
                        if (TextUtils.isEmpty(eventToken)) {
                            return;
                        }
                        AdjustEvent adjustEvent = new AdjustEvent(eventToken);
                        // Adjust gets the decimal amount parsed back from the same string, for
                        // example 1.99 and the currency code, not the hundredths used by
                        // GameAnalytics.
                        adjustEvent.setRevenue(Double.parseDouble(amount), currencyCode);
                        Adjust.trackEvent(adjustEvent);
                    }
                });
    }

    /**
     * Verifies purchases from a live billing flow one at a time: each PURCHASED entry gets its own
     * verify request on the executor. Pending entries are skipped. The order id and uid are read
     * back from the account identifiers that createOrder and the launch methods set on the flow.
     */
    private void handlePayment(List<Purchase> purchases) {
        for (Purchase purchase : purchases) {
            if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                if (purchase.getSkus().isEmpty()) {
                    return;
                }
                AccountIdentifiers accountIdentifiers = purchase.getAccountIdentifiers();
                if (accountIdentifiers == null) {
                    return;
                }
                try {
                    // This local orderId hides the field. It holds the profile id that createOrder
                    // set to the server order id before launching the flow.
                    String orderId = accountIdentifiers.getObfuscatedProfileId();
                    String gaid = PreferenceStore.getString(activity, "gaid", orderId);
                    String uid = accountIdentifiers.getObfuscatedAccountId();
                    String jsonStr = purchase.getOriginalJson();
                    String productId = purchase.getSkus().get(0);
                    Log.e(TAG, "handlePayment==" + purchase.getOriginalJson());
                    // Any purchase whose original JSON has the text autoRenewing is treated as a
                    // subscription. All other purchases go down the consumable in-app path.
                    if (jsonStr.contains("autoRenewing")) {
                        // A subscription that is already acknowledged is not sent for verification
                        // again.
                        if (!purchase.isAcknowledged()) {
                            String token = purchase.getPurchaseToken();
                            JSONObject tokenObject = new JSONObject();
                            tokenObject.put("token", token);
                            tokenObject.put("product", productId);
                            tokenObject.put("order_type", "subs");
                            JSONArray tokenArray = new JSONArray();
                            tokenArray.put(tokenObject);
                            // The token goes both in the query string and in the JSON array. The
                            // array, with keys token, product and order_type, is what verifyOrder
                            // passes to the game as paidSuccess, and completePurchase later reads
                            // order_type and token from it.
                            String serverUrl = BIPSDK.getInstance().getBaseURL() + "/goopy?action=verify&order_id=" + orderId + "&uid=" +
                                    uid + "&gaid=" + gaid + "&package=" + activity.getPackageName() + "&product_id=" + productId + "&order_type=subs&token=" + token;
                            ExecutorHolder.getInstance().getExecutor().execute(() -> verifyOrder(serverUrl, tokenArray.toString()));
                        }
                    } else { //非订阅，消耗
                        String token = purchase.getPurchaseToken();
                        JSONObject tokenObject = new JSONObject();
                        tokenObject.put("token", token);
                        tokenObject.put("product", productId);
                        tokenObject.put("order_type", "inapp");
                        JSONArray tokenArray = new JSONArray();
                        tokenArray.put(tokenObject);
                        String serverUrl = BIPSDK.getInstance().getBaseURL() + "/goopy?action=verify&order_id=" + orderId + "&uid=" +
                                uid + "&gaid=" + gaid + "&package=" + activity.getPackageName() + "&product_id=" + productId + "&order_type=inapp&token=" + token;
                        ExecutorHolder.getInstance().getExecutor().execute(() -> verifyOrder(serverUrl, tokenArray.toString()));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * The batch form used for purchases found by querying the client rather than from a live flow.
     * Qualifying purchases are gathered into one array with keys token, product_id, order_id, uid
     * and order_type, then sent as the body of a single verify_list request.
     */
    private void handlePurchase(List<Purchase> purchases) {
        JSONArray tokenArray = new JSONArray();
        // When no gaid is stored, "0000" is used as the default.
        String gaid = PreferenceStore.getString(activity, "gaid", "0000");
        for (Purchase purchase : purchases) {
            if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                if (purchase.getSkus().isEmpty()) {
                    return;
                }
                AccountIdentifiers accountIdentifiers = purchase.getAccountIdentifiers();
                if (accountIdentifiers == null) {
                    return;
                }
                try {
                    String orderId = accountIdentifiers.getObfuscatedProfileId();
                    String uid = accountIdentifiers.getObfuscatedAccountId();
                    String jsonStr = purchase.getOriginalJson();

                    String productId = purchase.getSkus().get(0);
                    Log.e(TAG, "handlePurchase==" + jsonStr);
                    if (jsonStr.contains("autoRenewing")) {
                        if (!purchase.isAcknowledged()) {
                            String token = purchase.getPurchaseToken();
                            JSONObject tokenObject = new JSONObject();
                            tokenObject.put("token", token);
                            tokenObject.put("product_id", productId);
                            tokenObject.put("order_id", orderId);
                            tokenObject.put("uid", uid);
                            tokenObject.put("order_type", "subs");
                            tokenArray.put(tokenObject);
                        }
                    } else { //非订阅，消耗
                        String token = purchase.getPurchaseToken();
                        JSONObject tokenObject = new JSONObject();
                        tokenObject.put("token", token);
                        tokenObject.put("product_id", productId);
                        tokenObject.put("order_id", orderId);
                        tokenObject.put("uid", uid);
                        tokenObject.put("order_type", "inapp");
                        tokenArray.put(tokenObject);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        // No request is made when nothing qualified, for example when every subscription in the
        // list was already acknowledged.
        if (tokenArray.length() != 0) {
            String serverUrl = BIPSDK.getInstance().getBaseURL() + "/goopy?action=verify_list&gaid=" + gaid + "&package=" + activity.getPackageName();
            String arrayStr = tokenArray.toString();
            ExecutorHolder.getInstance().getExecutor().execute(() -> verifyList(serverUrl, arrayStr));
        }
    }

    /**
     * Builds the parameters from details, the last product launched, not from the product in the
     * event. For example, 1990000 price micros is sent as purchase_price 1.99. The same map goes
     * to both trackers.
     */
    private void reportEvent(String eventName, String failType) {
        if (details == null) {
            return;
        }
        HashMap<String, Object> parameters = new HashMap<>();
        String productId = details.getSku();
        parameters.put("purchase_id", productId);
        parameters.put("purchase_scene", purchaseScene);
        parameters.put("purchase_type", details.getType());
        parameters.put("purchase_currency_code", details.getPriceCurrencyCode());
        double amount = details.getPriceAmountMicros() / 1000000d;
        parameters.put("purchase_price", amount);
        // Submit and success events pass an empty failType, so they have no purchase_failtype key.
        if (!TextUtils.isEmpty(failType)) {
            parameters.put("purchase_failtype", failType);
        }

        EventReporter.getInstance().trackSensorsEvent(eventName, parameters);
        GameAnalyticsTracker.getInstance().trackEventWithParams(eventName, parameters);
    }

    /**
     * Returns true only if the last getSubState left the flag true and the id is in subIDs. Each
     * purchase in the loop overwrites the flag, so with subscription A renewing and B listed after
     * it not renewing, the flag ends false and subsAvailable("A") returns false.
     */
    public boolean subsAvailable(String productId) {
        if (TextUtils.isEmpty(productId)) {
            return false;
        }
        Log.e(TAG, "subsAvailable::" + productId);
        if (!subsAvailable) {
            return false;
        }
        return subIDs.contains(productId);
    }

    /**
     * The recovery entry point. Through checkHistory(true) it verifies leftover purchases,
     * refreshes subscription state and sends the product lists to the game again.
     */
    public void doCheck() {
        if (!initialized) {
            return;
        }
        if (mBillingClient.isReady()) {
            checkHistory(true);
        } else {
            mBillingClient.startConnection(new BillingClientStateListener() {
                @Override
                public void onBillingSetupFinished(BillingResult billingResult) {
                    checkHistory(true);
                }

                @Override
                public void onBillingServiceDisconnected() {
                }
            });
        }
    }

    /**
     * Starts up to three independent asynchronous queries: owned INAPP purchases, subscription
     * state, and optionally product lists. Their callbacks can arrive in any order. Unacknowledged
     * subscriptions are picked up through getSubState(false), not through this INAPP query. A
     * non-OK response is ignored.
     */
    private void checkHistory(boolean getProduct) {
        mBillingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP, (billingResult, results) -> {
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                if (!results.isEmpty()) {
                    handlePurchase(results);
                }
            }
        });

        getSubState(false);

        if (getProduct) {
            getProducts();
        }
    }

    /**
     * Refreshes subscription state only, and does nothing while a purchase is in progress. Because
     * it passes false, unacknowledged subscriptions found here are also sent to verify_list.
     */
    public void backAndGetSubStatus() {
        if (!initialized) {
            return;
        }
        if (purchasing) {
            return;
        }
        if (mBillingClient.isReady()) {
            getSubState(false);
        } else {
            mBillingClient.startConnection(new BillingClientStateListener() {
                @Override
                public void onBillingSetupFinished(BillingResult billingResult) {
                    getSubState(false);
                }

                @Override
                public void onBillingServiceDisconnected() {
                }
            });
        }
    }

    /**
     * Expects JSON with string keys "product" and "scene". If either is missing, the JSONException
     * is reported to the game as paidError with its message. The scene is stored before the
     * initialized check, so even an ignored call replaces purchaseScene.
     */
    public void doPay(String productData) {
        try {
            JSONObject object = new JSONObject(productData);
            String productId = object.getString("product");
            purchaseScene = object.getString("scene");
            if (!initialized) {
                return;
            }
            if (mBillingClient.isReady()) {
                doQuery(productId);
            } else {
                // Connection failures are reported as paidError, prefixed so the game can tell
                // them apart from a missing product, which sends the bare id.
                mBillingClient.startConnection(new BillingClientStateListener() {
                    @Override
                    public void onBillingServiceDisconnected() {
                        SDKCallbackManager.getInstance().callbackToGame("paidError", "BillingServiceDisconnected::" + productId);
                    }

                    @Override
                    public void onBillingSetupFinished(BillingResult billingResult) {
                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                            doQuery(productId);
                        } else {
                            SDKCallbackManager.getInstance().callbackToGame("paidError", "billingResult::" + productId);
                        }
                    }
                });
            }
        } catch (JSONException e) {
            e.printStackTrace();
            SDKCallbackManager.getInstance().callbackToGame("paidError", e.getMessage());
        }
    }

    /**
     * Sends the configured product and subscription lists to the game. Without a GooglePayModel in
     * the configuration it does nothing, and its connection listener queries only when setup
     * returns OK.
     */
    public void getProducts() {
        ConfigurationModel.GooglePayModel googlePayModel = ConfigurationModel.getConfig().getGooglePayModel();
        if (googlePayModel == null) {
            return;
        }
        if (mBillingClient.isReady()) {
            doQuery(googlePayModel);
        } else {
            mBillingClient.startConnection(new BillingClientStateListener() {
                @Override
                public void onBillingSetupFinished(BillingResult billingResult) {
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        doQuery(googlePayModel);
                    }
                }

                @Override
                public void onBillingServiceDisconnected() {
                }
            });
        }
    }

    /**
     * Runs two independent queries: the configured INAPP ids produce a "productList" callback and
     * the SUBS ids produce a "subList" callback. Each payload is a JSON array of the original
     * SkuDetails JSON objects. An empty or missing id array skips that query, and an empty result
     * sends nothing.
     */
    private void doQuery(ConfigurationModel.GooglePayModel googlePayModel) {
        String[] idArr = googlePayModel.getProductIDs();
        if (idArr != null && idArr.length != 0) {
            List<String> skuList = Arrays.asList(idArr);
            SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
            params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);

            mBillingClient.querySkuDetailsAsync(params.build(),
                    (billingResult, skuDetailsList) -> {
                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && skuDetailsList != null) {
                            if (skuDetailsList.isEmpty()) {
                                return;
                            }
                            // Parsing each original JSON string into an Object turns it into maps,
                            // so toJson writes an array of objects rather than an array of quoted
                            // strings.
                            Gson gson = new Gson();
                            ArrayList<Object> objects = new ArrayList<>();
                            for (SkuDetails skuDetails : skuDetailsList) {
                                objects.add(gson.fromJson(skuDetails.getOriginalJson(), Object.class));
                            }
                            String productJson = gson.toJson(objects);
                            SDKCallbackManager.getInstance().callbackToGame("productList", productJson);
                            Log.e(TAG, "doQuery==" + productJson);
                        } else {
                            Log.e(TAG, "code != OK");
                        }
                    }
            );
        }
        String[] subIDs = googlePayModel.getSubIDs();
        if (subIDs != null && subIDs.length != 0) {
            List<String> subList = Arrays.asList(subIDs);
            SkuDetailsParams.Builder subBuilder = SkuDetailsParams.newBuilder();
            subBuilder.setSkusList(subList).setType(BillingClient.SkuType.SUBS);

            mBillingClient.querySkuDetailsAsync(subBuilder.build(),
                    (billingResult, skuDetailsList) -> {
                        // The null check comes before the response code check because the error
                        // log below calls size on the list.
                        if (skuDetailsList == null) {
                            return;
                        }
                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                            if (skuDetailsList.isEmpty()) {
                                return;
                            }
                            Gson gson = new Gson();
                            ArrayList<Object> objects = new ArrayList<>();
                            for (SkuDetails skuDetails : skuDetailsList) {
                                objects.add(gson.fromJson(skuDetails.getOriginalJson(), Object.class));
                            }
                            String subListJson = gson.toJson(objects);
                            SDKCallbackManager.getInstance().callbackToGame("subList", subListJson);
                            Log.e(TAG, "subListJson==" + subListJson);
                        } else {
                            Log.e(TAG, "code==" + billingResult.getResponseCode() + ", size==" + skuDetailsList.size());
                        }
                    }
            );
        }
    }

    /**
     * Takes the JSON array the game received with paidSuccess or incompleteList: entries with
     * order_type and token. "subs" entries are acknowledged and all others are consumed.
     */
    public void completePurchase(String tokenJson) {
        // Each entry's order_type and token are read with getString, so an entry missing either
        // key throws. The catch wraps the whole loop, so the entries after it are skipped.
        if (!initialized) {
            return;
        }
        try {
            JSONArray jsonArray = new JSONArray(tokenJson);
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject object = jsonArray.getJSONObject(i);
                String orderType = object.getString("order_type");
                String token = object.getString("token");
                // SkuType.SUBS is the string "subs", which matches the order_type written by
                // handlePayment and handlePurchase. Any other value, including "inapp", is
                // consumed. The results are only logged.
                if (BillingClient.SkuType.SUBS.equals(orderType)) {
                    AcknowledgePurchaseParams acknowledgePurchaseParams =
                            AcknowledgePurchaseParams.newBuilder()
                                    .setPurchaseToken(token)
                                    .build();
                    mBillingClient.acknowledgePurchase(acknowledgePurchaseParams,
                            billingResult -> Log.e(TAG, "acknowledgePurchase==" + billingResult.getResponseCode()));
                } else {
                    ConsumeParams consumeParams =
                            ConsumeParams.newBuilder()
                                    .setPurchaseToken(token)
                                    .build();
                    ConsumeResponseListener listener = (billingResult, purchaseToken) -> Log.e(TAG, "consumeAsync==" + billingResult.getResponseCode());
                    mBillingClient.consumeAsync(consumeParams, listener);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Queries subscription purchases and reports their state to the game. isPaySuccess is true
     * only from verifyOrder; it skips handlePurchase so that a subscription just verified is not
     * sent again to verify_list while it is still unacknowledged.
     */
    private void getSubState(boolean isPaySuccess) {
        mBillingClient.queryPurchasesAsync(BillingClient.SkuType.SUBS, (billingResult, purchasesList) -> {
            int responseCode = billingResult.getResponseCode();
            if (responseCode == BillingClient.BillingResponseCode.OK) {
                if (purchasesList.isEmpty()) {
                    SDKCallbackManager.getInstance().callbackToGame("subsAvailable", "false");
                    subsAvailable = false;
                    subIDs.clear();
                } else {
                    // With false, unacknowledged subscriptions in this list are sent for
                    // verification as a batch before the state is reported.
                    if (!isPaySuccess) {
                        handlePurchase(purchasesList);
                    }
                    JSONArray subsArray;
                    try {
                        subsArray = new JSONArray();
                        for (Purchase purchase : purchasesList) {
                            JSONObject obj = new JSONObject();
                            // A parse error, or a missing autoRenewing or purchaseState key,
                            // throws a JSONException. The catch sets the flag false and sends
                            // "false", but it does not send subsAvailableArray and it leaves
                            // subIDs as they were.
                            JSONObject jsonObject = new JSONObject(purchase.getOriginalJson());
                            String subProduct = purchase.getSkus().get(0);
                            obj.put("productId", subProduct);
                            boolean autoRenew = jsonObject.getBoolean("autoRenewing");
                            int purchaseState = jsonObject.getInt("purchaseState");
                            // Each purchase sends its own subsAvailable callback and overwrites
                            // the flag, so the game may get several true or false values in one
                            // pass. The array sent afterwards gives the result for each product.
                            if (autoRenew) {
                                obj.put("subsAvailable", true);
                                subIDs.add(subProduct);
                                SDKCallbackManager.getInstance().callbackToGame("subsAvailable", "true");
                                // startTime is the purchaseTime value from Play's purchase JSON,
                                // sent as a decimal string.
                                SDKCallbackManager.getInstance().callbackToGame("startTime", "" + jsonObject.getLong("purchaseTime"));
                                subsAvailable = true;
                            } else {
                                obj.put("subsAvailable", false);
                                subIDs.remove(subProduct);
                                SDKCallbackManager.getInstance().callbackToGame("subsAvailable", "false");
                                Log.e(TAG, "No Subs");
                                subsAvailable = false;
                            }
                            subsArray.put(obj);
                        }
                        SDKCallbackManager.getInstance().callbackToGame("subsAvailableArray", subsArray.toString());
                    } catch (JSONException e) {
                        subsAvailable = false;
                        SDKCallbackManager.getInstance().callbackToGame("subsAvailable", "false");
                        e.printStackTrace();
                    }
                }
            } else {
                // subIDs is left as it was on a failed query, but subsAvailable(productId) still
                // returns false because it checks the flag first.
                subsAvailable = false;
                Log.e(TAG, "responseCode==" + responseCode);
                SDKCallbackManager.getInstance().callbackToGame("subsAvailable", "false");
            }
        });
    }

    /**
     * Queries a single INAPP product id, and the result goes straight to launchInappPurchase on
     * the billing callback.
     */
    private void doQuery(String productId) {
        ArrayList<String> skuList = new ArrayList<>();
        skuList.add(productId);
        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
        params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);
        mBillingClient.querySkuDetailsAsync(params.build(),
                (billingResult, skuDetailsList) -> launchInappPurchase(productId, billingResult, skuDetailsList));
    }

    /**
     * Marks a purchase as in progress and stores details before any server call. The Play flow
     * itself opens only after createOrder gets an order id. The Sensors distinct id becomes the
     * flow's account id and comes back to handlePayment as uid.
     */
    private void launchInappPurchase(String productId, BillingResult billingResult, List<SkuDetails> skuDetailsList) {
        int code = billingResult.getResponseCode();
        if (code == BillingClient.BillingResponseCode.OK && skuDetailsList != null) {
            if (skuDetailsList.size() != 0) {
                purchasing = true;
                details = skuDetailsList.get(0);
                String inappJson = details.getOriginalJson();
                Log.e(TAG, "inappJson==" + inappJson);
                String uid = SensorsDataAPI.sharedInstance().getDistinctId();
                String gaid = PreferenceStore.getString(activity, "gaid", orderId);
                BillingFlowParams.Builder builder = BillingFlowParams.newBuilder()
                        .setSkuDetails(details)
                        .setObfuscatedAccountId(uid);

                // The create request carries the whole product description in its query string and
                // has no body. createOrder receives the builder still missing the profile id,
                // which it fills in with the server order id.
                String createUrl = BIPSDK.getInstance().getBaseURL() + "/goopy?action=create&uid=" + uid + "&gaid=" + gaid
                        + "&package=" + activity.getPackageName() + "&product_id=" + details.getSku() + "&order_type=" + details.getType()
                        + "&title=" + details.getTitle() + "&price=" + details.getPrice()
                        + "&micros=" + details.getPriceAmountMicros() + "&currency=" + details.getPriceCurrencyCode();
                ExecutorHolder.getInstance().getExecutor().execute(() -> createOrder(createUrl, builder));
                // Only the in-app path reports purchase_submit; launchSubPurchase has no such
                // call.
                reportEvent("purchase_submit", "");
            } else {
                Log.e(TAG, "size == 0");
                SDKCallbackManager.getInstance().callbackToGame("paidError", productId);
            }
        } else {
            Log.e(TAG, "code == " + code);
            SDKCallbackManager.getInstance().callbackToGame("paidError", productId);
        }
    }

    /**
     * Runs from the handler posted one second after onPurchasesUpdated, which allows
     * backAndGetSubStatus to query again.
     */
    private void resetPurchasing() {
        purchasing = false;
    }

    /**
     * Same input contract as doPay. The raw JSON is passed on and parsed again in doQuerySub.
     */
    public void doSub(String subData) {
        // The initialized check comes before parsing, unlike doPay, so an ignored call leaves
        // purchaseScene unchanged.
        if (!initialized) {
            return;
        }
        try {
            JSONObject object = new JSONObject(subData);
            String productId = object.getString("product");
            purchaseScene = object.getString("scene");
            if (mBillingClient.isReady()) {
                doQuerySub(subData);
            } else {
                mBillingClient.startConnection(new BillingClientStateListener() {
                    @Override
                    public void onBillingSetupFinished(BillingResult billingResult) {
                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                            doQuerySub(subData);
                        } else {
                            SDKCallbackManager.getInstance().callbackToGame("paidError", "billingResult::" + productId);
                        }
                    }

                    @Override
                    public void onBillingServiceDisconnected() {
                        SDKCallbackManager.getInstance().callbackToGame("paidError", "BillingServiceDisconnected::" + productId);
                    }
                });
            }
        } catch (JSONException e) {
            e.printStackTrace();
            SDKCallbackManager.getInstance().callbackToGame("paidError", e.getMessage());
        }
    }

    /**
     * Parses the raw input again and sets purchaseScene a second time. A parse failure here is
     * reported as paidError just as in doSub.
     */
    private void doQuerySub(String subData) {
        try {
            JSONObject object = new JSONObject(subData);
            String subId = object.getString("product");
            purchaseScene = object.getString("scene");
            ArrayList<String> skuList = new ArrayList<>();
            skuList.add(subId);
            SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
            params.setSkusList(skuList).setType(BillingClient.SkuType.SUBS);

            mBillingClient.querySkuDetailsAsync(params.build(),
                    (billingResult, skuDetailsList) -> launchSubPurchase(subId, billingResult, skuDetailsList));
        } catch (JSONException e) {
            e.printStackTrace();
            SDKCallbackManager.getInstance().callbackToGame("paidError", e.getMessage());
        }
    }

    /**
     * Works like launchInappPurchase but with the SUBS details. On a non-OK response it sends
     * paidError with an empty string rather than the product id.
     */
    private void launchSubPurchase(String subId, BillingResult billingResult, List<SkuDetails> skuDetailsList) {
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && skuDetailsList != null) {
            if (skuDetailsList.size() != 0) {
                purchasing = true;
                details = skuDetailsList.get(0);
                String subJson = details.getOriginalJson();
                Log.e(TAG, "subJson==" + subJson);
                String uid = SensorsDataAPI.sharedInstance().getDistinctId();
                String gaid = PreferenceStore.getString(activity, "gaid", orderId);
                BillingFlowParams.Builder flowParamsBuilder = BillingFlowParams.newBuilder()
                        .setSkuDetails(details)
                        .setObfuscatedAccountId(uid);
                String createUrl = BIPSDK.getInstance().getBaseURL() + "/goopy?action=create&uid=" + uid + "&gaid=" + gaid
                        + "&package=" + activity.getPackageName() + "&product_id=" + details.getSku() + "&order_type=" + details.getType()
                        + "&title=" + details.getTitle() + "&price=" + details.getPrice()
                        + "&micros=" + details.getPriceAmountMicros() + "&currency=" + details.getPriceCurrencyCode();
                ExecutorHolder.getInstance().getExecutor().execute(() -> createOrder(createUrl, flowParamsBuilder));
            } else {
                SDKCallbackManager.getInstance().callbackToGame("paidError", subId);
            }
        } else {
            Log.e(TAG, "code != 0");
            SDKCallbackManager.getInstance().callbackToGame("paidError", "");
        }
    }

    /**
     * 异步创建订单
     */
    private void createOrder(String createUrl, BillingFlowParams.Builder flowParamsBuilder) {
        // Runs on the executor thread. It launches the billing flow only when the HTTP status is
        // 200, the JSON code is 200 and a data object is present. Any other code 200 response
        // launches nothing; a non-200 HTTP status only logs the body, and a JSON code other than
        // 200 sends paidError with the server message.
        Log.e(TAG, "createOrder::" + createUrl);
        HttpURLConnection conn = null;
        BufferedReader bufferedReader = null;
        try {
            URL url = new URL(createUrl);
            conn = (HttpURLConnection) url.openConnection();
            //超时
            conn.setReadTimeout(30000);
            conn.setRequestMethod("POST");
            InputStream is;
            // getResponseCode sends the request. A non-200 status reads the error stream; if that
            // is null, the reader below throws and the catch reports paidError.
            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                is = conn.getInputStream();
            } else {
                is = conn.getErrorStream();
            }

            bufferedReader = new BufferedReader(new InputStreamReader(is));
            StringBuffer buffer = new StringBuffer();
            String line = "";
            while ((line = bufferedReader.readLine()) != null) {
                buffer.append(line);
            }
            String result = buffer.toString();
            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                JSONObject jsonObject = new JSONObject(result);
                int code = jsonObject.optInt("code");
                if (code != 200) {
                    String msg = jsonObject.optString("message");
                    SDKCallbackManager.getInstance().callbackToGame("paidError", msg);
                } else {
                    JSONObject dataObj = jsonObject.optJSONObject("data");
                    if (dataObj != null) {
                        // Written from this executor thread and read later by onPurchasesUpdated
                        // on Play's callback to build the cancel URL.
                        orderId = dataObj.optString("order_id");
                        // The server order id travels through Play as the profile id, which is how
                        // handlePayment gets it back for the verify URL.
                        BillingFlowParams flowParams = flowParamsBuilder.setObfuscatedProfileId(orderId)
                                .build();
                        // The flow is launched from this background thread. A failing launch
                        // result is only logged, so the game gets no callback from it.
                        BillingResult billingResult = mBillingClient.launchBillingFlow(activity, flowParams);
                        int billingResultCode = billingResult.getResponseCode();
                        Log.d(TAG, "orderId::" + orderId + ",result billingCode==" + billingResultCode);
                    }
                }
            }
            Log.e(TAG, "create order result = " + result);
        } catch (Exception e) {
            // Any exception, including a malformed response body, is reported both to the game as
            // paidError and to Sensors as create_order_error.
            SDKCallbackManager.getInstance().callbackToGame("paidError", e.getMessage());
            e.printStackTrace();
            HashMap<String, Object> parameters = new HashMap<>();
            parameters.put("error_msg", e.getMessage());
            EventReporter.getInstance().trackSensorsEvent("create_order_error", parameters);
        } finally {
            if (bufferedReader != null) {
                try {
                    bufferedReader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Runs on the executor for one purchase. On success it reports purchase_success, sends the
     * token array from handlePayment to the game as paidSuccess, refreshes subscription state
     * without verifying again, and logs revenue for the product_id returned by the server.
     */
    private void verifyOrder(String verifyUrl, String jsonStr) {
        Log.e(TAG, "verifyOrder::" + verifyUrl);
        HttpURLConnection conn = null;
        BufferedReader bufferedReader = null;
        try {
            URL url = new URL(verifyUrl);
            conn = (HttpURLConnection) url.openConnection();
            //超时
            conn.setReadTimeout(30000);
            conn.setRequestMethod("POST");
            InputStream is;
            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                is = conn.getInputStream();
            } else {
                is = conn.getErrorStream();
            }

            bufferedReader = new BufferedReader(new InputStreamReader(is));
            StringBuffer buffer = new StringBuffer();
            String line = "";
            while ((line = bufferedReader.readLine()) != null) {
                buffer.append(line);
            }
            String result = buffer.toString();
            Log.e(TAG, "verify order result = " + result);
            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                JSONObject jsonObject = new JSONObject(result);
                // This uses getInt, unlike the optInt in the other requests, so a response without
                // a numeric code throws and reaches the game as paidError through the catch.
                int code = jsonObject.getInt("code");
                if (code == 200) {
                    JSONObject dataObj = jsonObject.optJSONObject("data");
                    if (dataObj != null) {
                        String productId = dataObj.optString("product_id");
                        // reportEvent describes details, the last product launched, while
                        // logPurchaseSuccess uses the product_id from the server.
                        reportEvent("purchase_success", "");
                        SDKCallbackManager.getInstance().callbackToGame("paidSuccess", jsonStr);
                        getSubState(true);
                        logPurchaseSuccess(productId);
                    }
                } else if (code == 40009) {
                    //订单取消了，相当于取消
                    SDKCallbackManager.getInstance().callbackToGame("paidCancel", "");
                } else {
                    String msg = jsonObject.optString("message");
                    SDKCallbackManager.getInstance().callbackToGame("paidError", msg);
                }
            } else {
                // A non-200 HTTP status passes the raw response body to the game as the error
                // text.
                SDKCallbackManager.getInstance().callbackToGame("paidError", result);
            }
        } catch (Exception e) {
            SDKCallbackManager.getInstance().callbackToGame("paidError", e.getMessage());
            Log.e(TAG, "verify order Exception = ");
            e.printStackTrace();
            HashMap<String, Object> parameters = new HashMap<>();
            parameters.put("error_msg", e.getMessage());
            EventReporter.getInstance().trackSensorsEvent("verify_order_error", parameters);
        } finally {
            if (bufferedReader != null) {
                try {
                    bufferedReader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * The only request here that sends a JSON body: the array built by handlePurchase. A data
     * array in a code 200 reply is passed to the game as incompleteList, in the entry format
     * completePurchase accepts, and revenue is logged for each entry. Failures are only tracked,
     * and the game gets no callback.
     */
    private void verifyList(String verifyUrl, String jsonStr) {
        Log.e(TAG, "verifyList::" + verifyUrl);
        HttpURLConnection conn = null;
        BufferedReader bufferedReader = null;
        OutputStream os = null;
        try {
            URL url = new URL(verifyUrl);
            conn = (HttpURLConnection) url.openConnection();
            conn.setReadTimeout(30000);
            conn.setDoOutput(true);//设置此方法,允许向服务器输出内容
            conn.setRequestMethod("POST");
            //设置请求头
            conn.setRequestProperty("Content-Type", "application/json");
            os = conn.getOutputStream();
            // getBytes with no argument uses the platform default charset, which is UTF-8 on
            // Android.
            os.write(jsonStr.getBytes());
            os.flush();
            int code = conn.getResponseCode();
            InputStream is;
            if (code == HttpURLConnection.HTTP_OK) {
                is = conn.getInputStream();
            } else {
                is = conn.getErrorStream();
            }

            bufferedReader = new BufferedReader(new InputStreamReader(is));
            StringBuffer buffer = new StringBuffer();
            String line = "";
            while ((line = bufferedReader.readLine()) != null) {
                buffer.append(line);
            }
            String result = buffer.toString();
            Log.e(TAG, "verify list result = " + result);

            if (code == HttpURLConnection.HTTP_OK) {
                JSONObject jsonObject = new JSONObject(result);
                int rCode = jsonObject.optInt("code");
                if (rCode == 200) {
                    JSONArray dataArray = jsonObject.optJSONArray("data");
                    if (dataArray != null) {
                        SDKCallbackManager.getInstance().callbackToGame("incompleteList", dataArray.toString());
                        for (int i = 0; i < dataArray.length(); i++) {
                            JSONObject object = dataArray.getJSONObject(i);
                            String productId = object.optString("product_id");
                            logPurchaseSuccess(productId);
                        }
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "verify list Exception = ");
            e.printStackTrace();

            HashMap<String, Object> parameters = new HashMap<>();
            parameters.put("error_msg", e.getMessage());
            EventReporter.getInstance().trackSensorsEvent("verify_list_error", parameters);
        } finally {
            if (bufferedReader != null) {
                try {
                    bufferedReader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (os != null) {
                try {
                    os.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Tells the server the current order was abandoned. The reply is only logged and any exception
     * is swallowed, so the game's paidCancel callback does not depend on it.
     */
    private void cancelOrder(String cancelUrl) {
        Log.e(TAG, "cancelOrder::" + cancelUrl);
        HttpURLConnection conn = null;
        BufferedReader bufferedReader = null;
        try {
            URL url = new URL(cancelUrl);
            conn = (HttpURLConnection) url.openConnection();
            //超时
            conn.setReadTimeout(30000);
            conn.setRequestMethod("POST");
            InputStream is;
            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                is = conn.getInputStream();
            } else {
                is = conn.getErrorStream();
            }

            bufferedReader = new BufferedReader(new InputStreamReader(is));
            StringBuffer buffer = new StringBuffer();
            String line = "";
            while ((line = bufferedReader.readLine()) != null) {
                buffer.append(line);
            }
            String result = buffer.toString();
            Log.e(TAG, "cancelOrder::" + result);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (bufferedReader != null) {
                try {
                    bufferedReader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Returns the raw flag from the last getSubState pass without looking at subIDs, so it can be
     * true while a given product is not in the list.
     */
    public boolean subsAvailable() {
        return subsAvailable;
    }
}
