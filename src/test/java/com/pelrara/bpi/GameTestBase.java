/*
 * Shared setup for the app tests. resetApp starts the GameServer on the first test, on the port
 * from the configured base URL, and resets its switch and orders before each test. It also
 * replaces or nulls the app's singletons and the LinkFile init flag. startGame launches the game
 * activity through a launcher intent and waits with settle. sent and logged read Robolectric's
 * ShadowLog. adjustConfig reaches Adjust's running configuration by reflection, and forgetAdjust
 * drops Adjust's default instance after each test.
 */
package com.pelrara.bpi;

import android.content.Intent;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustConfig;
import com.adjust.sdk.IActivityHandler;
import com.android.billingclient.api.BillingClient;
import com.pelrara.bpi.activity.unity.UnityPlayerActivity;
import com.pelrara.bpi.console.Console;
import com.pelrara.bpi.model.ConfigurationModel;
import com.pelrara.bpi.order.BPIPayManager;
import com.pelrara.bpi.server.GameServer;
import com.unity3d.player.UnityPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import app.bpi.ads.BannerAdManager;
import app.bpi.ads.InterstitialAdManager;
import app.bpi.ads.RewardedAdManager;
import app.bpi.analytics.EventReporter;
import app.bpi.analytics.GameAnalyticsTracker;

/**
 * The app as Android starts it from the manifest, with the singletons the app keeps between tests
 * of one Robolectric sandbox made new, and the order server stand-in on the configured port.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class GameTestBase {
    /**
     * Static, so the server created on the first resetApp is reused by later tests in the same
     * JVM.
     */
    protected static GameServer server;
    protected ActivityController<UnityPlayerActivity> game;

    @Before
    public void resetApp() throws Exception {
        if (server == null) {
            // The port comes from the configured base URL, so the app's requests reach this
            // server. Its switch starts as "open".
            server = GameServer.start(new URL(ConfigurationModel.getConfig().getProject().getBaseUrl()).getPort(), "open");
        }
        // Tests change redeem and add orders, so both are reset before every test.
        server.redeem = "open";
        server.orders.clear();
        UnityPlayer.currentActivity = null;
        BIPSDK.instance = null;
        BPIPayManager.instance = null;
        // The ad managers get new instances rather than null, unlike the other singletons.
        RewardedAdManager.instance = new RewardedAdManager();
        InterstitialAdManager.instance = new InterstitialAdManager();
        BannerAdManager.INSTANCE = new BannerAdManager();
        EventReporter.instance = null;
        GameAnalyticsTracker.instance = null;
        // With gameInit false, billing and event calls behave as they do before LinkFile.init
        // until a test calls init.
        LinkFile.gameInit = false;
        BillingClient.resetForTests();
    }

    protected UnityPlayerActivity startGame() throws InterruptedException {
        // MAIN with LAUNCHER is how Android starts the app from the manifest. setup drives the
        // activity through create, start and resume.
        game = Robolectric.buildActivity(UnityPlayerActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
        settle();
        return game.get();
    }

    protected void settle() throws InterruptedException {
        Console.settle();
    }

    /** Params of every UnitySendMessage to SDKCallbackManager.method, in order. */
    protected static List<String> sent(String method) {
        // For example, "UnitySendMessage SDKCallbackManager.subsAvailable(false)" yields "false"
        // once this prefix and the final ")" are cut off.
        String prefix = "UnitySendMessage SDKCallbackManager." + method + "(";
        List<String> params = new ArrayList<>();
        for (String message : logged(UnityPlayer.TAG, prefix)) {
            params.add(message.substring(prefix.length(), message.length() - 1));
        }
        return params;
    }

    /** Messages logged under the tag that start with the prefix. */
    protected static List<String> logged(String tag, String prefix) {
        List<String> messages = new ArrayList<>();
        // Items come back in the order they were logged, so the returned lists keep call order.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            if (item.msg.startsWith(prefix)) {
                messages.add(item.msg);
            }
        }
        return messages;
    }

    /** The configuration Adjust was started with, as Adjust holds it. */
    protected static AdjustConfig adjustConfig() throws Exception {
        return adjustHandler().getAdjustConfig();
    }

    private static IActivityHandler adjustHandler() throws Exception {
        // activityHandler is a private field of Adjust's default instance, so it is read by
        // reflection.
        return (IActivityHandler) field(Adjust.getDefaultInstance(), "activityHandler");
    }

    private static Object field(Object owner, String name) throws Exception {
        // getDeclaredField searches only the runtime class itself and throws NoSuchFieldException
        // if the field is declared elsewhere.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    /** Each test's app starts its own Adjust, as each start of the app's process does. */
    @After
    public void forgetAdjust() throws Exception {
        Field instance = Adjust.class.getDeclaredField("defaultInstance");
        instance.setAccessible(true);
        // The field is static, so null serves as the owner and the value is cleared for the next
        // test.
        instance.set(null, null);
    }
}
