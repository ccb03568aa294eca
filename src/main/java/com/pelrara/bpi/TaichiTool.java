/*
 * Sends ad-revenue events to Firebase Analytics when that library is present. reportImpression
 * logs each ad's revenue, reportTotal batches revenue until it reaches 0.01, and reportThreshold
 * keeps a running total for a window from TimeWindow and fires one event for each threshold the
 * total crosses. Running totals and window bounds persist in PreferenceStore, so they survive
 * restarts. The singleton takes its context from BPIApplication.application when the class loads,
 * so it depends on that field having been set in onCreate first.
 */
package com.pelrara.bpi;

import android.app.Application;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.applovin.mediation.MaxAd;
import com.google.firebase.analytics.FirebaseAnalytics;

import app.bpi.storage.PreferenceStore;
import app.bpi.sdk.storage.TimeWindow;

import org.json.JSONException;
import org.json.JSONObject;

public class TaichiTool {

    public final static TaichiTool INSTANCE = new TaichiTool();
    public final Application context;

    public static final String TAG = "BPITaichi";

    /**
     * Checked on every public report call; each of them returns early when the FirebaseAnalytics
     * class cannot be loaded.
     */
    private boolean hasFirebaseAnalytics(){
        boolean hasFireBase = false;
        try{
            Class.forName("com.google.firebase.analytics.FirebaseAnalytics");
            hasFireBase = true;
        }catch (ClassNotFoundException e){
        }

        return hasFireBase;
    }

    public TaichiTool()
    {
        context = BPIApplication.application;
    }

    /**
     * Compares the totals before and after one ad against the five thresholds in threshold, from
     * top50 to top10, and logs one Firebase event per threshold crossed, with that threshold as
     * the value.
     */
    private void LogTaichiTcpaFirebaseAdRevenueEvent(float previousAdsLTV, float currentAdsLTV, final String threshold)
    {
        Log.e(TAG, "previousAdsLTV::" + previousAdsLTV + ", currentAdsLTV::" + currentAdsLTV);

        try {
            JSONObject json = new JSONObject(threshold);
            // optDouble gives NaN for a missing key, and every comparison with NaN is false, so a
            // missing key never fires its event.
            double top50 = json.optDouble("top50");
            double top40 = json.optDouble("top40");
            double top30 = json.optDouble("top30");
            double top20 = json.optDouble("top20");
            double top10 = json.optDouble("top10");

            Log.e(TAG, top10+"::"+top20+"::"+top30+"::"+top40+"::"+top50);

            String TaichiEventName;
            FirebaseAnalytics firebase = FirebaseAnalytics.getInstance(context);
            double[] triggerValues = new double[5];
            triggerValues[0] = top50;
            triggerValues[1] = top40;
            triggerValues[2] = top30;
            triggerValues[3] = top20;
            triggerValues[4] = top10;
            for (int i = 0; i < 5; i++)
            {
                // Fires only on the crossing itself: with top50 0.1 and top40 0.2, going from 0.15
                // to 0.25 gives 0.15 < 0.1 false for i=0 but 0.15 < 0.2 and 0.25 >= 0.2 for i=1,
                // so only AdLTV_OneDay_Top40Percent is logged, with value 0.2.
                if (previousAdsLTV < triggerValues[i] && currentAdsLTV >= triggerValues[i])
                {
                    Bundle bundle = new Bundle();
                    bundle.putDouble("value", triggerValues[i]);
                    bundle.putString("currency", "USD");

                    switch (i)
                    {
                        case 0:
                            TaichiEventName = "AdLTV_OneDay_Top50Percent";
                            break;
                        case 1:
                            TaichiEventName = "AdLTV_OneDay_Top40Percent";
                            break;
                        case 2:
                            TaichiEventName = "AdLTV_OneDay_Top30Percent";
                            break;
                        case 3:
                            TaichiEventName = "AdLTV_OneDay_Top20Percent";
                            break;
                        default:
                            TaichiEventName = "AdLTV_OneDay_Top10Percent";
                            break;
                    }
                    Log.e(TAG, "TaichiEventName::"+TaichiEventName);
                    firebase.logEvent(TaichiEventName, bundle);
                }
            }
        } catch (JSONException e) {
            Log.e(TAG, "error::"+e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Logs the batched total built up by reportTotal as one Total_Ads_Revenue_001 event, in USD.
     */
    private void LogTaichiTroasFirebaseAdRevenueEvent(float adRevenue)
    {
        FirebaseAnalytics firebase = FirebaseAnalytics.getInstance(context);
        Bundle bundle = new Bundle();
        bundle.putDouble("value", adRevenue);
        bundle.putString("currency", "USD");

        firebase.logEvent("Total_Ads_Revenue_001", bundle);
    }

    /**
     * Logs one event per ad impression, with its revenue, network and format, and no running
     * total.
     */
    public void reportImpression(MaxAd ad){
        if(!hasFirebaseAnalytics()) return;
        FirebaseAnalytics firebase = FirebaseAnalytics.getInstance(context);
        Bundle bundle = new Bundle();
        bundle.putDouble("value", ad.getRevenue());
        bundle.putString("currency", "USD");
        bundle.putString("adNetwork", ad.getNetworkName());
        bundle.putString("adFormat", ad.getFormat().getDisplayName());

        firebase.logEvent("Ad_Impression_Revenue", bundle);
    }

    /**
     * Adds revenue to the stored total for the current window and passes the old and new totals to
     * the threshold check, so thresholds fire at most once per window unless the total restarts.
     */
    public void reportThreshold(double revenue){
        if(!hasFirebaseAnalytics()) return;
        String thresholds = BPIApplication.thresholds;
        if(TextUtils.isEmpty(thresholds)) return;
        float cached = PreferenceStore.getFloat(context, "TaichitCPAOnedayAdRevenueCache", 0);

        long onedaystart = PreferenceStore.getLong(context, "onedaystart", 0);
        long onedayend = PreferenceStore.getLong(context, "onedayend", 0);
        // Both bounds at 0 means no window has been stored yet, so one is created and the total
        // starts at 0.
        if (onedaystart == 0 && onedayend == 0)
        {
            onedaystart = TimeWindow.getStartTime();
            onedayend = TimeWindow.getEndTime();
            PreferenceStore.putLong(context, "onedaystart", onedaystart);
            PreferenceStore.putLong(context, "onedayend", onedayend);
            cached = 0;
        }
        else
        {
            long currentTime = System.currentTimeMillis();
            // Once the current time is outside the stored window, a new window is taken and the
            // total restarts at 0.
            if (currentTime < onedaystart || currentTime > onedayend)
            {
                onedaystart = TimeWindow.getStartTime();
                onedayend = TimeWindow.getEndTime();
                PreferenceStore.putLong(context, "onedaystart", onedaystart);
                PreferenceStore.putLong(context, "onedayend", onedayend);
                cached = 0;
            }
        }
        float previousAdsLTV = cached;
        // The total is kept as a float; the sum is cast down before it is stored.
        float currentAdsLTV = (float) (previousAdsLTV + revenue);
        PreferenceStore.putFloat(context, "TaichitCPAOnedayAdRevenueCache", currentAdsLTV);

        LogTaichiTcpaFirebaseAdRevenueEvent(previousAdsLTV, currentAdsLTV, thresholds);
    }

    /**
     * Accumulates revenue until the total reaches 0.01, then sends it and resets the total: stored
     * 0.004 plus 0.003 stores 0.007, and a further 0.005 gives 0.012, which is sent and resets the
     * store to 0.
     */
    public void reportTotal(double revenue){
        if(!hasFirebaseAnalytics()) return;
        float cached = PreferenceStore.getFloat(context, "TaichiTroasCache", 0);
        float currentAdsLTV = (float) (cached + revenue);

        if(currentAdsLTV >= 0.01) {
            LogTaichiTroasFirebaseAdRevenueEvent(currentAdsLTV);
            PreferenceStore.putFloat(context, "TaichiTroasCache", 0);
        }else{
            PreferenceStore.putFloat(context, "TaichiTroasCache", currentAdsLTV);
        }
    }

    public static TaichiTool getInstance()
    {
        return INSTANCE;
    }
}
