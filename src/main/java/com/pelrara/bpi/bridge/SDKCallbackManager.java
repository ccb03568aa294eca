/*
 * Sends named callbacks through UnitySendMessage to the Unity object "SDKCallbackManager". The
 * route depends on BPIApplication.ENGINE: nothing is sent for "COCOS", and "UNITY" or any other
 * value, null included, goes to Unity.
 */
package com.pelrara.bpi.bridge;

import android.util.Log;

import com.pelrara.bpi.BPIApplication;
import com.unity3d.player.UnityPlayer;

public class SDKCallbackManager {
    /**
     * Created eagerly; getInstance returns this same object.
     */
    public static SDKCallbackManager manager = new SDKCallbackManager();

    public static SDKCallbackManager getInstance(){
        return manager;
    }

    private void callbackToUnity(String methodName, String param) {
        try {
            UnityPlayer.UnitySendMessage("SDKCallbackManager", methodName, param);
        } catch (NoClassDefFoundError | Exception ex) {
            Log.e("BPI2Game", "BPI2Game::"+ ex.getMessage());
        }
    }

    public void callbackToGame(String methodName, String param) {
        if ("COCOS".equals(BPIApplication.ENGINE)) {
            // cocos: no callback is sent
        } else if ("UNITY".equals(BPIApplication.ENGINE)) {
            // unity
            callbackToUnity(methodName, param);
        }else {
            callbackToUnity(methodName,param);
        }
    }
}
