/*
 * Shares one main-looper Handler so any thread can post work to the UI thread.
 */
package app.bpi;

import android.os.Handler;
import android.os.Looper;

public class MainHandler {

    public final static Handler handler = new Handler(Looper.getMainLooper());

    public static Handler getHandler() {
        return handler;
    }
}
