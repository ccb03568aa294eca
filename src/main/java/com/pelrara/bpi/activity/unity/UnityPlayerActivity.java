/*
 * Hosts a Unity player: it creates the player as the content view, passes key, touch and generic
 * motion events and lifecycle changes to it, and calls BIPSDK on create, resume and activity
 * results. If UnityPlayer.currentActivity is already set, onCreate finishes at once, so the player
 * is not built twice. Setting BPIApplication.ENGINE to "UNITY" here is what makes
 * SDKCallbackManager send callbacks to Unity. When the player quits, the process is killed; when
 * it unloads, the task moves to the back.
 */
package com.pelrara.bpi.activity.unity;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Process;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Window;

import com.pelrara.bpi.BIPSDK;
import com.pelrara.bpi.BPIApplication;
import com.unity3d.player.IUnityPlayerLifecycleEvents;
import com.unity3d.player.UnityPlayer;

public class UnityPlayerActivity extends Activity implements IUnityPlayerLifecycleEvents {
    public static final String TAG = UnityPlayerActivity.class.getSimpleName();
    public UnityPlayer mUnityPlayer;

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Multi-key events go straight to the player; single key events reach it through onKeyDown
        // and onKeyUp.
        if (event.getAction() == KeyEvent.ACTION_MULTIPLE) {
            return mUnityPlayer.injectEvent(event);
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The SDK gets the result after the framework has handled it.
        BIPSDK.getInstance().onActivityResult(this, requestCode, resultCode, data);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        mUnityPlayer.configurationChanged(newConfig);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Lấy Unity command line arguments từ intent (nếu có)
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        // The command line, possibly changed by a subclass, is written back into the "unity" extra
        // before the player is built.
        String cmdLine = updateUnityCommandLineArguments(getIntent().getStringExtra("unity"));
        getIntent().putExtra("unity", cmdLine);

        // Nếu Unity player đã được khởi tạo thì kết thúc activity này
        if (UnityPlayer.currentActivity != null) {
            // mUnityPlayer stays null on this path, which onDestroy checks for.
            finish();
            return;
        }

        // Đặt engine ở BPIApplication
        BPIApplication.ENGINE ="UNITY";

        // Khởi tạo Unity player
        mUnityPlayer = new UnityPlayer(this, this);

        // Thiết lập content view là Unity player
        setContentView(mUnityPlayer);
        // Gives the player focus so key events go to it.
        mUnityPlayer.requestFocus();
        // SDK setup runs only after the player is in place, with this activity passed in.
        BIPSDK.getInstance().init(this);
    }

    @Override
    public void onDestroy() {
        // Hủy Unity player để giải phóng tài nguyên
        if (mUnityPlayer != null) {
            mUnityPlayer.destroy();
        }
        super.onDestroy();
    }

    @Override
    public boolean onGenericMotionEvent(MotionEvent event) {
        return mUnityPlayer.injectEvent(event);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return mUnityPlayer.injectEvent(event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        return mUnityPlayer.injectEvent(event);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mUnityPlayer.lowMemory();
    }

    @Override
    public void onNewIntent(Intent intent) {
        // setIntent comes first, so getIntent returns the new intent from now on.
        setIntent(intent);
        mUnityPlayer.newIntent(intent);
    }

    @Override
    public void onPause() {
        super.onPause();
        mUnityPlayer.pause();
    }

    @Override
    public void onResume() {
        super.onResume();
        mUnityPlayer.resume();
        BIPSDK.getInstance().onResume(this);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return mUnityPlayer.injectEvent(event);
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        // Only the critical trim level is passed on as low memory.
        if (level ==  TRIM_MEMORY_RUNNING_CRITICAL) {
            mUnityPlayer.lowMemory();
        }
    }

    @Override
    public void onUnityPlayerQuitted() {
        // Khi Unity player kết thúc, giết tiến trình ứng dụng
        Process.killProcess(Process.myPid());
    }

    @Override
    public void onUnityPlayerUnloaded() {
        // Khi Unity player unloaded, đẩy task vào nền
        moveTaskToBack(true);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        mUnityPlayer.windowFocusChanged(hasFocus);
    }

    // Hỗ trợ cập nhật Unity command line arguments nhưng không bắt buộc phải override
    public String updateUnityCommandLineArguments(String cmdLine) {
        return cmdLine;
    }
}
