package com.jalvivik.ok.gp.code;

import android.app.Activity;

/**
 * The activity that shows a web view: it can be closed and it starts activities for the page.
 */
public interface WebActivityHost {
    void onWebClose();

    Activity getHostActivity();
}
