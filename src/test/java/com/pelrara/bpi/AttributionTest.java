/*
 * Tests how Adjust and AppsFlyer attribution callbacks set the stored "open"/"close" switch and
 * media source, what they report to SensorsData and to the game, and how the test server's switch
 * (server.redeem) takes part. Each test starts the game, usually runs LinkFile.init, then calls
 * the listener taken from the Adjust config or from AppsFlyerLib directly, and reads the effects
 * from the log through sent and logged. Order matters: before LinkFile.init a value is stored but
 * no switch is sent to the game. Stored values are "open"/"close", while the game receives
 * "true"/"false".
 */
package com.pelrara.bpi;

import static org.junit.Assert.assertEquals;

import android.provider.Settings;

import com.adjust.sdk.AdjustAttribution;
import com.adjust.sdk.OnAttributionChangedListener;
import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.AppsFlyerLib;
import com.pelrara.bpi.activity.unity.UnityPlayerActivity;
import com.sensorsdata.analytics.android.sdk.SensorsDataAPI;
import com.zaldetec.cube.collision.merge.BuildConfig;

import org.json.JSONObject;
import org.junit.Test;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import app.bpi.storage.PreferenceStore;

public class AttributionTest extends GameTestBase {

    @Test
    public void adjustAttributionStoresSwitchAndReportsChannelCostAndIds() throws Exception {
        // The server gives no value ("default"), so the attribution's value decides the switch.
        server.redeem = "default";
        UnityPlayerActivity a = startGame();
        // ANDROID_ID is set before init so that the sdkIDs messages carry it as idfv "device-1".
        Settings.Secure.putString(a.getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
        LinkFile.init();
        settle();
        OnAttributionChangedListener listener = adjustConfig().onAttributionChangedListener;
        // An Organic network with a NaN cost stores "close", stores the media source lower-cased
        // as "organic", and yields a callback whose cost reads "0.0".
        listener.onAttributionChanged(attribution("Organic", Double.NaN));
        settle();
        assertEquals("close", PreferenceStore.getString(a, BIPSDK.ADJUST_CONFIG));
        assertEquals("organic", PreferenceStore.getString(a, "media_source"));
        assertEquals(callback("Organic", "0.0"), last(sent("eventCallback")));
        assertEquals(List.of("{\"idfv\":\"device-1\"}", "{\"idfv\":\"device-1\"}"), sent("sdkIDs"));
        // By this point the game has heard exactly one switch value, "false".
        assertEquals(List.of("false"), sent("onStuffTurnChanged"));
        // id1 is set, so the server switch it fetches again is weighed with appsflyer_config, not adjust_config.
        assertEquals("getServerConfig::http://localhost:" + server.port() + "/sdcfg?package_name=" + BuildConfig.APPLICATION_ID + "&distinct_id="
                + SensorsDataAPI.sharedInstance().getDistinctId() + "&gaid=&idfv=&idfa=&attribution=appsflyer&media_source=organic",
                last(logged(BIPSDK.TAG, "getServerConfig::")));
        // Of the four config:: lines, only the third carries the stored "close" from the Organic
        // attribution; the others show "default" in both places.
        assertEquals(List.of("config::default::default", "config::default::default", "config::default::close",
                "config::default::default"), logged(BIPSDK.TAG, "config::"));

        // A paid network with cost 1.5 turns the stored switch to "open" and keeps the network
        // name in its original case. The game then hears "true" after the earlier "false".
        listener.onAttributionChanged(attribution("Google Ads", 1.5));
        settle();
        assertEquals("open", PreferenceStore.getString(a, BIPSDK.ADJUST_CONFIG));
        assertEquals("Google Ads", PreferenceStore.getString(a, "media_source"));
        assertEquals(callback("Google Ads", "1.5"), last(sent("eventCallback")));
        assertEquals(List.of("false", "true"), sent("onStuffTurnChanged"));
    }

    @Test
    public void adjustWithoutNetworkOrAttributionOrBeforeInit() throws Exception {
        server.redeem = "default";
        UnityPlayerActivity a = startGame();
        OnAttributionChangedListener listener = adjustConfig().onAttributionChangedListener;
        // A null network leaves both stored values empty and tracks no adjust event, so that
        // attribution is ignored.
        listener.onAttributionChanged(attribution(null, 1.0));
        assertEquals("", PreferenceStore.getString(a, BIPSDK.ADJUST_CONFIG));
        assertEquals("", PreferenceStore.getString(a, "media_source"));
        assertEquals(List.of(), logged(SensorsDataAPI.TAG, "track adjust"));
        // A null attribution is passed too. After both empty attributions, the game has heard a
        // single "false".
        listener.onAttributionChanged(null);
        assertEquals(List.of("false"), sent("onStuffTurnChanged"));
        // Before LinkFile.init the value is stored, but no switch goes to the game.
        listener.onAttributionChanged(attribution("Facebook Installs", 2.0));
        settle();
        assertEquals("open", PreferenceStore.getString(a, BIPSDK.ADJUST_CONFIG));
        assertEquals(List.of("false"), sent("onStuffTurnChanged"));
        // No server config is fetched here, because LinkFile.init has not run.
        assertEquals(List.of(), logged(BIPSDK.TAG, "getServerConfig::"));
    }

    @Test
    public void appsFlyerFirstLaunchStoresSwitchAndMediaSource() throws Exception {
        server.redeem = "default";
        UnityPlayerActivity a = startGame();
        LinkFile.init();
        settle();
        // With the server answering "default" and no AppsFlyer value stored yet, init sends no
        // switch at all.
        assertEquals(List.of(), sent("onStuffTurnChanged"));
        // First-launch Organic data without a media_source key stores "close" and the lower-cased
        // "organic". It also tracks one appsflyer event with $media_source, is_first_launch and
        // af_status, then sends "false".
        AppsFlyerLib.getInstance().getConversionListener().onConversionDataSuccess(data(true, "Organic", null));
        assertEquals("close", PreferenceStore.getString(a, BIPSDK.APPSFLYER_CONFIG));
        assertEquals("organic", PreferenceStore.getString(a, "media_source"));
        assertEquals(List.of("track appsflyer {\"$media_source\":\"organic\",\"is_first_launch\":true,\"af_status\":\"Organic\"}"),
                logged(SensorsDataAPI.TAG, "track appsflyer"));
        assertEquals(List.of("false"), sent("onStuffTurnChanged"));
    }

    @Test
    public void appsFlyerRepeatLaunchAndFailuresUseStoredValues() throws Exception {
        server.redeem = "default";
        UnityPlayerActivity a = startGame();
        LinkFile.init();
        settle();
        AppsFlyerConversionListener listener = AppsFlyerLib.getInstance().getConversionListener();
        // A failure with nothing stored is tracked with its message, but no switch reaches the
        // game.
        listener.onConversionDataFail("timeout");
        assertEquals(List.of("track onConversionDataFail {\"errorMessage\":\"timeout\"}"), logged(SensorsDataAPI.TAG, "track onConversionDataFail"));
        assertEquals(List.of(), sent("onStuffTurnChanged"));
        // Writing "close" directly plays the part of a value kept from an earlier launch.
        PreferenceStore.putString(a, BIPSDK.APPSFLYER_CONFIG, "close");
        // Repeat-launch data (is_first_launch false) keeps the stored "close", stores no media
        // source and tracks nothing, yet the game still hears the stored value as "false".
        listener.onConversionDataSuccess(data(false, "Non-organic", "googleadwords_int"));
        assertEquals("close", PreferenceStore.getString(a, BIPSDK.APPSFLYER_CONFIG));
        assertEquals("", PreferenceStore.getString(a, "media_source"));
        assertEquals(List.of(), logged(SensorsDataAPI.TAG, "track appsflyer"));
        assertEquals(List.of("false"), sent("onStuffTurnChanged"));
        PreferenceStore.putString(a, BIPSDK.APPSFLYER_CONFIG, "open");
        // After "open" is stored, a failure callback sends that stored value, so "true" follows
        // the earlier "false".
        listener.onConversionDataFail("timeout");
        assertEquals(List.of("false", "true"), sent("onStuffTurnChanged"));
    }

    @Test
    public void serverSwitchWinsOverAttributionAndEachValueIsSentOnce() throws Exception {
        // The server answers "close", which the test name says wins over any attribution value.
        server.redeem = "close";
        UnityPlayerActivity a = startGame();
        PreferenceStore.putString(a, BIPSDK.APPSFLYER_CONFIG, "open");
        LinkFile.init();
        settle();
        // Init sends "true" for the stored AppsFlyer "open", then "false" once the server's
        // "close" is taken into account.
        assertEquals(List.of("true", "false"), sent("onStuffTurnChanged"));
        AppsFlyerConversionListener listener = AppsFlyerLib.getInstance().getConversionListener();
        // These callbacks still store the switch and media source, but the list asserted below
        // shows they send no further switch value.
        listener.onConversionDataSuccess(data(true, "Non-organic", "googleadwords_int"));
        listener.onConversionDataFail("timeout");
        assertEquals("open", PreferenceStore.getString(a, BIPSDK.APPSFLYER_CONFIG));
        assertEquals("googleadwords_int", PreferenceStore.getString(a, "media_source"));
        assertEquals(List.of("true", "false"), sent("onStuffTurnChanged"));
        // sentSwitch holds the last value sent to the game, which stays "false".
        assertEquals("false", BIPSDK.getInstance().sentSwitch);
    }

    /**
     * Campaign, adgroup, creative and currency are fixed, so callback() can rebuild the expected
     * payload from only the channel and the cost.
     */
    private static AdjustAttribution attribution(String network, double cost) {
        AdjustAttribution attribution = new AdjustAttribution();
        attribution.network = network;
        attribution.campaign = "camp";
        attribution.adgroup = "group";
        attribution.creative = "ad";
        attribution.costAmount = cost;
        attribution.costCurrency = "USD";
        return attribution;
    }

    /**
     * Builds the expected eventCallback JSON. The cost is given as text, for example "0.0" for a
     * NaN cost or "1.5" for 1.5.
     */
    private static String callback(String channel, String cost) {
        return "{\"channel\":\"" + channel + "\",\"campaign_name\":\"camp\",\"adgroup_name\":\"group\",\"creative_name\":\"ad\","
                + "\"ad_cost\":\"" + cost + "\",\"ad_cost_currency\":\"USD\"}";
    }

    /**
     * A LinkedHashMap keeps the insertion order. media_source is left out entirely when null,
     * which is how the Organic case is modelled.
     */
    private static Map<String, Object> data(boolean firstLaunch, String status, String mediaSource) {
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("is_first_launch", firstLaunch);
        data.put("af_status", status);
        if (mediaSource != null) {
            data.put("media_source", mediaSource);
        }
        return data;
    }

    private static String last(List<String> list) {
        // An empty list makes get(-1) throw, which fails the calling test instead of returning a
        // value.
        return list.get(list.size() - 1);
    }
}
