/*
 * The start of a run here: plays the game scripts' part (the Unity engine is not rebuilt). Starts the
 * app and its launcher activity under Robolectric, then reads lines from standard input, each a
 * LinkFile call ("init", "hasRewardedVideoAd lvl1", "doPay {...}"), runs it, lets the main looper and
 * background work settle, and prints the return value, the app's log lines (UnitySendMessage among
 * them) and every activity the app started. Also: "web PlacementId <id>", "web Url <url>" (with newWv)
 * start the web placement screen; "webLoaded" finishes the page load of the open screen, or with a
 * placement id of that placement's preloaded page; "webBack", "webClose" act on the open screen;
 * "resume" pauses and resumes the game screen. Starts the order server stand-in on the configured port when it is free.
 */
package com.pelrara.bpi.console;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.jalvivik.ok.gp.activity.WebActivity;
import com.jalvivik.ok.gp.code.CloseButton;
import com.jalvivik.ok.gp.web.WebViewFactory;
import com.pelrara.bpi.LinkFile;
import com.pelrara.bpi.activity.unity.UnityPlayerActivity;
import com.pelrara.bpi.model.ConfigurationModel;
import com.pelrara.bpi.server.GameServer;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class Console {

    public static void main(String[] args) {
        System.setProperty("robolectric.logging", "stdout");
        System.exit(JUnitCore.runClasses(Console.class).wasSuccessful() ? 0 : 1);
    }

    private ActivityController<UnityPlayerActivity> game;
    private ActivityController<WebActivity> web;

    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out;
        try {
            GameServer server = GameServer.start(new URL(ConfigurationModel.getConfig().getProject().getBaseUrl()).getPort(), "open");
            System.out.println("console: order server stand-in on port " + server.port());
        } catch (Exception e) {
            System.out.println("console: order server not started here (" + e.getMessage() + ")");
        }
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        game = Robolectric.buildActivity(UnityPlayerActivity.class, launcher).setup();
        settleAndPrint();
        System.out.println("console: ready; one LinkFile call a line, e.g. init");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = in.readLine()) != null) {
            line = line.trim();
            if (line.isEmpty()) {
                continue;
            }
            System.out.println("> " + line);
            try {
                run(line);
            } catch (Exception e) {
                System.out.println("console: " + (e instanceof InvocationTargetException ? e.getCause() : e));
            }
            settleAndPrint();
            if (line.startsWith("web")) {
                printWebScreen();
            }
        }
    }

    private void run(String line) throws Exception {
        String[] parts = line.split("\\s+", 2);
        String name = parts[0];
        String arg = parts.length > 1 ? parts[1] : null;
        switch (name) {
            case "resume":
                game.pause().resume();
                return;
            case "web":
                String[] extra = arg.split("\\s+", 2);
                Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebActivity.class).putExtra(extra[0], extra[1]);
                if ("Url".equals(extra[0])) {
                    intent.putExtra("newWv", true);
                }
                web = Robolectric.buildActivity(WebActivity.class, intent).setup();
                return;
            case "webLoaded":
                WebView page = arg != null ? WebViewFactory.getInstance().createWebView(arg).getWebView()
                        : find(web.get().getWindow().getDecorView(), WebView.class);
                shadowOf(page).getWebViewClient().onPageFinished(page, page.getUrl());
                return;
            case "webBack":
                web.get().onBackPressed();
                return;
            case "webClose":
                find(web.get().getWindow().getDecorView(), CloseButton.class).performClick();
                return;
            default:
        }
        for (Method method : LinkFile.class.getMethods()) {
            int count = method.getParameterCount();
            String[] args = line.split("\\s+", count + 1);
            if (method.getName().equals(name) && args.length == count + 1 && (count > 0 || arg == null)) {
                Object[] values = new Object[count];
                for (int i = 0; i < count; i++) {
                    values[i] = method.getParameterTypes()[i] == boolean.class ? (Object) Boolean.parseBoolean(args[i + 1]) : args[i + 1];
                }
                Object result = method.invoke(null, values);
                if (method.getReturnType() != void.class) {
                    System.out.println("=> " + result);
                }
                return;
            }
        }
        System.out.println("console: no LinkFile call " + line);
    }

    /** Runs main-looper work and waits for background work until nothing new is logged for a while. */
    public static void settle() throws InterruptedException {
        int seen = -1;
        long quietSince = System.currentTimeMillis();
        while (System.currentTimeMillis() - quietSince < 400) {
            shadowOf(Looper.getMainLooper()).idle();
            int now = ShadowLog.getLogs().size();
            if (now != seen) {
                seen = now;
                quietSince = System.currentTimeMillis();
            }
            Thread.sleep(50);
        }
    }

    /** Settles, lets the delayed work of the next seconds run (retries, resets), settles again and prints. */
    private void settleAndPrint() throws InterruptedException {
        settle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        settle();
        Intent started;
        while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            System.out.println("console: started activity " + started + (started.getData() != null ? " data=" + started.getData() : ""));
        }
    }

    private void printWebScreen() {
        if (web != null) {
            Activity activity = web.get();
            WebView webView = find(activity.getWindow().getDecorView(), WebView.class);
            CloseButton closeButton = find(activity.getWindow().getDecorView(), CloseButton.class);
            System.out.println("console: web screen " + (activity.isFinishing() ? "finished" : "open")
                    + (webView != null ? ", page " + shadowOf(webView).getLastLoadedUrl() : "")
                    + (closeButton != null && closeButton.getVisibility() == View.VISIBLE ? ", close button shown" : ""));
        }
    }

    private static <T> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = find(group.getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
