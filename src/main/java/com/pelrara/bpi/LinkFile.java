/*
 * Static entry points that the game engine calls by name; each logs its arguments and forwards to
 * the ad managers, EventReporter, GameAnalyticsTracker, BPIPayManager or BIPSDK. The ad methods
 * pair a has* call, which requests an ad for a scene, with a show* call for the same scene. The
 * event methods send each call to both analytics trackers. The gameInit flag set by init() is read
 * by BPIApplication's Adjust listener, which applies server config only after the game has
 * initialised.
 */
package com.pelrara.bpi;

import android.text.TextUtils;
import android.util.Log;

import com.pelrara.bpi.order.BPIPayManager;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.ToNumberPolicy;
import com.google.gson.reflect.TypeToken;

import app.bpi.ads.BannerAdManager;
import app.bpi.ads.InterstitialAdManager;
import app.bpi.ads.RewardedAdManager;
import app.bpi.analytics.EventReporter;
import app.bpi.analytics.GameAnalyticsTracker;

import java.util.HashMap;

public class LinkFile {
    public static final String TAG = "BPIGameBridge";

    /**
     * Shows the ad only when checkReady passes for the scene, logging PayPal_reward_show just
     * before; otherwise the call does nothing.
     */
    public static void showRewardedVideoAd(final String scenes) {
        Log.v(TAG, "showRewardedVideoAd::" + scenes);

        RewardedAdManager mgr = RewardedAdManager.getInstance();
        if (mgr.checkReady(scenes)) {
            EventReporter.getInstance().trackPaypalEvent("PayPal_reward_show");
            mgr.show(scenes);
        }
    }

    /**
     * Every call logs PayPal_impression and PayPal_click, adds click_reward with gameEntry only
     * when scenes is non-empty, then returns requestAd's result for the scene with an empty second
     * argument.
     */
    public static boolean hasRewardedVideoAd(final String scenes) {
        EventReporter.getInstance().trackPaypalEvent("PayPal_impression");
        EventReporter.getInstance().trackPaypalEvent("PayPal_click");
        HashMap<String, Object> params = new HashMap<>();
        if(!TextUtils.isEmpty(scenes)){
            params.put("gameEntry", scenes);
            EventReporter.getInstance().trackSensorsEvent("click_reward", params);
        }
        Log.v(TAG, "hasRewardedVideoAd::" + scenes);
        return RewardedAdManager.getInstance().requestAd(scenes, "");
    }

    public static void showInterstitialAd(final String scenes) {
        Log.v(TAG, "showInterstitialAd::" + scenes);
        InterstitialAdManager.getInstance().show(scenes);
    }

    public static boolean hasInterstitialAd(final String scenes) {
        Log.v(TAG, "hasInterstitialAd::" + scenes);
        return InterstitialAdManager.getInstance().requestAd(scenes, "");
    }

    public static void showBannerAd() {
        Log.v(TAG, "showBannerAd");
        BannerAdManager.getInstance().showBanner();
    }

    public static void dismissBannerAd() {
        Log.v(TAG, "dismissBannerAd");
        BannerAdManager.getInstance().hideBanner();
    }

    /**
     * Sends the bare name, with no parameters, to both trackers.
     */
    public static void logEvent(final String eventName) {
        Log.v(TAG, "logEvent::" + eventName);
        EventReporter.getInstance().trackPaypalEvent(eventName);
        GameAnalyticsTracker.getInstance().trackDesignEvent(eventName);
    }

    /**
     * value must be a JSON object string. The key "engine_info" is dropped before parsing, and a
     * parse error is caught and printed, so malformed JSON sends no event to either tracker.
     */
    public static void logEventNormal(final String key, final String value) {
        Log.v(TAG, "logEventNormal::" + key + "::" + value);
        if ("engine_info".equals(key)) {
            return;
        }
        try {
            // Whole numbers stay whole (2, not 2.0), so {"scene":2} gives the design event "shop:scene_2".
            Gson gson = new GsonBuilder().setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE).create();
            HashMap<String, Object> map = gson.fromJson(value, new TypeToken<HashMap<String, Object>>(){
            }.getType());
            EventReporter.getInstance().trackSensorsEvent(key, map);
            GameAnalyticsTracker.getInstance().trackEventWithParams(key, map);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Wraps value in a one-entry map under key, so ("level", "3") sends {"level":"3"} to Sensors
     * and a design event built from the same key and value.
     */
    public static void logEventStatus(final String key, final String value) {
        Log.v(TAG, "logEventStatus::" + key + "::" + value);
        HashMap<String, Object> map = new HashMap<>();
        map.put(key, value);
        EventReporter.getInstance().trackSensorsEvent(key, map);
        GameAnalyticsTracker.getInstance().trackDesignEvent(key, value);
    }

    public static void Jump(final String url) {
        Log.v(TAG, "Jump::" + url);
        BIPSDK.getInstance().jumpWeb(url);
    }

    public static void doPay(final String productData) {
        Log.v(TAG, "doPay::" + productData);
        BPIPayManager.getInstance().doPay(productData);
    }

    public static void doSub(final String subData) {
        Log.v(TAG, "doSub::" + subData);
        BPIPayManager.getInstance().doSub(subData);
    }

    public static void purchaseComplete(final String tokenJson) {
        Log.v(TAG, "purchaseComplete::" + tokenJson);
        BPIPayManager.getInstance().completePurchase(tokenJson);
    }

    public static void queryIncomplete() {
        Log.v(TAG, "queryIncomplete");
        BPIPayManager.getInstance().doCheck();
    }

    /**
     * Writes only a verbose log line.
     */
    public static void setLogDebug(boolean value) {
        Log.v(TAG, "setLogDebug");
    }

    /**
     * Writes only a verbose log line with the value.
     */
    public static void reportError(final String value) {
        Log.v(TAG, "reportError::" + value);
    }

    public static void gameLog(final String value) {
        Log.v(TAG, value);
    }

    public static void showADDebug() {
        BIPSDK.getInstance().showADDebug();
    }

    public static void toStore() {
        Log.v(TAG, "toStore");

        BIPSDK.getInstance().toStore();
    }

    /**
     * Set by init() and read by BPIApplication's attribution listener.
     */
    public static boolean gameInit = false;

    /**
     * Attribution changes that arrive after this call also apply server config through
     * BIPSDK.initServerConfig.
     */
    public static void init() {
        gameInit = true;
        BIPSDK.getInstance().gameInitSuccess(); //init finish
    }

    /**
     * Both overloads return BPIPayManager's answer unchanged; this one takes no product id.
     */
    public static boolean getSubsAvailable(){
        return BPIPayManager.getInstance().subsAvailable();
    }

    public static boolean getSubsAvailable(String productId){
        return BPIPayManager.getInstance().subsAvailable(productId);
    }

}
