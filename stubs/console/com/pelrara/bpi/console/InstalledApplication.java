/*
 * Part of the start of a run here (Robolectric is the host): the manifest's BPIApplication as an
 * installed app has it. Android grants the manifest's normal permissions (INTERNET) at install, which
 * Robolectric does not; this grants them, then the app starts as it is. Adjust's servers can't be had
 * here: what Adjust queues for them is logged under the tag "Adjust" instead of sent, and its other
 * requests go to this machine, where nothing answers them.
 */
package com.pelrara.bpi.console;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.util.Log;

import com.adjust.sdk.ActivityPackage;
import com.adjust.sdk.AdjustFactory;
import com.adjust.sdk.IPackageHandler;
import com.pelrara.bpi.BPIApplication;

import java.lang.reflect.Proxy;

public class InstalledApplication extends BPIApplication {
    @Override
    public void onCreate() {
        try {
            shadowOf(this).grantPermissions(getPackageManager()
                    .getPackageInfo(getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
        AdjustFactory.setBaseUrl("http://localhost");
        AdjustFactory.setGdprUrl("http://localhost");
        AdjustFactory.setSubscriptionUrl("http://localhost");
        AdjustFactory.setPackageHandler((IPackageHandler) Proxy.newProxyInstance(getClassLoader(),
                new Class<?>[]{IPackageHandler.class}, (proxy, method, args) -> {
                    if ("addPackage".equals(method.getName())) {
                        ActivityPackage activityPackage = (ActivityPackage) args[0];
                        Log.i("Adjust", "queued " + activityPackage.getActivityKind() + " " + activityPackage.getSuffix());
                    }
                    return null;
                }));
        super.onCreate();
    }
}
