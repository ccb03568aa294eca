package com.jalvivik.ok.gp.code;

import android.app.ActionBar;
import android.app.Activity;
import android.view.WindowManager;

/**
 * Makes a web activity full screen. It runs after setContentView, so the title is hidden through
 * the action bar instead of requestWindowFeature.
 */
public class ActivityInitializer {
    private static final ActivityInitializer INSTANCE = new ActivityInitializer();

    public static ActivityInitializer getInstance() {
        return INSTANCE;
    }

    public void initialize(Activity activity) {
        activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
        ActionBar actionBar = activity.getActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }
    }
}
