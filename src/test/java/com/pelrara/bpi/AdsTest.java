/*
 * Tests the game's ad flow through LinkFile: rewarded, interstitial and banner shows, the
 * callbacks and event JSON sent to the game, retries of failed loads on the main looper, and
 * revenue reporting to Firebase and Adjust. sent and logged read what reached the game and the
 * logs. settle and idle run main-thread work, and idle also moves the looper clock forward. Static
 * switches such as BPIApplication.thresholds and AppLovinSdk.initialized are changed inside try
 * blocks and restored in finally, so later tests see the defaults again.
 */
package com.pelrara.bpi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.applovin.mediation.MaxError;
import com.applovin.mediation.ads.MaxAdView;
import com.applovin.sdk.AppLovinSdk;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.pelrara.bpi.activity.unity.UnityPlayerActivity;

import org.junit.Test;

import java.time.Duration;
import java.util.List;

import app.bpi.MainHandler;
import app.bpi.ads.BannerAdManager;
import app.bpi.ads.InterstitialAdManager;
import app.bpi.ads.RewardedAdManager;
import app.bpi.sdk.storage.TimeWindow;
import app.bpi.storage.PreferenceStore;

public class AdsTest extends GameTestBase {

    @Test
    public void rewardedVideoPlaysRewardsAndIsReadyAgain() throws Exception {
        startGame();
        assertTrue(LinkFile.hasRewardedVideoAd("lvl1"));
        // Counting the earlier events lets the check look only at the events this show adds.
        int before = sent("eventCallback").size();
        LinkFile.showRewardedVideoAd("lvl1");
        settle();
        assertEquals(List.of("lvl1"), sent("onRewardedVideoAdPlayStart"));
        assertEquals(List.of("lvl1"), sent("onReward"));
        assertEquals(List.of("lvl1"), sent("onRewardedVideoAdClosed"));
        List<String> events = sent("eventCallback");
        // Expected order is impression, then reward, then a fill after the close, matching the ad
        // being ready again below; each event carries revenue 0.004.
        assertEquals(List.of(video("impression"), video("reward"), video("fill")), events.subList(before, events.size()));
        assertTrue(LinkFile.hasRewardedVideoAd("lvl2"));
    }

    @Test
    public void interstitialShowsClosesRecordsTheTimeAndReloads() throws Exception {
        startGame();
        InterstitialAdManager inter = InterstitialAdManager.getInstance();
        assertTrue(LinkFile.hasInterstitialAd("menu"));
        // 0 means no interstitial has been shown yet.
        assertEquals(0L, inter.getLastShownTime());
        long start = System.currentTimeMillis();
        int before = sent("eventCallback").size();
        LinkFile.showInterstitialAd("menu");
        settle();
        assertEquals(List.of("menu"), sent("onInterstitialAdShow"));
        assertEquals(List.of("menu"), sent("onInterstitialAdClose"));
        long shown = inter.getLastShownTime();
        // The recorded time must fall between the moment before the show and the moment after
        // settle.
        assertTrue(shown >= start && shown <= System.currentTimeMillis());
        List<String> events = sent("eventCallback");
        assertEquals(List.of(inter("impression"), inter("close"), inter("fill")), events.subList(before, events.size()));
        assertTrue(LinkFile.hasInterstitialAd("menu"));
    }

    @Test
    public void adsThatFailToDisplayCloseForTheGameAndLoadAgain() throws Exception {
        startGame();
        // The next show of each ad reports a display failure with this error instead of playing.
        RewardedAdManager.getInstance().rewardedAd.setNextShowFails(new MaxError(-23, "expired"));
        InterstitialAdManager.getInstance().interstitialAd.setNextShowFails(new MaxError(-23, "expired"));
        LinkFile.showRewardedVideoAd("lvl1");
        LinkFile.showInterstitialAd("menu");
        settle();
        // A failed display gives no reward but still sends the close callback to the game, and
        // both ads load again.
        assertTrue(sent("onReward").isEmpty());
        assertEquals(List.of("lvl1"), sent("onRewardedVideoAdClosed"));
        assertEquals(List.of("menu"), sent("onInterstitialAdClose"));
        assertTrue(LinkFile.hasRewardedVideoAd("lvl1"));
        assertTrue(LinkFile.hasInterstitialAd("menu"));
    }

    @Test
    public void bannerAttachesAtTheBottomOnceAndHides() throws Exception {
        UnityPlayerActivity activity = startGame();
        ViewGroup content = activity.findViewById(android.R.id.content);
        MaxAdView banner = BannerAdManager.getInstance().adView;
        LinkFile.showBannerAd();
        // The second call adds nothing: onBannerShow is sent once and the banner keeps the content
        // view as its single parent.
        LinkFile.showBannerAd();
        settle();
        assertSame(content, banner.getParent());
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) banner.getLayoutParams();
        assertEquals(Gravity.BOTTOM, params.gravity);
        assertEquals(activity.getResources().getDisplayMetrics().widthPixels, params.width);
        // The height is 50 dp in pixels; for example, at density 1.5 it is 75.
        assertEquals(Math.round(50 * activity.getResources().getDisplayMetrics().density), params.height);
        assertEquals(View.VISIBLE, banner.getVisibility());
        assertEquals(List.of(""), sent("onBannerShow"));
        LinkFile.dismissBannerAd();
        settle();
        assertEquals(View.GONE, banner.getVisibility());
        assertEquals(List.of(""), sent("onBannerClose"));
    }

    @Test
    public void adDisplaysReportRevenueBatchesAndOneDayThresholdsToFirebase() throws Exception {
        startGame();
        resetTaichi();
        // Each display earns 0.004, so the running totals are 0.004, 0.008 and 0.012. 0.008 first
        // passes 0.005, so top 50 fires after the second display, and 0.012 passes 0.01, so top 40
        // fires after the third.
        BPIApplication.thresholds = "{\"top50\":0.005,\"top40\":0.01}";
        try {
            LinkFile.showRewardedVideoAd("a");
            settle();
            LinkFile.showInterstitialAd("b");
            settle();
            LinkFile.showRewardedVideoAd("c");
            settle();
        } finally {
            BPIApplication.thresholds = null;
        }
        // The total is logged once the batched revenue reaches 0.012. The value is that float
        // widened to double, which gives 0.012000000104308128.
        assertEquals(List.of(impression("Rewarded"), impression("Interstitial"), top(50, "0.005"),
                impression("Rewarded"), top(40, "0.01"), total("0.012000000104308128")), logged(FirebaseAnalytics.TAG, "logEvent"));
    }

    @Test
    public void adDebuggerShowsOnceTheSdkIsInitialized() throws Exception {
        // With the SDK marked uninitialized, showADDebug logs nothing.
        AppLovinSdk.initialized = false;
        LinkFile.showADDebug();
        assertTrue(logged(AppLovinSdk.TAG, "mediation debugger").isEmpty());
        startGame(); // initializes the SDK again
        LinkFile.showADDebug();
        assertEquals(List.of("mediation debugger shown"), logged(AppLovinSdk.TAG, "mediation debugger"));
    }

    @Test
    public void failedLoadsRetryEveryFiveSecondsUntilAnAdIsReady() throws Exception {
        UnityPlayerActivity activity = startGame();
        RewardedAdManager rewarded = RewardedAdManager.getInstance();
        InterstitialAdManager inter = InterstitialAdManager.getInstance();
        Handler main = MainHandler.getHandler();
        // While the SDK is marked uninitialized, both loads fail and each manager posts a retry
        // task.
        AppLovinSdk.initialized = false;
        try {
            rewarded.load(activity);
            inter.load(activity);
            settle();
            assertTrue(main.hasCallbacks(inter.retryTask));
            // After 4900 ms only the first failure is logged; at 5000 ms the retry runs and fails
            // again, giving two.
            idle(4900);
            assertEquals(1, logged(InterstitialAdManager.TAG, "onAdLoadFailed--").size());
            idle(100);
            assertEquals(2, logged(InterstitialAdManager.TAG, "onAdLoadFailed--").size());
            assertEquals(2, logged(RewardedAdManager.TAG, "onAdLoadFailed--").size());
        } finally {
            AppLovinSdk.initialized = true;
        }
        // The SDK is back, so the retries due at 10000 ms load both ads.
        idle(5000);
        // A loaded rewarded ad drops its retry; the interstitial's next retry finds its ad ready and ends.
        assertTrue(rewarded.rewardedAd.isReady());
        assertFalse(main.hasCallbacks(rewarded.retryTask));
        assertTrue(inter.interstitialAd.isReady());
        // Five more seconds let the interstitial's pending retry run; it finds the ad ready and
        // posts nothing more.
        idle(5000);
        assertFalse(main.hasCallbacks(inter.retryTask));
        assertEquals(2, logged(InterstitialAdManager.TAG, "onAdLoaded--").size());
    }

    @Test
    public void checkingANotReadyAdLoadsItAndAnEmptyUnitCreatesNoAd() throws Exception {
        UnityPlayerActivity activity = startGame();
        // The loads fail here, so both ads stay not ready.
        AppLovinSdk.initialized = false;
        try {
            RewardedAdManager.getInstance().load(activity);
            InterstitialAdManager.getInstance().load(activity);
            settle();
        } finally {
            AppLovinSdk.initialized = true;
        }
        // These checks return false, but they also start a load, which succeeds now that the SDK
        // is restored.
        assertFalse(LinkFile.hasRewardedVideoAd("x"));
        assertFalse(LinkFile.hasInterstitialAd("x"));
        settle(); // the clock stands still, so no retry ran: the checks loaded the ads
        assertTrue(LinkFile.hasRewardedVideoAd("x"));
        assertTrue(LinkFile.hasInterstitialAd("x"));

        // With fresh managers, load and show create no ad objects, and the availability checks
        // answer false.
        RewardedAdManager.instance = new RewardedAdManager();
        InterstitialAdManager.instance = new InterstitialAdManager();
        BannerAdManager.INSTANCE = new BannerAdManager();
        RewardedAdManager.getInstance().load(activity);
        InterstitialAdManager.getInstance().load(activity);
        BannerAdManager.getInstance().show(activity, activity.findViewById(android.R.id.content));
        LinkFile.showBannerAd();
        settle();
        assertNull(RewardedAdManager.getInstance().rewardedAd);
        assertNull(InterstitialAdManager.getInstance().interstitialAd);
        assertNull(BannerAdManager.getInstance().adView);
        assertFalse(LinkFile.hasRewardedVideoAd("x"));
        assertFalse(LinkFile.hasInterstitialAd("x"));
    }

    @Test
    public void tenthRewardedDisplaySendsItsAdjustMilestoneAndTheEleventhNothing() throws Exception {
        startGame();
        // Starting the stored count at 9 makes the next display the tenth, which queues the Adjust
        // event. The eleventh queues nothing, but the count still rises to 11.
        PreferenceStore.putInt(BPIApplication.application, "reward_count", 9);
        LinkFile.showRewardedVideoAd("a");
        settle();
        assertEquals(List.of("queued event 'u21him'"), logged("Adjust", "queued event"));
        LinkFile.showRewardedVideoAd("b");
        settle();
        assertEquals(1, logged("Adjust", "queued event").size());
        assertEquals(11, PreferenceStore.getInt(BPIApplication.application, "reward_count"));
    }

    @Test
    public void revenueBatchesBelowOneCentAndThresholdsCountWithinTheDay() {
        SharedPreferences prefs = resetTaichi();
        TaichiTool taichi = TaichiTool.getInstance();
        // 0.006 is below one cent, so it is only cached. Adding another 0.006 reaches 0.012, which
        // is sent as the total and resets the cache to 0.
        taichi.reportTotal(0.006);
        assertEquals(0.006f, prefs.getFloat("TaichiTroasCache", 0), 0);
        taichi.reportTotal(0.006);
        // The default of -1 shows that a stored 0 was read rather than a missing key.
        assertEquals(0f, prefs.getFloat("TaichiTroasCache", -1), 0);
        // The thresholds run from 0.001 to 0.02. Totals of 0.004, then 0.008, cross 0.001, 0.002
        // and 0.003 once, and never reach 0.01.
        BPIApplication.thresholds = "{\"top50\":0.001,\"top40\":0.002,\"top30\":0.003,\"top20\":0.01,\"top10\":0.02}";
        try {
            taichi.reportThreshold(0.004); // one increment crosses three thresholds
            taichi.reportThreshold(0.004); // 0.008 crosses none
            // The first threshold report stored today's start as given by TimeWindow.
            assertEquals(TimeWindow.getStartTime(), prefs.getLong("onedaystart", 0));
            long today = TimeWindow.getStartTime();
            // This moves the stored window to the whole of yesterday, so the next report sees that
            // the day has ended.
            prefs.edit().putLong("onedaystart", today - 86_400_000L).putLong("onedayend", today - 1).commit();
            taichi.reportThreshold(0.004); // yesterday's 0.008 is dropped: 0.004, not 0.012 (top20)
        } finally {
            BPIApplication.thresholds = null;
        }
        // The new day's window was written back, and the cache holds only this day's 0.004. The
        // same three thresholds therefore fire again, which matches the repeated entries below.
        assertEquals(TimeWindow.getEndTime(), prefs.getLong("onedayend", 0));
        assertEquals(0.004f, prefs.getFloat("TaichitCPAOnedayAdRevenueCache", 0), 0);
        // The batched total from reportTotal is logged first, then the three crossings from the
        // first report, then the three from the new day.
        assertEquals(List.of(total("0.012000000104308128"), top(50, "0.001"), top(40, "0.002"), top(30, "0.003"),
                top(50, "0.001"), top(40, "0.002"), top(30, "0.003")), logged(FirebaseAnalytics.TAG, "logEvent"));
    }

    /** TaichiTool keeps the Application of the run's first test, so its store is reached through it. */
    private static SharedPreferences resetTaichi() {
        SharedPreferences prefs = PreferenceStore.getPrefs(TaichiTool.INSTANCE.context);
        // Zeroing the cache and the one-day window makes each test start with no batched revenue
        // and a window that has already ended.
        prefs.edit().putFloat("TaichiTroasCache", 0).putLong("onedaystart", 0).putLong("onedayend", 0).commit();
        return prefs;
    }

    private void idle(long millis) throws InterruptedException {
        // idleFor moves the paused main looper's clock forward and runs delayed posts that fall
        // due, such as retry tasks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        settle();
    }

    private static String video(String event) {
        // This must match the sent string exactly, including field order and the 0.004 revenue.
        return "{\"ad_event\":\"" + event + "\",\"ad_type\":\"video\",\"media\":\"max\",\"media_unit_id\":\"video-unit\","
                + "\"ad_platform\":\"AppLovin\",\"ad_unit_id\":\"video-unit-rewarded\",\"ad_revenue\":0.004}";
    }

    private static String inter(String event) {
        return "{\"ad_event\":\"" + event + "\",\"ad_type\":\"inter\",\"media\":\"max\",\"media_unit_id\":\"inter-unit\","
                + "\"ad_platform\":\"AppLovin\",\"ad_unit_id\":\"inter-unit-inter\",\"ad_revenue\":0.004}";
    }

    private static String impression(String format) {
        // 0.004 is the revenue each display reports in these tests.
        return "logEvent Ad_Impression_Revenue {adFormat=" + format + ", adNetwork=AppLovin, currency=USD, value=0.004}";
    }

    private static String top(int percent, String value) {
        return "logEvent AdLTV_OneDay_Top" + percent + "Percent {currency=USD, value=" + value + "}";
    }

    private static String total(String value) {
        return "logEvent Total_Ads_Revenue_001 {currency=USD, value=" + value + "}";
    }
}
