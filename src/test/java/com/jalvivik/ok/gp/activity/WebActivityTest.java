/*
 * Tests WebActivity by opening it with a PlacementId or Url extra. They check which page it shows,
 * how back and the close button behave as the page loads or fails, and what it reports to the
 * game. Each page load is simulated by calling the WebViewClient that the wrapper installed.
 * settle runs posted main-thread work, so listener effects are visible before the asserts. The
 * factory hands out the same wrapper until a screen releases it; after that, the next lookup
 * returns a fresh wrapper that is already loading its placement URL.
 */
package com.jalvivik.ok.gp.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.jalvivik.ok.gp.R;
import com.jalvivik.ok.gp.code.CloseButton;
import com.jalvivik.ok.gp.web.WebViewFactory;
import com.jalvivik.ok.gp.web.WebViewWrapper;
import com.pelrara.bpi.GameTestBase;
import com.pelrara.bpi.LinkFile;
import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Proxy;
import java.util.List;

public class WebActivityTest extends GameTestBase {
    /**
     * This is the script the screen runs when back is pressed but not yet allowed. It is the same
     * string that sendEvent builds for the event name wv.onBackPress.
     */
    private static final String BACK = "window.dispatchEvent(new Event('wv.onBackPress'))";
    private Application app;

    @Before
    public void startPlacements() throws Exception {
        app = RuntimeEnvironment.getApplication();
        startGame();
        LinkFile.init();
        // Runs work posted during startup before any test reads the factory's wrappers.
        settle();
    }

    @Test
    public void placementScreenShowsPreloadedPageFullScreenWithCloseButtonOnceReady() throws Exception {
        WebView page = factory("spin").getWebView();
        // Finishing the load before the screen opens means the wrapper is already marked loaded
        // when it is shown.
        loaded(page);
        WebActivity screen = show("spin").get();
        // The screen puts the wrapper's own web view into its container as the first child, so the
        // preloaded page is the one on screen.
        assertSame(page, container(screen).getChildAt(0));
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, page.getLayoutParams().width);
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, page.getLayoutParams().height);
        assertTrue((screen.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        assertEquals("http://localhost:18765/placement/spin", shadowOf(page).getLastLoadedUrl());
        assertEquals(List.of("{\"placementId\":\"spin\"}"), sent("onInteractiveShown"));
        // Child 0 of the content view is the page container and child 1 is the close button.
        CloseButton close = (CloseButton) content(screen).getChildAt(1);
        assertEquals(Gravity.END | Gravity.TOP, ((FrameLayout.LayoutParams) close.getLayoutParams()).gravity);
        // The screen loads the placement again (pt 0); the button waits for that load.
        assertEquals(View.GONE, close.getVisibility());
        loaded(page);
        assertEquals(View.VISIBLE, close.getVisibility());
    }

    @Test
    public void mainFramePageErrorShowsFailedLayoutAndAllowsBack() throws Exception {
        WebActivity screen = show("spin").get();
        WebView page = factory("spin").getWebView();
        WebViewClient client = shadowOf(page).getWebViewClient();
        WebResourceError error = new WebResourceError() {
            @Override
            public int getErrorCode() {
                return WebViewClient.ERROR_HOST_LOOKUP;
            }

            @Override
            public CharSequence getDescription() {
                return "net::ERR_NAME_NOT_RESOLVED";
            }
        };
        // Not a main-frame request, so the wrapper's client ignores it: the page stays in place
        // and back is still blocked.
        client.onReceivedError(page, request(false), error);
        settle();
        assertSame(page, container(screen).getChildAt(0));
        screen.onBackPressed();
        assertFalse(screen.isFinishing());

        // A main-frame error reaches the listener as "-2 net::ERR_NAME_NOT_RESOLVED". The screen
        // swaps the page for a failure text, and back can then finish the screen.
        client.onReceivedError(page, request(true), error);
        settle();
        assertEquals(1, container(screen).getChildCount());
        TextView failed = (TextView) container(screen).getChildAt(0);
        assertEquals(app.getString(R.string.okspin_loading_failed), failed.getText().toString());
        assertEquals(List.of("WebActivity, onReceivedError: spin, msg = -2 net::ERR_NAME_NOT_RESOLVED"),
                logged("OkSpin", "WebActivity"));
        screen.onBackPressed();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void backIsBlockedUntilAllowedAndReachesTheReadyPageOnly() throws Exception {
        WebViewWrapper first = factory("spin");
        WebView page = first.getWebView();
        loaded(page);
        WebActivity screen = show("spin").get();
        // Before the close button shows, back does not finish the screen; instead it dispatches
        // wv.onBackPress to the page.
        screen.onBackPressed();
        assertFalse(screen.isFinishing());
        assertEquals(BACK, shadowOf(page).getLastEvaluatedJavascript());
        // The close button shows on the next load and allows back.
        loaded(page);
        screen.onBackPressed();
        assertTrue(screen.isFinishing());

        // Closing the first screen released its wrapper, so the factory now returns a new one.
        // That page never finished loading, so back neither finishes the screen nor sends it any
        // script.
        WebViewWrapper next = factory("spin");
        assertNotSame(first, next);
        WebActivity again = show("spin").get();
        again.onBackPressed();
        assertFalse(again.isFinishing());
        assertNull(shadowOf(next.getWebView()).getLastEvaluatedJavascript());
    }

    @Test
    public void closeButtonClosesAndTheNextShowGetsAFreshPage() throws Exception {
        WebViewWrapper first = factory("spin");
        loaded(first.getWebView());
        WebActivity screen = show("spin").get();
        loaded(first.getWebView());
        // Clicking the close button calls onWebClose on its host, which finishes the screen.
        content(screen).getChildAt(1).performClick();
        assertTrue(screen.isFinishing());

        WebViewWrapper next = factory("spin");
        assertNotSame(first, next);
        // The replacement wrapper starts loading the placement URL as soon as the factory creates
        // it.
        assertEquals("http://localhost:18765/placement/spin", shadowOf(next.getWebView()).getLastLoadedUrl());
        WebActivity again = show("spin").get();
        assertSame(next.getWebView(), container(again).getChildAt(0));
        // Each of the two screens reported one show.
        assertEquals(2, sent("onInteractiveShown").size());
    }

    @Test
    public void resultsPerPlacementTypeAndNoneForANewWebView() throws Exception {
        // The "wall" placement reports through the offer-wall callback rather than the interactive
        // one.
        WebActivity wall = show("wall").get();
        assertEquals(List.of("{\"placementId\":\"wall\"}"), sent("onOfferWallShown"));
        assertSame(factory("wall").getWebView(), container(wall).getChildAt(0));
        // "wall" allows back from the start.
        wall.onBackPressed();
        assertTrue(wall.isFinishing());

        // The factory has no wrapper for an unknown placement, so the screen finishes at once and
        // reports failure code 302 instead of a show.
        WebActivity unknown = show("nope").get();
        assertTrue(unknown.isFinishing());
        assertEquals(List.of("{\"placementId\":\"nope\",\"code\":302,"
                        + "\"message\":\"Interactive Create webView failed, no webView is available show failed \"}"),
                sent("onInteractiveShowFailed"));
        assertEquals(List.of(), sent("onInteractiveShown"));

        // Counting the game-bridge logs first shows that a newWv screen sends nothing to the game.
        int toGame = ShadowLog.getLogsForTag(UnityPlayer.TAG).size();
        // With newWv set, the screen builds its own web view for the Url extra instead of taking a
        // wrapper from the factory.
        ActivityController<WebActivity> fresh = Robolectric.buildActivity(WebActivity.class,
                new Intent(app, WebActivity.class).putExtra("Url", "https://example.org/").putExtra("newWv", true)).setup();
        settle();
        WebView page = (WebView) container(fresh.get()).getChildAt(0);
        assertNotSame(factory("spin").getWebView(), page);
        assertNotSame(factory("wall").getWebView(), page);
        assertEquals("https://example.org/", shadowOf(page).getLastLoadedUrl());
        assertEquals(toGame, ShadowLog.getLogsForTag(UnityPlayer.TAG).size());
        // Tearing the screen down clears this page's cache and destroys it.
        fresh.pause().stop().destroy();
        assertTrue(shadowOf(page).wasClearCacheCalled());
        assertTrue(shadowOf(page).wasDestroyCalled());
    }

    private ActivityController<WebActivity> show(String placementId) throws InterruptedException {
        // setup runs the activity through create, start and resume; settle then runs the work the
        // screen posted.
        ActivityController<WebActivity> screen = Robolectric.buildActivity(WebActivity.class,
                new Intent(app, WebActivity.class).putExtra("PlacementId", placementId)).setup();
        settle();
        return screen;
    }

    private void loaded(WebView page) throws InterruptedException {
        // Simulates the end of a page load through the installed client, which sets loaded and
        // pageReady and notifies the view listener.
        shadowOf(page).getWebViewClient().onPageFinished(page, page.getUrl());
        settle();
    }

    private static WebViewWrapper factory(String placementId) {
        return WebViewFactory.getInstance().createWebView(placementId);
    }

    private static ViewGroup content(WebActivity screen) {
        return screen.findViewById(android.R.id.content);
    }

    private static ViewGroup container(WebActivity screen) {
        return (ViewGroup) content(screen).getChildAt(0);
    }

    /** A request the client only asks whether it is for the main frame. */
    private static WebResourceRequest request(boolean mainFrame) {
        // The handler returns mainFrame for every call, and the wrapper's error callbacks only ask
        // isForMainFrame.
        return (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
                new Class<?>[]{WebResourceRequest.class}, (proxy, method, args) -> mainFrame);
    }
}
