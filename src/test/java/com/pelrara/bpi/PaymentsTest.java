/*
 * Tests the purchase paths through LinkFile, the billing client, BPIPayManager and the order
 * server. Each test starts the game and runs init, then steers the billing flow with
 * setNextFlowPaid before doPay or doSub and waits with settle. Results are read from
 * server.orders, from the messages sent to the game, and from SensorsData, Facebook, GameAnalytics
 * and Adjust log lines. The helpers build request JSON and expected payloads, list owned
 * purchases, sort order ids and parse tracked event properties. Without init, every billing call
 * is shown to do nothing.
 */
package com.pelrara.bpi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.gameanalytics.sdk.GameAnalytics;
import com.google.gson.Gson;
import com.pelrara.bpi.order.BPIPayManager;
import com.sensorsdata.analytics.android.sdk.SensorsDataAPI;

import org.json.JSONObject;
import org.junit.Test;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PaymentsTest extends GameTestBase {

    @Test
    public void paidInAppPurchaseIsVerifiedAndItsRevenueLogged() throws Exception {
        startGame();
        LinkFile.init();
        settle();
        pay("gem_100", true);
        Purchase purchase = owned(BillingClient.SkuType.INAPP).get(0);
        String id = orderIds().get(0);
        // server.orders maps each order id to its fields, such as product_id, state and token.
        Map<String, String> order = server.orders.get(id);
        assertEquals("gem_100", order.get("product_id"));
        assertEquals("verified", order.get("state"));
        assertEquals(purchase.getPurchaseToken(), order.get("token"));
        // paidSuccess carries a one-element JSON array with the token, product and order type.
        assertEquals(List.of(tokens(purchase, "gem_100", "inapp")), sent("paidSuccess"));
        assertEquals(List.of(props("gem_100", "inapp", 0.99)), tracked("purchase_success"));
        assertEquals(List.of("logPurchase 0.99 USD gem_100"), logged("FacebookEvents", "logPurchase"));
        // The 0.99 USD price is logged to GameAnalytics as 99, that is, in cents.
        assertEquals(List.of("business USD 99 100 Gems gem_100 shop"), logged(GameAnalytics.TAG, "business"));
        // Adjust queues a revenue event of 0.99000 USD for the purchase.
        assertEquals(List.of("queued event (0.99000 USD, 'purch1')"), logged("Adjust", "queued event"));
    }

    @Test
    public void unpaidFlowCancelsTheOrderAndHoldsOffTheResumeRefreshForASecond() throws Exception {
        startGame();
        LinkFile.init();
        settle();
        pay("gem_500", false);
        // The cancel message carries an empty parameter.
        assertEquals(List.of(""), sent("paidCancel"));
        Map<String, Object> fail = props("gem_500", "inapp", 4.99);
        fail.put("purchase_failtype", "cancel");
        assertEquals(List.of(fail), tracked("purchase_fail"));
        // An unpaid flow sets the server order's state to "cancelled".
        assertEquals("cancelled", server.orders.get(orderIds().get(0)).get("state"));
        assertEquals(List.of(), sent("paidSuccess"));

        // Until a second after the result, coming back to the game does not refresh the subscription state.
        game.pause().resume();
        settle();
        assertEquals(1, sent("subsAvailable").size());
        // Moving the main looper clock on by one second ends the hold-off, so the next resume
        // sends a second subsAvailable.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        game.pause().resume();
        settle();
        assertEquals(2, sent("subsAvailable").size());
    }

    @Test
    public void badPurchaseRequestsReportPaidErrorWithoutAnOrder() throws Exception {
        startGame();
        LinkFile.init();
        settle();
        // A body that is not JSON reports the parser's message as paidError.
        LinkFile.doPay("shop");
        // A body missing scene reports "No value for scene".
        LinkFile.doPay("{\"product\":\"gem_100\"}");
        // An unknown product reports its own id as the error.
        LinkFile.doPay(item("gem_999"));
        // gem_100 requested as a subscription is also reported by its id, and none of these four
        // calls creates a server order.
        LinkFile.doSub(item("gem_100"));
        settle();
        assertEquals(List.of("Value shop of type java.lang.String cannot be converted to JSONObject",
                "No value for scene", "gem_999", "gem_100"), sent("paidError"));
        assertTrue(server.orders.isEmpty());
    }

    @Test
    public void paidSubscriptionMakesSubscriptionAvailable() throws Exception {
        startGame();
        LinkFile.init();
        settle();
        BillingClient.setNextFlowPaid(true);
        LinkFile.doSub(item("vip_week"));
        settle();
        Purchase purchase = owned(BillingClient.SkuType.SUBS).get(0);
        assertEquals("verified", server.orders.get(orderIds().get(0)).get("state"));
        assertEquals(List.of(tokens(purchase, "vip_week", "subs")), sent("paidSuccess"));
        // "false" comes from init and "true" from the verified subscription.
        assertEquals(List.of("false", "true"), sent("subsAvailable"));
        // startTime is the purchaseTime field of the purchase's original JSON, sent as text.
        assertEquals(List.of("" + new JSONObject(purchase.getOriginalJson()).getLong("purchaseTime")), sent("startTime"));
        assertEquals(List.of("[{\"productId\":\"vip_week\",\"subsAvailable\":true}]"), sent("subsAvailableArray"));
        assertTrue(LinkFile.getSubsAvailable());
        assertTrue(LinkFile.getSubsAvailable("vip_week"));
        assertFalse(LinkFile.getSubsAvailable("gem_100"));
        assertEquals(List.of(props("vip_week", "subs", 1.99)), tracked("purchase_success"));
        // Not in the in-app catalogue: the revenue comes from the launched product's details.
        assertEquals(List.of("logPurchase 1.99 USD vip_week"), logged("FacebookEvents", "logPurchase"));
    }

    @Test
    public void purchaseCompleteConsumesInAppAndAcknowledgesSubscription() throws Exception {
        startGame();
        LinkFile.init();
        settle();
        pay("gem_100", true);
        // purchaseComplete is given back the exact paidSuccess payload of the purchase it
        // finishes.
        LinkFile.purchaseComplete(sent("paidSuccess").get(0));
        settle();
        // Consumed: the same product can be bought again.
        pay("gem_100", true);
        // The second paid purchase of the same product succeeds instead of hitting "already
        // owned", and no purchase_fail is tracked.
        assertEquals(2, sent("paidSuccess").size());
        assertEquals(List.of(), tracked("purchase_fail"));
        LinkFile.purchaseComplete(sent("paidSuccess").get(1));
        BillingClient.setNextFlowPaid(true);
        LinkFile.doSub(item("vip_week"));
        settle();
        LinkFile.purchaseComplete(sent("paidSuccess").get(2));
        settle();
        // Once the in-app purchase is consumed and the subscription acknowledged, queryIncomplete
        // finds nothing to verify or list.
        LinkFile.queryIncomplete();
        settle();
        // Acknowledged: the subscription is not sent for verification again.
        assertEquals(List.of(), logged(BPIPayManager.TAG, "verifyList::"));
        assertEquals(List.of(), sent("incompleteList"));
        assertTrue(LinkFile.getSubsAvailable("vip_week"));
    }

    @Test
    public void queryIncompleteSendsOwnedPurchasesThroughVerifyList() throws Exception {
        startGame();
        LinkFile.init();
        settle();
        pay("gem_100", true);
        // The purchase was never completed, so queryIncomplete verifies it again. The revenue log
        // count reaches 2, the product and subscription lists are sent a second time, and a third
        // "false" subscription state follows.
        LinkFile.queryIncomplete();
        settle();
        Purchase purchase = owned(BillingClient.SkuType.INAPP).get(0);
        // incompleteList lists the owned purchase with its server order id, product, type and
        // token.
        assertEquals(List.of(listed(orderIds().get(0), purchase, "gem_100")), sent("incompleteList"));
        assertEquals(2, logged("FacebookEvents", "logPurchase 0.99 USD gem_100").size());
        assertEquals(2, sent("productList").size());
        assertEquals(2, sent("subList").size());
        assertEquals(List.of("false", "false", "false"), sent("subsAvailable"));
    }

    @Test
    public void serverVerifyAnswersOtherThanSuccess() throws Exception {
        startGame();
        LinkFile.init();
        settle();
        // Cancelled on the server between create and verify: the game hears a cancel.
        createOrderOnly("gem_100", 1);
        server.orders.get(orderIds().get(0)).put("state", "cancelled");
        settle();
        assertEquals(List.of(""), sent("paidCancel"));
        // Unknown to the server: the game hears its message.
        createOrderOnly("gem_500", 2);
        // With the order gone from the server, verification answers "order not found", which the
        // game receives as paidError.
        server.orders.clear();
        settle();
        assertEquals(List.of("order not found"), sent("paidError"));
        assertEquals(List.of(), sent("paidSuccess"));
        assertEquals(List.of(), tracked("purchase_success"));
    }

    @Test
    public void alreadyOwnedCancelsAndResendsOwnedPurchases() throws Exception {
        startGame();
        LinkFile.init();
        settle();
        pay("gem_100", true);
        // Buying an owned, unconsumed product again makes the second flow report "already owned".
        pay("gem_100", true);
        Purchase purchase = owned(BillingClient.SkuType.INAPP).get(0);
        List<String> ids = orderIds();
        // The second attempt cancels: one paidCancel, a purchase_fail of type item_already_owned,
        // and its server order set to "cancelled".
        assertEquals(List.of(""), sent("paidCancel"));
        assertEquals(1, sent("paidSuccess").size());
        Map<String, Object> fail = props("gem_100", "inapp", 0.99);
        fail.put("purchase_failtype", "item_already_owned");
        assertEquals(List.of(fail), tracked("purchase_fail"));
        assertEquals("cancelled", server.orders.get(ids.get(1)).get("state"));
        // The owned purchase is sent again in incompleteList under its first order id, but the
        // product list is not sent again.
        assertEquals(List.of(listed(ids.get(0), purchase, "gem_100")), sent("incompleteList"));
        assertEquals(1, sent("productList").size());
    }

    @Test
    public void billingCallsBeforeInitDoNothing() throws Exception {
        // LinkFile.init is not called here, so gameInit stays false.
        startGame();
        BillingClient.setNextFlowPaid(true);
        LinkFile.doPay(item("gem_100"));
        LinkFile.doSub(item("vip_week"));
        LinkFile.purchaseComplete("[{\"order_type\":\"inapp\",\"token\":\"t\"}]");
        LinkFile.queryIncomplete();
        game.pause().resume();
        settle();
        // An empty prefix matches every BPIPayManager line, so this asserts it logged nothing at
        // all.
        assertEquals(List.of(), logged(BPIPayManager.TAG, ""));
        assertTrue(server.orders.isEmpty());
        for (String method : List.of("paidSuccess", "paidCancel", "paidError", "productList", "subsAvailable", "incompleteList")) {
            assertEquals(method, List.of(), sent(method));
        }
    }

    private static String item(String product) {
        // The scene is always "shop", which matches purchase_scene in props.
        return "{\"product\":\"" + product + "\",\"scene\":\"shop\"}";
    }

    private void pay(String product, boolean paid) throws InterruptedException {
        BillingClient.setNextFlowPaid(paid);
        LinkFile.doPay(item(product));
        settle();
    }

    /** Starts a paid purchase and waits until its order is created, leaving the flow result on the main looper. */
    private static void createOrderOnly(String product, int orders) throws InterruptedException {
        BillingClient.setNextFlowPaid(true);
        LinkFile.doPay(item(product));
        // idle runs what is already queued on the main looper. The loop then checks the log up to
        // 200 times at 50 ms intervals, about ten seconds, until the wanted count of "create order
        // result" lines appears.
        shadowOf(Looper.getMainLooper()).idle();
        for (int i = 0; i < 200 && logged(BPIPayManager.TAG, "create order result").size() < orders; i++) {
            Thread.sleep(50);
        }
        // Fails if the order was not created within the wait.
        assertEquals(orders, logged(BPIPayManager.TAG, "create order result").size());
    }

    /** The purchases the billing service holds as owned. */
    private static List<Purchase> owned(String type) {
        List<Purchase> owned = new ArrayList<>();
        BPIPayManager.getInstance().mBillingClient.queryPurchasesAsync(type, (result, purchases) -> owned.addAll(purchases));
        // The query's callback runs on the main looper, so idling before the return lets it fill
        // the list.
        shadowOf(Looper.getMainLooper()).idle();
        return owned;
    }

    /** The server's order ids in the order they were created. */
    private static List<String> orderIds() {
        List<String> ids = new ArrayList<>(server.orders.keySet());
        // Ids such as "order-10" are sorted by their number, so they come after "order-9" and not
        // between "order-1" and "order-2". An id without a number after "order-" makes parseInt
        // throw.
        ids.sort(Comparator.comparingInt(id -> Integer.parseInt(id.substring("order-".length()))));
        return ids;
    }

    private static String tokens(Purchase purchase, String product, String type) {
        return "[{\"token\":\"" + purchase.getPurchaseToken() + "\",\"product\":\"" + product + "\",\"order_type\":\"" + type + "\"}]";
    }

    private static String listed(String orderId, Purchase purchase, String product) {
        return "[{\"order_id\":\"" + orderId + "\",\"product_id\":\"" + product + "\",\"order_type\":\"inapp\",\"token\":\""
                + purchase.getPurchaseToken() + "\"}]";
    }

    /** Properties of each SensorsData event of that name. */
    private static List<Map<String, Object>> tracked(String event) {
        List<Map<String, Object>> props = new ArrayList<>();
        for (String msg : logged(SensorsDataAPI.TAG, "track " + event + " ")) {
            // Gson reads JSON numbers into a Map as Double, which is why props passes prices such
            // as 0.99 as doubles. Map equality then compares entries regardless of the map class.
            props.add(new Gson().fromJson(msg.substring(("track " + event + " ").length()), Map.class));
        }
        return props;
    }

    private static Map<String, Object> props(String product, String type, double price) {
        // Map.of is unmodifiable, so it is copied into a HashMap that callers can extend with
        // purchase_failtype.
        return new HashMap<>(Map.of("purchase_id", product, "purchase_scene", "shop", "purchase_type", type,
                "purchase_currency_code", "USD", "purchase_price", price));
    }
}
