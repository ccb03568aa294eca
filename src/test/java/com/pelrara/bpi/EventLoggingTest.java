/*
 * Checks how LinkFile's event calls spread to SensorsData, Adjust and GameAnalytics, reading each
 * library's log tag. The first test covers once-only events, an event that also goes to Adjust,
 * JSON parameters turned into design-event names, an ignored event name, and a status event. The
 * second test drives GameAnalyticsTracker directly to show that nothing is logged before init, and
 * how purchase events drop some parameters from the name and the params.
 */
package com.pelrara.bpi;

import static org.junit.Assert.assertEquals;

import com.gameanalytics.sdk.GameAnalytics;
import com.sensorsdata.analytics.android.sdk.SensorsDataAPI;

import org.junit.Test;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import app.bpi.analytics.GameAnalyticsTracker;

public class EventLoggingTest extends GameTestBase {

    @Test
    public void gameEventsReachSensorsDataAdjustAndGameAnalytics() throws Exception {
        startGame();
        LinkFile.init();
        settle();
        LinkFile.logEvent("Paypal_client_open");
        // The repeat is tracked by SensorsData only once, but GameAnalytics logs the design event
        // both times.
        LinkFile.logEvent("Paypal_client_open");
        // Only this call leads to an Adjust "queued event" line among these events.
        LinkFile.logEvent("get_gem_50");
        // {"scene":2} becomes the design name "shop:scene_2", with the parameter map logged beside
        // it.
        LinkFile.logEventNormal("shop", "{\"scene\":2}");
        // engine_info reaches neither SensorsData nor GameAnalytics.
        LinkFile.logEventNormal("engine_info", "{}");
        // A body that is not JSON adds nothing: "track shop" holds only the entry from the valid
        // call.
        LinkFile.logEventNormal("shop", "not-json");
        // A status call tracks {"level":"3"} and names the design event "level:3", with the value
        // but not the key after the colon.
        LinkFile.logEventStatus("level", "3");
        settle();
        assertEquals(List.of("track Paypal_client_open {}"), logged(SensorsDataAPI.TAG, "track Paypal_client_open"));
        assertEquals(2, logged(GameAnalytics.TAG, "design Paypal_client_open").size());
        assertEquals(List.of("track get_gem_50 {}"), logged(SensorsDataAPI.TAG, "track get_gem_50"));
        assertEquals(List.of("queued event 'u575lu'"), logged("Adjust", "queued event"));
        assertEquals(List.of("track shop {\"scene\":2}"), logged(SensorsDataAPI.TAG, "track shop"));
        assertEquals(List.of("design shop:scene_2 {scene=2}"), logged(GameAnalytics.TAG, "design shop"));
        assertEquals(List.of(), logged(SensorsDataAPI.TAG, "track engine_info"));
        assertEquals(List.of(), logged(GameAnalytics.TAG, "design engine_info"));
        assertEquals(List.of("track level {\"level\":\"3\"}"), logged(SensorsDataAPI.TAG, "track level"));
        assertEquals(List.of("design level:3"), logged(GameAnalytics.TAG, "design level"));
    }

    @Test
    public void designEventsNeedInitAndPurchasesDropTypeAndFailDropsScene() throws Exception {
        startGame();
        // A tracker made before LinkFile.init logs nothing, which is why the expected design lines
        // begin with the calls made after init.
        new GameAnalyticsTracker().trackEventWithParams("shop", params("scene", 1));
        LinkFile.init();
        settle();
        GameAnalyticsTracker tracker = GameAnalyticsTracker.getInstance();
        // An empty map gives the bare name "shop" with no params shown.
        tracker.trackEventWithParams("shop", new LinkedHashMap<>());
        // For events other than purchases, purchase_type stays in both the name and the params.
        tracker.trackEventWithParams("shop", params("purchase_type", "inapp"));
        // purchase_success drops purchase_type and keeps purchase_scene and product in insertion
        // order.
        tracker.trackEventWithParams("purchase_success", params("purchase_type", "inapp", "purchase_scene", "shop", "product", "gem_100"));
        // purchase_fail drops purchase_scene as well, leaving only the product.
        tracker.trackEventWithParams("purchase_fail", params("purchase_type", "inapp", "purchase_scene", "shop", "product", "gem_100"));
        assertEquals(List.of("design shop", "design shop:purchase_type_inapp {purchase_type=inapp}",
                "design purchase_success:purchase_scene_shop:product_gem_100 {purchase_scene=shop, product=gem_100}",
                "design purchase_fail:product_gem_100 {product=gem_100}"), logged(GameAnalytics.TAG, "design"));
    }

    private static Map<String, Object> params(Object... pairs) {
        Map<String, Object> map = new LinkedHashMap<>();
        // The arguments alternate key and value. An odd count makes pairs[i + 1] throw on the last
        // key.
        for (int i = 0; i < pairs.length; i += 2) {
            map.put((String) pairs[i], pairs[i + 1]);
        }
        return map;
    }
}
