/*
 * Checks the game activity: it hosts the Unity player as its content, starts AppLovin and the ad
 * managers, loads a detached banner, forwards touches and lifecycle to the player, and refuses a
 * second launch. The first test also shows that resuming after init asks for the subscription
 * state again. The second test builds another activity while the first one's player is alive.
 */
package com.pelrara.bpi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;
import android.view.ViewGroup;

import com.applovin.sdk.AppLovinSdk;
import com.pelrara.bpi.activity.unity.UnityPlayerActivity;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.robolectric.Robolectric;

import app.bpi.ads.BannerAdManager;
import app.bpi.ads.InterstitialAdManager;
import app.bpi.ads.RewardedAdManager;

public class GameScreenTest extends GameTestBase {

    @Test
    public void gameScreenHostsUnityStartsAdsAndForwardsLifecycle() throws Exception {
        UnityPlayerActivity activity = startGame();
        ViewGroup content = activity.findViewById(android.R.id.content);
        // The Unity player is the first child of the activity's content view.
        assertTrue(content.getChildAt(0) instanceof UnityPlayer);
        assertEquals("UNITY", BPIApplication.ENGINE);
        assertTrue(AppLovinSdk.getInstance(activity).isInitialized());
        // The rewarded and interstitial ads are already loaded once the screen has started.
        assertTrue(RewardedAdManager.getInstance().rewardedAd.isReady());
        assertTrue(InterstitialAdManager.getInstance().interstitialAd.isReady());
        // The banner is loaded into the content view but stays detached until the game shows it.
        assertEquals(content, BannerAdManager.getInstance().container);
        assertNull(BannerAdManager.getInstance().adView.getParent());
        assertEquals(1, logged("FacebookSdk", "autoLogAppEvents true").size());

        // A touch on the activity is passed on to the player, which logs injectEvent.
        activity.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        assertEquals(1, logged(UnityPlayer.TAG, "injectEvent").size());

        LinkFile.init();
        settle();
        // The count is taken after init so that the resume below can be shown to add exactly one
        // subsAvailable message.
        int subscriptionChecks = sent("subsAvailable").size();
        // Pausing is logged by the player, and resuming triggers a fresh subscription-state
        // message.
        game.pause().resume();
        settle();
        assertEquals(1, logged(UnityPlayer.TAG, "pause").size());
        assertEquals(subscriptionChecks + 1, sent("subsAvailable").size());
    }

    @Test
    public void secondLauncherFinishesWhileAPlayerExists() throws Exception {
        startGame();
        // A second activity built without the launcher intent finishes during create while the
        // first player exists, and never creates a player of its own.
        UnityPlayerActivity second = Robolectric.buildActivity(UnityPlayerActivity.class).create().get();
        assertTrue(second.isFinishing());
        assertNull(second.mUnityPlayer);
    }
}
