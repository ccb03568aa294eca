/*
 * Starts the app's analytics and attribution SDKs when the process is created, and passes device
 * identifiers and install attribution back to the game. onCreate loads ConfigurationModel, starts
 * Sensors Analytics from it, begins a background lookup of the Google advertising ID, and starts
 * Adjust only when the project's id2 is non-empty. Results reach the game through
 * SDKCallbackManager callbacks ("sdkIDs", "eventCallback") and land in PreferenceStore, where the
 * attribution listener writes "adjust_adid" and "media_source". The static application field is
 * set here and read by TaichiTool, so it is usable only after onCreate has run.
 */
package com.pelrara.bpi;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import androidx.multidex.MultiDex;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustAttribution;
import com.adjust.sdk.AdjustConfig;
import com.adjust.sdk.LogLevel;
import com.adjust.sdk.OnAttributionChangedListener;
import com.pelrara.bpi.bridge.SDKCallbackManager;
import com.pelrara.bpi.model.ConfigurationModel;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.firebase.FirebaseApp;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.safedk.android.internal.DexBridge;
import com.safedk.android.utils.Logger;
import com.sensorsdata.analytics.android.sdk.SAConfigOptions;
import com.sensorsdata.analytics.android.sdk.SensorsAnalyticsAutoTrackEventType;
import com.sensorsdata.analytics.android.sdk.SensorsDataAPI;

import app.bpi.analytics.EventReporter;
import app.bpi.storage.PreferenceStore;

import java.io.IOException;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class BPIApplication extends Application {

    public static final String TAG = "BPIApplication";
    /**
     * Assigned in onCreate and null before that; TaichiTool copies it into its singleton when that
     * class first loads.
     */
    public static Application application;

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        android.support.multidex.MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        Logger.d("SafeDK|SafeDK: App> Lcom/pelrara/bpi/BPIApplication;->onCreate()V");
        DexBridge.appClassOnCreateBefore(this);
        super.onCreate();

        // Probes for FirebaseApp by reflection, so initializeApp is called only when the Firebase
        // classes are on the classpath and their absence does not fail startup.
        boolean hasFireBase = false;
        try{
            Class.forName("com.google.firebase.FirebaseApp");
            hasFireBase = true;
        }catch (ClassNotFoundException e){
        }

        if(hasFireBase){
            FirebaseApp.initializeApp(this);
        }

        MultiDex.install(this);

        application = this;

        // A single IOException from ConfigurationModel.load skips everything in this block,
        // including the Sensors start and the advertising-ID lookup.
        try {
            ConfigurationModel model = ConfigurationModel.load(this);
            // Sensors Analytics must be started before getGAID, because the background
            // reportDeviceIds thread calls SensorsDataAPI.sharedInstance() to register the GAID.
            initSensorsDataAPI(model);
            getGAID();
            if (model.getProject() != null) {
                String id2 = model.getProject().getId2();
                if (!TextUtils.isEmpty(id2)) {
                    // The non-empty id2 is used as the Adjust app token, and only then are
                    // activity resume and pause forwarded to Adjust.
                    initAdjust(id2);
                    registerActivityLifecycleCallbacks(new AdjustLifecycleCallbacks());
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }


    /**
     * Runs on the worker thread started by getGAID, because the advertising-ID lookup blocks. On
     * success it registers $gaid as a Sensors super property, sends an AppInstall installation
     * event with it, caches it as "gaid", and sends the game "sdkIDs" with idfa (GAID), idfv
     * (ANDROID_ID) and adid, the Adjust id cached by the attribution listener, which is absent if
     * attribution has not arrived yet.
     */
    private void reportDeviceIds() {
        try {
            AdvertisingIdClient.Info advertisingIdInfo = AdvertisingIdClient.getAdvertisingIdInfo(getApplicationContext());
            String gaid = advertisingIdInfo.getId();
            Log.e(TAG, "GAID::" + gaid);
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("$gaid", gaid);
            SensorsDataAPI.sharedInstance().registerSuperProperties(jsonObject);
            SensorsDataAPI.sharedInstance().trackInstallation("AppInstall", jsonObject);
            PreferenceStore.putString(BPIApplication.this, "gaid", gaid);
            String adjust_adid = PreferenceStore.getString(BPIApplication.this, "adjust_adid");
            String idfv = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
            JSONObject EventJson2Game = new JSONObject();
            if(!TextUtils.isEmpty(adjust_adid)) EventJson2Game.put("adid",  adjust_adid);
            if(!TextUtils.isEmpty(gaid)) EventJson2Game.put("idfa", gaid);
            if(!TextUtils.isEmpty(idfv)) EventJson2Game.put("idfv", idfv);

            // Empty identifiers are left out, and the callback is skipped only when all three are
            // empty.
            if(EventJson2Game.length() != 0) {
                SDKCallbackManager.getInstance().callbackToGame("sdkIDs", EventJson2Game.toString());
            }

        } catch (IOException | GooglePlayServicesNotAvailableException | GooglePlayServicesRepairableException | JSONException e) {
            // On any lookup or JSON failure the install is still tracked, without a GAID, and both
            // exception messages go out as a "gaid_error" event.
            SensorsDataAPI.sharedInstance().trackAppInstall();
            HashMap<String, Object> arg = new HashMap<>();
            arg.put("localizedMessage", e.getLocalizedMessage());
            arg.put("message", e.getMessage());
            EventReporter.getInstance().trackSensorsEvent("gaid_error", arg);
            e.printStackTrace();
        }
    }

    public static String ENGINE;
    /**
     * Returns without waiting for the thread; the first-launch timestamp below is written on the
     * calling thread.
     */
    private void getGAID() {
        new Thread(this::reportDeviceIds).start();
        // Written only while "timeMillis" reads 0, so the first launch time is kept across later
        // launches.
        if (PreferenceStore.getLong(BPIApplication.this, "timeMillis") == 0) {
            long time_ = System.currentTimeMillis();
            Log.e(TAG, "time_" + time_);
            PreferenceStore.putLong(BPIApplication.this, "timeMillis", time_);
        }
    }

    /**
     * Builds the Sensors options from the project config: the data URL, or an empty string when it
     * is missing, automatic app start and end events, crash tracking and logging, then flush
     * settings when a project exists.
     */
    private void initSensorsDataAPI(ConfigurationModel model) {
        String dataUrl = "";
        if (model != null && model.getProject() != null && !TextUtils.isEmpty(model.getProject().getDataUrl())) {
            dataUrl = model.getProject().getDataUrl();
        }

        Log.e(TAG + "--dataUrl", dataUrl);
        SAConfigOptions saConfigOptions = new SAConfigOptions(dataUrl);
        /*自动埋点例如：1、SAEventType.APP_START
                   2、SAEventType.APP_END
                   3、SAEventType.APP_CLICK
                   4、SAEventType.APP_VIEW_SCREEN*/
        int autoEventType = SensorsAnalyticsAutoTrackEventType.APP_START | SensorsAnalyticsAutoTrackEventType.APP_END;
        saConfigOptions.setAutoTrackEventType(autoEventType)
                .enableTrackAppCrash()
                .enableLog(true);

        SensorsDataAPI.sharedInstance().enableLog(true);

        if (model != null && model.getProject() != null) {
            ConfigurationModel.ProjectBean project = model.getProject();
            saConfigOptions.setFlushBulkSize(project.getFlushBulkSize());
            // The config gives seconds and the SDK takes milliseconds, so 15 becomes 15000.
            saConfigOptions.setFlushInterval(project.getFlushInterval() * 1000);
            saConfigOptions.enableGzip(project.isGzipData());
        }

        // Called last, so every option set above is part of the configuration the SDK starts with.
        SensorsDataAPI.startWithConfigOptions(this, saConfigOptions);
    }

    /**
     * Starts Adjust in production mode with cost data requested, and installs the attribution
     * listener that derives the "open"/"close" state and reports attribution to Sensors and the
     * game.
     */
    private void initAdjust(String appToken) {

        Log.e(TAG,"initAdjust::"+appToken);
        AdjustConfig config = new AdjustConfig(this, appToken, AdjustConfig.ENVIRONMENT_PRODUCTION);
        config.setNeedsCost(true);

        config.setLogLevel(LogLevel.WARN);
        config.setOnAttributionChangedListener(new OnAttributionChangedListener() {
            @Override
            public void onAttributionChanged(AdjustAttribution attribution) {
                // A null attribution only tells the game "false" through "onStuffTurnChanged", and
                // nothing is stored.
                if (attribution == null) {
                    SDKCallbackManager.getInstance().callbackToGame("onStuffTurnChanged", "false");
                    return;
                }
                // A NaN cost is replaced with 0.0 before the Gson calls below, because Gson by
                // default refuses to serialize NaN.
                String af_cost_amount = "" + attribution.costAmount;
                if ("NaN".equals(af_cost_amount)) {
                    attribution.costAmount = 0.00;
                }

                Log.d(TAG, attribution.toString());
                Gson gson = new Gson();
                Log.d(TAG, gson.toJson(attribution));
                String media_source = attribution.network;
                // Without a network name nothing is stored or reported.
                if (media_source == null) {
                    return;
                }
                String stateStr;
                try {
                    JSONObject jsonObject = new JSONObject();
                    media_source = media_source.toLowerCase();
                    // A network such as "Organic Search" contains "organic" after lowercasing, so
                    // it gives state "close" and is stored lowercased; any other network gives
                    // "open" and is stored as received.
                    if (media_source.contains("organic")) {
                        Log.e(TAG, "自然安装::" + media_source);
                        stateStr = "close";
                        jsonObject.put("$media_source", "organic");
                        PreferenceStore.putString(BPIApplication.this, "media_source", media_source);
                    } else {
                        Log.e(TAG, "渠道安装::" + attribution.network);
                        stateStr = "open";
                        jsonObject.put("$media_source", attribution.network);
                        PreferenceStore.putString(BPIApplication.this, "media_source", attribution.network);
                    }
                    // The derived state is persisted under BIPSDK.ADJUST_CONFIG and is also passed
                    // to initServerConfig below.
                    PreferenceStore.putString(BPIApplication.this, BIPSDK.ADJUST_CONFIG, stateStr);

                    String adId = Adjust.getAdid();
                    // Cached so that a later reportDeviceIds run can include it in its sdkIDs
                    // callback.
                    PreferenceStore.putString(BPIApplication.this, "adjust_adid", adId);

                    SensorsDataAPI.sharedInstance().registerSuperProperties(jsonObject);

                    String jsonString = gson.toJson(attribution);
                    Log.d(TAG, jsonString);
                    // Round-trips the attribution through Gson to get a field map, which becomes
                    // the "adjust" Sensors event.
                    HashMap<String, Object> data = gson.fromJson(jsonString, new TypeToken<HashMap<String, Object>>() {
                    }.getType());

                    EventReporter.getInstance().trackSensorsEvent("adjust", data);

                    // Server config is applied with the new state only after the game has called
                    // LinkFile.init; if no config was stored, "default" is passed.
                    if(LinkFile.gameInit) {
                        String serverConfig = PreferenceStore.getString(BPIApplication.this,BIPSDK.SERVER_CONFIG,"default");
                        BIPSDK.getInstance().initServerConfig(stateStr, serverConfig);
                    }

                    JSONObject EventJson2Game = new JSONObject();
                    EventJson2Game.put("channel", attribution.network);
                    EventJson2Game.put("campaign_name", attribution.campaign);
                    EventJson2Game.put("adgroup_name", attribution.adgroup);
                    EventJson2Game.put("creative_name", attribution.creative);
                    // Sent as a string, e.g. "0.0" after the NaN replacement above.
                    EventJson2Game.put("ad_cost", "" + attribution.costAmount);
                    EventJson2Game.put("ad_cost_currency", attribution.costCurrency);
                    SDKCallbackManager.getInstance().callbackToGame("eventCallback", EventJson2Game.toString());

                    // Sends sdkIDs again with the same keys, now with the live Adjust adid, and
                    // with idfa only if reportDeviceIds has already cached the GAID.
                    String gaid = PreferenceStore.getString(BPIApplication.this, "gaid");
                    String idfv = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
                    String adjust_adid = Adjust.getAdid();

                    JSONObject sdkIDs = new JSONObject();
                    if (!TextUtils.isEmpty(gaid)) sdkIDs.put("idfa", gaid);
                    if (!TextUtils.isEmpty(idfv)) sdkIDs.put("idfv", idfv);
                    if (!TextUtils.isEmpty(adjust_adid)) sdkIDs.put("adid", adjust_adid);

                    if(sdkIDs.length() != 0) {
                        SDKCallbackManager.getInstance().callbackToGame("sdkIDs", sdkIDs.toString());
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        Adjust.onCreate(config);
    }

    /**
     * Forwards activity resume and pause to Adjust so it can measure sessions; the other callbacks
     * do nothing.
     */
    public static final class AdjustLifecycleCallbacks implements ActivityLifecycleCallbacks {

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        }

        @Override
        public void onActivityStarted(Activity activity) {

        }

        @Override
        public void onActivityResumed(Activity activity) {
            Adjust.onResume();
        }

        @Override
        public void onActivityPaused(Activity activity) {
            Adjust.onPause();
        }

        @Override
        public void onActivityStopped(Activity activity) {

        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

        }

        @Override
        public void onActivityDestroyed(Activity activity) {

        }
    }

    /**
     * Threshold JSON read by TaichiTool.reportThreshold, which returns early while this is null or
     * empty.
     */
    public static String thresholds;

}
