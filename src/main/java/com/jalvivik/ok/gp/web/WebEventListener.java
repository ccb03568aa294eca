package com.jalvivik.ok.gp.web;

import com.jalvivik.ok.gp.code.WebActivityHost;

/**
 * Handles requests from the page: permissions, closing, the file chooser, and scripts to run.
 */
public interface WebEventListener extends WebActivityHost {
    void requestPermission(String permission);

    void runScript(String script);
}
