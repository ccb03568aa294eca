/* Stand-in for SensorsData analytics (no served release has enableGzip, which the project calls): keeps the options. */
package com.sensorsdata.analytics.android.sdk;

public class SAConfigOptions {
    final String serverUrl;
    int autoTrackEventType;
    boolean trackAppCrash;
    boolean log;
    int flushBulkSize = 100;
    int flushInterval = 15000;
    boolean gzip;

    public SAConfigOptions(String serverUrl) {
        this.serverUrl = serverUrl;
    }

    public SAConfigOptions setAutoTrackEventType(int autoTrackEventType) {
        this.autoTrackEventType = autoTrackEventType;
        return this;
    }

    public SAConfigOptions enableTrackAppCrash() {
        trackAppCrash = true;
        return this;
    }

    public SAConfigOptions enableLog(boolean log) {
        this.log = log;
        return this;
    }

    /**
     * Stores any size; SensorsData raises a size under 50 to 50.
     */
    public SAConfigOptions setFlushBulkSize(int flushBulkSize) {
        this.flushBulkSize = flushBulkSize;
        return this;
    }

    /**
     * Stores any interval; SensorsData raises one under 5000 ms to 5000.
     */
    public SAConfigOptions setFlushInterval(int flushInterval) {
        this.flushInterval = flushInterval;
        return this;
    }

    public SAConfigOptions enableGzip(boolean gzip) {
        this.gzip = gzip;
        return this;
    }

    @Override
    public String toString() {
        return "serverUrl=" + serverUrl + ", autoTrack=" + autoTrackEventType + ", trackAppCrash=" + trackAppCrash
                + ", log=" + log + ", flushBulkSize=" + flushBulkSize + ", flushInterval=" + flushInterval + ", gzip=" + gzip;
    }
}
