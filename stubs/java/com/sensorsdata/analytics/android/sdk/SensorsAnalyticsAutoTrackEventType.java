/* Stand-in for SensorsData analytics (no served release has the API the project calls). */
package com.sensorsdata.analytics.android.sdk;

public class SensorsAnalyticsAutoTrackEventType {
    public static final int APP_START = 1;
    public static final int APP_END = 1 << 1;
}
