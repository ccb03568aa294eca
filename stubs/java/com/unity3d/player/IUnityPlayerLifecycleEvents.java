/* Stand-in for the Unity engine's player (the engine is not rebuilt here). */
package com.unity3d.player;

public interface IUnityPlayerLifecycleEvents {
    void onUnityPlayerUnloaded();

    void onUnityPlayerQuitted();
}
