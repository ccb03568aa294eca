/*
 * Checks what LinkFile.init reports to the game and the libraries, how Jump and toStore start
 * activities, and that the log entry points each write one line. The handshake test starts the
 * game, sets ANDROID_ID, runs init and then asserts each SDKCallbackManager message: version,
 * account, product and subscription lists, subscription state, switch and IDs. The other tests
 * call LinkFile statics and read the next started intent or the LinkFile log.
 */
package com.pelrara.bpi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.Settings;

import com.appsflyer.AppsFlyerLib;
import com.gameanalytics.sdk.GameAnalytics;
import com.jalvivik.ok.gp.utils.SdkManager;
import com.sensorsdata.analytics.android.sdk.SensorsDataAPI;
import com.zaldetec.cube.collision.merge.BuildConfig;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

public class GameInitTest extends GameTestBase {

    @Test
    public void initHandshakeReportsVersionAccountProductsAndServerSwitch() throws Exception {
        // The server answers "close"; with no AppsFlyer value known yet, that gives the single
        // "false" asserted below.
        server.redeem = "close";
        startGame();
        // ANDROID_ID is set before init so that it appears as idfv in sdkIDs.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
        LinkFile.init();
        settle();
        assertEquals(List.of(BuildConfig.VERSION_NAME), sent("onPluginInitSuccess"));
        // The account sent to the game is the SensorsData distinct id.
        assertEquals(List.of("{\"account\":\"" + SensorsDataAPI.sharedInstance().getDistinctId() + "\"}"), sent("loginSuccess"));
        assertEquals(1, logged(GameAnalytics.TAG, "initialize").size());
        assertEquals(1, sent("productList").size());
        assertEquals(1, sent("subList").size());
        // No subscription is owned at start, so the first subscription state is "false".
        assertEquals(List.of("false"), sent("subsAvailable"));
        // id1 is set, so AppsFlyer is the attribution source; its value is unknown yet, the server's decides.
        assertTrue(AppsFlyerLib.getInstance().isStarted());
        assertEquals(List.of("false"), sent("onStuffTurnChanged"));
        assertEquals(List.of("{\"idfv\":\"device-1\"}"), sent("sdkIDs"));
        assertNotNull(SdkManager.Singleton.sdk);
    }

    @Test
    public void jumpAndStoreOpenTheLinkAndThePlayStore() throws Exception {
        startGame();
        // An empty link starts no activity.
        LinkFile.Jump("");
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        // A non-empty link starts an ACTION_VIEW intent whose data is the link exactly as given.
        LinkFile.Jump("https://example.org/");
        Intent view = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://example.org/", view.getDataString());
        LinkFile.toStore();
        Intent store = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("market://details?id=" + BuildConfig.APPLICATION_ID, store.getDataString());
        assertEquals("com.android.vending", store.getPackage());
    }

    @Test
    public void logCallsWriteALineEach() {
        // These calls need neither startGame nor init, and each writes one line under
        // LinkFile.TAG.
        LinkFile.setLogDebug(true);
        LinkFile.reportError("oops");
        LinkFile.gameLog("hello");
        assertEquals(1, logged(LinkFile.TAG, "setLogDebug").size());
        assertEquals(1, logged(LinkFile.TAG, "reportError::oops").size());
        assertEquals(1, logged(LinkFile.TAG, "hello").size());
    }
}
