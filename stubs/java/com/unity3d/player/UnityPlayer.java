/*
 * Stand-in for the Unity engine's player (the engine is not rebuilt here): a plain view that takes
 * the player's place in the activity and logs what the engine would receive. UnitySendMessage logs
 * each message the game scripts would get, under the tag "Unity".
 */
package com.unity3d.player;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.util.Log;
import android.view.InputEvent;
import android.widget.FrameLayout;

public class UnityPlayer extends FrameLayout {
    public static final String TAG = "Unity";
    public static Activity currentActivity;

    public UnityPlayer(Activity activity, IUnityPlayerLifecycleEvents events) {
        super(activity);
        currentActivity = activity;
        setBackgroundColor(Color.rgb(30, 40, 60));
        setFocusable(true);
    }

    public static void UnitySendMessage(String gameObject, String method, String param) {
        Log.i(TAG, "UnitySendMessage " + gameObject + "." + method + "(" + param + ")");
    }

    public boolean injectEvent(InputEvent event) {
        Log.d(TAG, "injectEvent " + event);
        return true;
    }

    public void configurationChanged(Configuration configuration) {
        Log.d(TAG, "configurationChanged");
    }

    public void newIntent(Intent intent) {
        Log.d(TAG, "newIntent " + intent);
    }

    public void windowFocusChanged(boolean hasFocus) {
        Log.d(TAG, "windowFocusChanged " + hasFocus);
    }

    public void pause() {
        Log.d(TAG, "pause");
    }

    public void resume() {
        Log.d(TAG, "resume");
    }

    public void lowMemory() {
        Log.d(TAG, "lowMemory");
    }

    public void destroy() {
        Log.d(TAG, "destroy");
        currentActivity = null;
    }
}
