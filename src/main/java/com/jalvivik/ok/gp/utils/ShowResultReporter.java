/*
 * Builds a small JSON string for each show outcome and passes it to the game bridge together with
 * a callback method name. Each call is also logged under the OkSpin tag. The four public methods
 * differ only in the method name and in whether an Error adds "code" and "message".
 */
package com.jalvivik.ok.gp.utils;

import android.util.Log;

import com.pelrara.bpi.bridge.SDKCallbackManager;

import org.json.JSONObject;

/**
 * Tells the game that a placement was shown or failed to show. The param is
 * {"placementId":..} plus "code" and "message" for failures.
 */
public class ShowResultReporter {
    private static final String TAG = "OkSpin";

    public static void reportInteractiveShown(String placementId) {
        report("onInteractiveShown", placementId, null);
    }

    public static void reportOfferWallShown(String placementId) {
        report("onOfferWallShown", placementId, null);
    }

    public static void reportInteractiveError(String placementId, Error error) {
        report("onInteractiveShowFailed", placementId, error);
    }

    public static void reportOfferWallError(String placementId, Error error) {
        report("onOfferWallShowFailed", placementId, error);
    }

    /**
     * Any failure while building or sending the report is logged and swallowed, so reporting never
     * throws to the caller.
     */
    private static void report(String method, String placementId, Error error) {
        try {
            JSONObject json = new JSONObject();
            // org.json's put drops the key when the value is null, so a null placementId yields an
            // object without it.
            json.put("placementId", placementId);
            // Example: reportInteractiveError("nope", new Error(302, msg)) sends
            // {"placementId":"nope","code":302,"message":msg}.
            if (error != null) {
                json.put("code", error.getCode());
                json.put("message", error.getMessage());
            }
            String param = json.toString();
            Log.d(TAG, method + "::" + param);
            SDKCallbackManager.getInstance().callbackToGame(method, param);
        } catch (Exception e) {
            Log.e(TAG, method + " failed: " + e.getMessage());
        }
    }
}
