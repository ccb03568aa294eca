/*
 * Checks what application start leaves behind and how once-only events are kept in
 * PreferenceStore. The first test reads the loaded configuration, the SensorsData and Adjust start
 * lines and the stored first-launch time, then runs onCreate again to show that time is kept. The
 * second test shows that a missing string reads as "", that a repeated logEvent name is tracked
 * once because a boolean flag under that name is stored, and that clearing the store lets it be
 * tracked again.
 */
package com.pelrara.bpi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.pelrara.bpi.model.ConfigurationModel;
import com.sensorsdata.analytics.android.sdk.SensorsDataAPI;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import app.bpi.storage.PreferenceStore;

public class AppStartTest extends GameTestBase {

    @Test
    public void appStartLoadsConfigStartsAnalyticsAndAdjustAndStoresFirstLaunchOnce() throws Exception {
        settle();
        BPIApplication app = (BPIApplication) RuntimeEnvironment.getApplication();
        // The project's id2 is the same token that Adjust is later shown to be configured with.
        assertEquals("adjusttoken1", ConfigurationModel.getConfig().getProject().getId2());
        assertEquals(1, logged(SensorsDataAPI.TAG, "started: serverUrl=http://localhost:18765/sa, autoTrack=3, "
                + "trackAppCrash=true, log=true, flushBulkSize=50, flushInterval=15000, gzip=true").size());
        // No Play services here: the lookup fails and the app takes its own error path.
        assertEquals(1, logged(SensorsDataAPI.TAG, "track $AppInstall").size());
        assertEquals(1, logged(SensorsDataAPI.TAG, "track gaid_error").size());
        assertEquals("adjusttoken1", adjustConfig().appToken);

        // A nonzero value shows that start-up stored the first-launch time before the test body
        // ran.
        long firstLaunch = PreferenceStore.getLong(app, "timeMillis");
        assertNotEquals(0, firstLaunch);
        // A second onCreate in the same sandbox must leave the stored time unchanged, so a later
        // start does not overwrite it.
        app.onCreate();
        settle();
        assertEquals(firstLaunch, PreferenceStore.getLong(app, "timeMillis"));
    }

    @Test
    public void emptyPreferenceReadsAsEmptyStringAndClearRearmsOnceOnlyEvents() {
        BPIApplication app = (BPIApplication) RuntimeEnvironment.getApplication();
        assertEquals("", PreferenceStore.getString(app, "gaid"));
        LinkFile.logEvent("Paypal_homepage");
        // The repeat finds the flag set by the first call, so the count checked next stays at 1.
        LinkFile.logEvent("Paypal_homepage");
        assertEquals(1, logged(SensorsDataAPI.TAG, "track Paypal_homepage").size());
        // Clearing removes that flag along with every other key, so the next call tracks again and
        // the count reaches 2.
        PreferenceStore.clear(app);
        assertFalse(PreferenceStore.getBoolean(app, "Paypal_homepage"));
        LinkFile.logEvent("Paypal_homepage");
        assertEquals(2, logged(SensorsDataAPI.TAG, "track Paypal_homepage").size());
        assertTrue(PreferenceStore.getBoolean(app, "Paypal_homepage"));
    }
}
