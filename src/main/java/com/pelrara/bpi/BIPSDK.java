package com.pelrara.bpi;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.adjust.sdk.Adjust;
import com.applovin.sdk.AppLovinSdk;
import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.AppsFlyerLib;
import com.pelrara.bpi.bridge.SDKCallbackManager;
import com.pelrara.bpi.model.ConfigurationModel;
import com.pelrara.bpi.order.BPIPayManager;
import com.facebook.FacebookSdk;
import com.jalvivik.ok.gp.utils.SdkManager;
import com.sensorsdata.analytics.android.sdk.SensorsDataAPI;

import app.bpi.AppConfig;
import app.bpi.ads.BannerAdManager;
import app.bpi.ads.InterstitialAdManager;
import app.bpi.ads.RewardedAdManager;
import app.bpi.analytics.EventReporter;
import app.bpi.analytics.GameAnalyticsTracker;
import app.bpi.storage.PreferenceStore;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class BIPSDK {

    public static final String TAG = "BPISDK";
    public static final String ADJUST_CONFIG = "adjust_config";
    public static final String APPSFLYER_CONFIG = "appsflyer_config";
    public static final String SERVER_CONFIG = "server_config";

    public Activity activity;
    public boolean firstOpen = true;
    public boolean launch = true;

    public String sentSwitch = "";
    public String attribution = "";
    public String baseURL = "";

    public static BIPSDK instance;

    public static BIPSDK getInstance() {
        if (instance == null){
            synchronized (BIPSDK.class){
                if (instance == null){
                    instance = new BIPSDK();
                }
            }
        }
        return instance;
    }

    public void init(Activity activity) {
        Log.e(TAG, "sdk_init::" + AppConfig.appVersion);
        this.activity = activity;
        try {
            initAppLovinSDK();
        } catch (Exception e){
            Log.e(TAG, String.valueOf(e.getMessage()));
        }
        initFB();
    }


    public void showADDebug(){
        if (AppLovinSdk.getInstance(activity).isInitialized()){
            AppLovinSdk.getInstance(activity).showMediationDebugger();
        }
    }

    private void initAppLovinSDK() {
        ConfigurationModel model = ConfigurationModel.getConfig();
        if (model == null){
            return;
        }
        ConfigurationModel.AppLovinBean appLovinBean = model.getApplovin();
        if (appLovinBean == null) return;

        AppLovinSdk.getInstance(activity).setMediationProvider("max");

        AppLovinSdk.initializeSdk(activity, configuration -> {
            // AppLovin SDK is initialized, start loading ads
            if (appLovinBean.isDebug()){
                AppLovinSdk.getInstance(activity).showMediationDebugger();
            }
            Log.d(TAG, "AppLovin SDK is initialized, start loading ads");

            // 激励
            String videoID = appLovinBean.getVideo();
            if (videoID != null && !videoID.isEmpty()){
                RewardedAdManager.getInstance().setUnitId(videoID).load(activity);
            }

            // 插屏
            String interID = appLovinBean.getInter();
            if (interID != null && !interID.isEmpty()){
                InterstitialAdManager.getInstance().setUnitId(interID).load(activity);
            }

            // banner
            String bannerID = appLovinBean.getBanner();
            if (bannerID != null && !bannerID.isEmpty()){
                BannerAdManager.getInstance().setAdUnitId(bannerID).show(activity, activity.findViewById(android.R.id.content));
            }
        });
    }


    private void initAppsFlyerSDK(Activity activity, String app_id) {

        Log.e(TAG, "initAppsFlyerSDK::" + app_id);
        AppsFlyerConversionListener conversionDataListener = new AppsFlyerConversionListener() {

            @Override
            public void onConversionDataSuccess(Map<String, Object> conversionData) {
                if (!firstOpen) {
                    return;
                }
                firstOpen = false;
                Set<String> set = conversionData.keySet();
                if (set.contains("is_first_launch")) {
                    Object objFirst = conversionData.get("is_first_launch");
                    if (objFirst instanceof Boolean && !(Boolean) objFirst){ // 不是第一次启动
                        Log.e(TAG, "非第一次启动");
                        String serverConfig = PreferenceStore.getString(activity, SERVER_CONFIG, "default");
                        String af_status = PreferenceStore.getString(activity, APPSFLYER_CONFIG, "default");
                        sendConfig(af_status, serverConfig);
                        return;
                    }
                }
                JSONObject superProperties = new JSONObject();
                try {
                    if (set.contains("media_source")) {
                        Object obj = conversionData.get("media_source");
                        String mediaSource = "" + obj;
                        superProperties.put("$media_source", mediaSource);
                        PreferenceStore.putString(activity, "media_source", mediaSource);
                    } else {
                        superProperties.put("$media_source", "organic");
                        PreferenceStore.putString(activity, "media_source", "organic");
                    }
                    SensorsDataAPI.sharedInstance().registerSuperProperties(superProperties);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                Log.e(TAG, "第一次启动");
                EventReporter.getInstance().trackSensorsEvent("appsflyer", conversionData);
                for (String attrName : set) {
                    Log.d(TAG, "attribute_conversion: " + attrName + " = " + conversionData.get(attrName));
                    if ("af_status".equals(attrName)) {
                        String serverConfig = PreferenceStore.getString(activity, SERVER_CONFIG, "default");
                        String value;
                        if ("Organic".equals(conversionData.get(attrName))){
                            Log.e(TAG, "自然安装");
                            value = "close";
                        } else {
                            value = "open";
                        }
                        PreferenceStore.putString(activity, APPSFLYER_CONFIG, value);
                        sendConfig(value, serverConfig);
                    }
                }
            }

            @Override
            public void onConversionDataFail(String errorMessage) {
                Log.d(TAG, "error getting conversion data: " + errorMessage);
                HashMap<String, Object> params = new HashMap<>();
                params.put("errorMessage", errorMessage);
                EventReporter.getInstance().trackSensorsEvent("onConversionDataFail", params);
                String serverConfig = PreferenceStore.getString(activity, SERVER_CONFIG, "default");
                String af_status = PreferenceStore.getString(activity, APPSFLYER_CONFIG, "default");
                sendConfig(af_status, serverConfig);
            }

            @Override
            public void onAppOpenAttribution(Map<String, String> attributionData) {
                for (String attrName : attributionData.keySet()) {
                    Log.d(TAG, "attribute_open: " + attrName + " = " + attributionData.get(attrName));
                }
            }

            @Override
            public void onAttributionFailure(String errorMessage) {
                Log.d(TAG, "error onAttributionFailure : " + errorMessage);
                HashMap<String, Object> params = new HashMap<>();
                params.put("errorMessage", errorMessage);
                EventReporter.getInstance().trackSensorsEvent("onAttributionFailure", params);
                String serverConfig = PreferenceStore.getString(activity, SERVER_CONFIG, "default");
                String af_status = PreferenceStore.getString(activity, APPSFLYER_CONFIG, "default");
                sendConfig(af_status, serverConfig);
            }
        };
        AppsFlyerLib.getInstance().init(app_id, conversionDataListener, activity);
        AppsFlyerLib.getInstance().start(activity);
    }

    private void initFB(){
        boolean fbOpen = false;
        try {
            Class.forName("com.facebook.FacebookSdk");
            fbOpen = true;
        } catch (Exception ignore){

        }

        if (fbOpen){
            FacebookSdk.setAutoLogAppEventsEnabled(true);
            FacebookSdk.setAdvertiserIDCollectionEnabled(true);
            Log.e(TAG, "fb init success::" + FacebookSdk.isInitialized() + "::" + FacebookSdk.getApplicationId());
            try {
                Log.e(TAG, "fb init success::" + FacebookSdk.getClientToken());
            } catch (Exception e){
                Log.e(TAG, "client token::" + e.getMessage());
            }
        }
    }

    private void initFail(String errorMsg){
        SDKCallbackManager.getInstance().callbackToGame("onPluginInitFailed", errorMsg);
    }

    private synchronized void sendConfig(String attributionStatus, String serverConfig) {
        Log.d(TAG, "config::" + serverConfig + "::" + attributionStatus);

        if ("default".equals(attributionStatus) && "default".equals(serverConfig)){
            Log.e(TAG, "No_config");
            return;
        }
        if ("default".equals(serverConfig)){
            if ("open".equals(attributionStatus)) {
                if (!sentSwitch.equals("true")){
                    SDKCallbackManager.getInstance().callbackToGame("onStuffTurnChanged", "true");
                    sentSwitch = "true";
                }
            }else {
                if (!sentSwitch.equals("false")){
                    SDKCallbackManager.getInstance().callbackToGame("onStuffTurnChanged", "false");
                    sentSwitch = "false";
                }
            }
        } else {
            if ("open".equals(serverConfig)) {
                if (!sentSwitch.equals("true")) {
                    SDKCallbackManager.getInstance().callbackToGame("onStuffTurnChanged", "true");
                    sentSwitch = "true";
                }
            } else {
                if (!sentSwitch.equals("false")){
                    SDKCallbackManager.getInstance().callbackToGame("onStuffTurnChanged", "false");
                    sentSwitch = "false";
                }
            }
        }
    }

    public void changeStuffStatus(boolean isOpen){
        SDKCallbackManager.getInstance().callbackToGame("onStuffTurnChanged", "" + isOpen);
    }

    private void addTestButton(final Activity activity){
        Button btn = new Button(activity);
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        btn.setText("切换兑换");
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BIPSDK.getInstance().changeStuffStatus(true);
                v.setVisibility(View.GONE);
            }
        });
        activity.addContentView(btn, params);
    }

    private void getServerConfig(String configURL){
        Log.e(TAG, "getServerConfig::" + configURL);
        HttpURLConnection conn;
        BufferedReader reader = null;

        try {
            URL url = new URL(configURL);

            conn = (HttpURLConnection) url.openConnection();
            conn.setReadTimeout(30*1000);
            conn.setRequestMethod("GET");
            InputStream is = conn.getInputStream();
            reader = new BufferedReader(new InputStreamReader(is));
            StringBuffer stringBuffer = new StringBuffer();
            String line;
            while ((line = reader.readLine()) != null){
                stringBuffer.append(line);
            }
            String res = stringBuffer.toString();

            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK){
                JSONObject object = new JSONObject(res);
                String switchContent = object.getString("redeem");
                String config;
                if ("adjust".equals(attribution)) {
                    config = PreferenceStore.getString(activity, ADJUST_CONFIG, "default");
                } else {
                    config = PreferenceStore.getString(activity, APPSFLYER_CONFIG, "default");
                }
                PreferenceStore.putString(activity, SERVER_CONFIG, switchContent);
                sendConfig(config, switchContent);
                HashMap<String, Object> params = new HashMap<>();
                params.put("redeem", switchContent);
                EventReporter.getInstance().trackSensorsEvent("server_config", params);
            }
            Log.e(TAG, res);
        } catch (Exception e){
            e.printStackTrace();
            HashMap<String, Object> params = new HashMap<>();
            params.put("error_msg", e.getMessage());
            EventReporter.getInstance().trackSensorsEvent("get_server_error", params);
        } finally {
            if (reader != null){
                try {
                    reader.close();
                } catch (IOException e){
                    e.printStackTrace();
                }
            }
        }
    }

    public void initServerConfig(String attributionStatus, String serverConfig){
        sendConfig(attributionStatus, serverConfig);

        try {
            String installID = PreferenceStore.getString(activity, "gaid");
            String media_source = PreferenceStore.getString(activity, "media_source");
            String packageName = activity.getPackageName();
            // Query values come from attribution data and are encoded to keep the URL well-formed
            String configURL = baseURL + "/sdcfg?package_name=" + packageName + "&distinct_id=" + URLEncoder.encode(String.valueOf(SensorsDataAPI.sharedInstance().getDistinctId()), "UTF-8")
                    + "&gaid=" + URLEncoder.encode(String.valueOf(installID), "UTF-8") + "&idfv=&idfa=&attribution=" + attribution + "&media_source=" + URLEncoder.encode(String.valueOf(media_source), "UTF-8");
            new Thread(() -> getServerConfig(configURL)).start();
        } catch (Exception e){
            initFail(e.getLocalizedMessage());
            e.printStackTrace();
        }
    }

    public String getBaseURL(){
        return baseURL;
    }


    public void jumpWeb(String url){
        if (TextUtils.isEmpty(url)){
            return;
        }

        try {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            Uri content_url = Uri.parse(url);
            intent.setData(content_url);
            activity.startActivity(intent);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    public void toStore(){
        try {
            String appPackageName = activity.getPackageName();
            Uri uri = Uri.parse("market://details?id=" + appPackageName);
            Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);

            goToMarket.setPackage("com.android.vending");
            goToMarket.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(goToMarket);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    public void gameInitSuccess(){
        Log.e(TAG, "game_init");
        try {
            ConfigurationModel model = ConfigurationModel.load(activity);
            if (model == null) {
                initFail("请依照文档将config.json文件放在项目的assets目录中");
                return;
            }
            ConfigurationModel.ProjectBean projectBean = model.getProject();
            if (projectBean == null) {
                initFail("请依照文档将config.json文件放在项目的assets目录中");
                return;
            }
            GameAnalyticsTracker.getInstance().initialize(projectBean, activity);

            baseURL = projectBean.getBaseUrl();

            ConfigurationModel.OKSpin okSpin = model.getOkSpin();

            boolean useOK = projectBean.isUseOK();
            if (useOK && okSpin != null) {
                SdkManager.init(activity, okSpin);
            }

            if (model.getGooglePayModel() != null && model.getGooglePayModel().isUseful()){
                BPIPayManager.getInstance().init(activity); // 谷歌支付
            }

            // 游戏版本号
            String packageName = activity.getPackageName();
            String versionName = "";
            try {
                versionName = activity.getPackageManager().getPackageInfo(packageName, 0).versionName;
                SDKCallbackManager.getInstance().callbackToGame("onPluginInitSuccess", versionName);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }

            // 用户id
            JSONObject loginInfo = new JSONObject();
            loginInfo.put("account", SensorsDataAPI.sharedInstance().getDistinctId());
            SDKCallbackManager.getInstance().callbackToGame("loginSuccess", loginInfo.toString());

            String appsFlyerId = projectBean.getId1();

            // 开关控制
            String serverConfig = PreferenceStore.getString(activity, SERVER_CONFIG, "default");
            String attributionStatus = "appsflyer";
            if (!TextUtils.isEmpty(appsFlyerId)){
                attribution = "appsflyer";
                attributionStatus = PreferenceStore.getString(activity, APPSFLYER_CONFIG, "default");
                initAppsFlyerSDK(activity, appsFlyerId);
            } else {
                String id2 = projectBean.getId2();
                if (!TextUtils.isEmpty(id2)){
                    attribution = "adjust";
                    attributionStatus = PreferenceStore.getString(activity, ADJUST_CONFIG, "default");
                }
            }

            if (projectBean.isTest()){
                activity.runOnUiThread(() -> addTestButton(activity));
            }
            initServerConfig(attributionStatus, serverConfig);

            String gaid = PreferenceStore.getString(activity, "gaid");
            String idfv = Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
            String adid = Adjust.getAdid();

            JSONObject sdkIDs = new JSONObject();
            if (!TextUtils.isEmpty(gaid)){
                sdkIDs.put("idfa", gaid);
            }
            if (!TextUtils.isEmpty(idfv)){
                sdkIDs.put("idfv", idfv);
            }
            if (!TextUtils.isEmpty(adid)){
                sdkIDs.put("adid", adid);
            }
            if (sdkIDs.length() != 0 ){
                SDKCallbackManager.getInstance().callbackToGame("sdkIDs", sdkIDs.toString());
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    public void onCreate(Activity activity, Bundle savedInstanceState) {
        // empty
    }

    public void onStart(Activity context) {
        // empty
    }

    public void onStop(Activity context) {
        // empty
    }

    public void onPause(Activity context) {
        // empty
    }

    public void onResume(Activity activity) {
        if (!launch) {
            BPIPayManager.getInstance().backAndGetSubStatus();
        }
        launch = false;
    }

    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        // empty
    }

    public void onDestroy(Activity context) {
        // empty
    }
}
