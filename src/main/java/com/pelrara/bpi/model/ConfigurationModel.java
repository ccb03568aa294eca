/*
 * Holds the app settings read from the configuration.json asset. load parses the whole file with
 * Gson into a new ConfigurationModel and stores it in the static config, which getConfig returns.
 * The nested classes mirror the JSON sections, so every public field name must match its JSON key
 * exactly. Until load succeeds, config is an empty instance whose sections are all null.
 */
package com.pelrara.bpi.model;

import android.content.Context;

import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class ConfigurationModel {
    /**
     * Replaced, not updated, by each load; callers holding the earlier object keep its values.
     */
    public static ConfigurationModel config = new ConfigurationModel();

    private final static String CONFIG_FILE = "configuration.json";

    public IronSourceBean ironSource;
    public AppLovinBean applovin;
    public ProjectBean project;
    public GooglePayModel googlePayModel;
    public OKSpin okSpin;

    public static ConfigurationModel load(Context context) throws IOException {
        final InputStream jsonStream = context
                .getResources()
                .getAssets()
                .open(CONFIG_FILE);
        // Read the file into a string
        StringBuilder stringBuilder = new StringBuilder();
        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(jsonStream));
        String line;
        // Lines are joined with no separator. Outside strings, newlines in JSON are only
        // whitespace, so parsing is unaffected.
        while ((line = bufferedReader.readLine()) != null) {
            stringBuilder.append(line);
        }
        // Closing the reader also closes the asset stream under it.
        bufferedReader.close();
        String jsonString = stringBuilder.toString();
        Gson gson = new Gson();
        // Keys missing from the JSON leave fields at null, false or 0; keys with no matching field
        // are ignored.
        config = gson.fromJson(jsonString, ConfigurationModel.class);
        return config;
    }
    public static ConfigurationModel getConfig() {
        return config;
    }

    /**
     * The accessors read and write the same public fields that Gson fills.
     */
    public AppLovinBean getApplovin() {
        return applovin;
    }

    public ProjectBean getProject() {
        return project;
    }

    public IronSourceBean getIronSource() {
        return ironSource;
    }


    public GooglePayModel getGooglePayModel() {
        return googlePayModel;
    }

    public void setGooglePayModel(GooglePayModel googlePayModel) {
        this.googlePayModel = googlePayModel;
    }

    /**
     * Setters change the section on this object only; nothing is written back to the asset.
     */
    public void setApplovin(AppLovinBean applovin) {
        this.applovin = applovin;
    }

    public void setIronSource(IronSourceBean ironSource) {
        this.ironSource = ironSource;
    }

    public void setProject(ProjectBean project) {
        this.project = project;
    }

    public OKSpin getOkSpin() {
        return okSpin;
    }

    public void setOkSpin(OKSpin okSpin) {
        this.okSpin = okSpin;
    }

    /**
     * Section with an app key and three flags; Gson fills them from the keys appKey, inter, video
     * and banner.
     */
    public static class IronSourceBean {
        public String appKey;
        public boolean inter;
        public boolean video;
        public boolean banner;

        public String getAppKey() {
            return appKey;
        }

        public void setAppKey(String appKey) {
            this.appKey = appKey;
        }

        public boolean getBanner() {
            return banner;
        }

        public void setBanner(boolean banner) {
            this.banner = banner;
        }

        public boolean getInter() {
            return inter;
        }

        public void setInter(boolean inter) {
            this.inter = inter;
        }

        public boolean getVideo() {
            return video;
        }

        public void setVideo(boolean video) {
            this.video = video;
        }
    }

    /**
     * Purchase section: an event token, two string arrays of ids and a useful flag. Arrays are
     * returned and stored as the same array objects, not copies.
     */
    public static class GooglePayModel {
        public String eventToken;
        public String[] productIDs;
        public String[] subIDs;
        public boolean useful;

        public String getEventToken() {
            return eventToken;
        }

        public void setEventToken(String eventToken) {
            this.eventToken = eventToken;
        }

        public String[] getProductIDs() {
            return productIDs;
        }

        public void setProductIDs(String[] productIDs) {
            this.productIDs = productIDs;
        }

        public String[] getSubIDs() {
            return subIDs;
        }

        public void setSubIDs(String[] subIDs) {
            this.subIDs = subIDs;
        }

        public boolean isUseful() {
            return useful;
        }

        public void setUseful(boolean useful) {
            this.useful = useful;
        }
    }

    /**
     * Section of one string per format plus a debug flag. extra_video keeps its underscore because
     * the field name has to match the JSON key.
     */
    public static class AppLovinBean {
        public boolean debug;

        public String banner;
        public String inter;
        public String video;
        public String extra_video;

        public String getBanner() {
            return banner;
        }

        public void setBanner(String banner) {
            this.banner = banner;
        }

        public String getInter() {
            return inter;
        }

        public void setInter(String inter) {
            this.inter = inter;
        }

        public String getVideo() {
            return video;
        }

        public void setVideo(String video) {
            this.video = video;
        }

        public String getExtra_video() {
            return extra_video;
        }

        public void setExtra_video(String extra_video) {
            this.extra_video = extra_video;
        }

        public boolean isDebug() {
            return debug;
        }

        public void setDebug(boolean debug) {
            this.debug = debug;
        }
    }

    /**
     * Project-wide settings. When their keys are absent, the int fields flushBulkSize and
     * flushInterval are 0 and the boolean flags are false.
     */
    public static class ProjectBean {
        public boolean test;
        public String baseUrl;
        public String dataUrl;
        public boolean gzipData;
        public String gaKey;
        public String gaSecret;
        public int flushBulkSize;
        public int flushInterval;
        public boolean useOK;
        public boolean rewardOnError;
        public String id1;
        public String id2;

        public boolean isTest() {
            return test;
        }

        public void setTest(boolean test) {
            this.test = test;
        }

        public String getBaseUrl() {
            return baseUrl;
        }

        public void setBaseUrl(String baseUrl) {
            this.baseUrl = baseUrl;
        }

        public String getDataUrl() {
            return dataUrl;
        }

        public void setDataUrl(String dataUrl) {
            this.dataUrl = dataUrl;
        }


        public boolean isGzipData() {
            return gzipData;
        }

        public void setGzipData(boolean gzipData) {
            this.gzipData = gzipData;
        }

        public int getFlushBulkSize() {
            return flushBulkSize;
        }

        public void setFlushBulkSize(int flushBulkSize) {
            this.flushBulkSize = flushBulkSize;
        }

        public int getFlushInterval() {
            return flushInterval;
        }

        public void setFlushInterval(int flushInterval) {
            this.flushInterval = flushInterval;
        }

        public String getGaKey() {
            return gaKey;
        }

        public void setGaKey(String gaKey) {
            this.gaKey = gaKey;
        }

        public String getGaSecret() {
            return gaSecret;
        }

        public void setGaSecret(String gaSecret) {
            this.gaSecret = gaSecret;
        }

        public boolean isUseOK() {
            return useOK;
        }

        public void setUseOK(boolean useOK) {
            this.useOK = useOK;
        }

        public boolean isRewardOnError() {
            return rewardOnError;
        }

        public void setRewardOnError(boolean rewardOnError) {
            this.rewardOnError = rewardOnError;
        }

        public String getId1() {
            return id1;
        }

        public void setId1(String id1) {
            this.id1 = id1;
        }

        public String getId2() {
            return id2;
        }

        public void setId2(String id2) {
            this.id2 = id2;
        }
    }

    /**
     * placements is one string rather than an array; appKey and state are plain strings as well.
     */
    public static class OKSpin {
        public String placements;
        public String state;
        public String appKey;

        public String getAppKey() {
            return appKey;
        }

        public void setAppKey(String appKey) {
            this.appKey = appKey;
        }

        public String getState() {
            return state;
        }

        public void setState(String state) {
            this.state = state;
        }

        public String getPlacements() {
            return placements;
        }

        public void setPlacements(String placements) {
            this.placements = placements;
        }
    }
}
