/*
 * Sends app and ad events to analytics back ends. Event names go to SensorsData through
 * trackSensorsEvent, and some also go to Adjust once trackAdjustEvent maps them to a token. Ad
 * impressions and errors from MAX callbacks are turned into property maps first. Six fixed event
 * names are sent at most once while their flag stays in PreferenceStore, and a rewarded-display
 * counter is kept there too. reportAdEvent instead builds a JSON string and hands it to the game
 * through SDKCallbackManager.
 */
package app.bpi.analytics;

import android.text.TextUtils;
import android.util.Log;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustEvent;
import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxError;
import com.pelrara.bpi.BPIApplication;
import com.pelrara.bpi.bridge.SDKCallbackManager;
import com.sensorsdata.analytics.android.sdk.SensorsDataAPI;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import app.bpi.storage.PreferenceStore;

public class EventReporter {

    public static EventReporter instance;

    /**
     * Each of these six names is also the preference key that records the event was sent.
     */
    public final String clientOpenEvent = "Paypal_client_open";
    public final String homepageEvent = "Paypal_homepage";
    public final String impressionEvent = "PayPal_impression";
    public final String clickEvent = "PayPal_click";
    public final String rewardShowEvent = "PayPal_reward_show";
    public final String rewardSuccessEvent = "PayPal_reward_success";

    public static EventReporter getInstance() {
        if (instance == null) {
            synchronized (EventReporter.class) {
                if (instance == null) {
                    instance = new EventReporter();
                }
            }
        }
        return instance;
    }

    /**
     * The six constant names go to SensorsData only, once, and are then flagged. Any other name,
     * such as get_gem_100, goes to SensorsData on every call and also to Adjust when
     * trackAdjustEvent maps it.
     */
    public void trackPaypalEvent(String event){
        switch (event){
            // these events are reported only once, remembered in preferences
            case clientOpenEvent, homepageEvent, impressionEvent, clickEvent, rewardShowEvent, rewardSuccessEvent -> {
                // The flag is written after the track call: on a false flag the event is sent and
                // the key set to true, and later calls read true and skip.
                if(!PreferenceStore.getBoolean(BPIApplication.application,event, false)){
                    trackSensorsEvent(event,null);
                    PreferenceStore.putBoolean(BPIApplication.application,event,true);
                }
            }
            default -> {
                trackSensorsEvent(event,null);
                trackAdjustEvent(event);
            }
        }
    }

    private void trackAdjustEvent(String event) {
        String token = null;
        switch (event){
            case "watch_adrew_10" -> token = "u21him";
            case "watch_adrew_20" -> token = "2260nb";
            case "watch_adrew_30" -> token = "7jkuvh";
            case "watch_adrew_40" -> token = "f26wfe";
            case "watch_adrew_50" -> token = "z3wxva";
            case "watch_adrew_80" -> token = "230u7a";
            case "watch_adrew_100" -> token = "doc3ye";
            case "watch_adrew_150" -> token = "v3mg30";
            case "watch_adrew_200" -> token = "i6t5mw";
            case "watch_adrew_300" -> token = "qk1hem";
            case "watch_adrew_400" -> token = "8qs2tt";
            case "watch_adrew_500" -> token = "z4lz7m";
            case "get_gem_50" -> token = "u575lu";
            case "get_gem_100" -> token = "brgpuh";
            case "get_gem_200" -> token = "i9cjqp";
            case "get_gem_300" -> token = "yzk7ix";
            case "get_gem_500" -> token = "fpu69m";
            case "get_gem_1000" -> token = "wuqkkc";
            case "get_gem_1500" -> token = "gx0r0w";
            case "get_gem_2000" -> token = "66h7k7";
            case "get_gem_3000" -> token = "4cgxjm";
            case "get_gem_4000" -> token = "ybofm5";
            case "get_gem_5000" -> token = "ebyfp0";
            case "get_gem_8000" -> token = "p60gvy";
            case "get_gem_10000" -> token = "g0ix1g";
            case "get_gem_20000" -> token = "x2kwk8";
            case "get_gem_30000" -> token = "c3hlp7";
            case "get_gem_50000" -> token = "o3ayhg";
            // Names without an entry, such as watch_adrew_11 from the reward counter, get an empty
            // token, and nothing is sent to Adjust.
            default -> token = "";
        }
        if(!TextUtils.isEmpty(token)){
            AdjustEvent adjustEvent = new AdjustEvent(token);
            Adjust.trackEvent(adjustEvent);
        }
    }

    /**
     * Builds the JSON reported to the game as eventCallback; an empty event returns before
     * anything is built.
     */
    public void reportAdEvent(String event,String adType,String unitId,MaxAd maxAd){
        if(TextUtils.isEmpty(event)){
            return;
        }
        try {
            JSONObject json = new JSONObject();
            json.put("ad_event",event);
            json.put("ad_type",adType);
            json.put("media","max");
            json.put("media_unit_id",unitId);
            // For the event request, or for a null ad, only the four base fields are sent;
            // otherwise network name, placement and revenue are added.
            if(!"request".equals(event) && maxAd != null) {
                json.put("ad_platform", maxAd.getNetworkName());
                json.put("ad_unit_id", maxAd.getNetworkPlacement());
                json.put("ad_revenue", maxAd.getRevenue());
            }
            String jsonStr = json.toString();
            Log.d("BPIEventManager","report::" + jsonStr);
            SDKCallbackManager.getInstance().callbackToGame("eventCallback",jsonStr);
        }catch (Exception e){
            Log.d("BPIEventManager",e.getMessage());
        }
    }

    public void trackAdImpression(String event,MaxAd ad){
        if(ad == null){
            return;
        }
        Map<String, Object> props = new HashMap<>();
        props.put("label", ad.getFormat().getLabel());
        props.put("displayName", ad.getFormat().getDisplayName());
        props.put("adUnitId", ad.getAdUnitId());
        props.put("networkName", ad.getNetworkName());
        props.put("networkPlacement", ad.getNetworkPlacement());
        props.put("placement", ad.getPlacement());
        props.put("creativeId", ad.getCreativeId());
        props.put("revenue", ad.getRevenue());
        trackSensorsEvent(event,props);
        // Only reward displays move the counter, and a missing key reads as 0. A stored 9 becomes
        // 10, is saved, and emits watch_adrew_10; counts with no token mapping send nothing to
        // Adjust.
        if("reward_onAdDisplayed".equals(event)){
            int count = PreferenceStore.getInt(BPIApplication.application,"reward_count");
            count += 1;
            PreferenceStore.putInt(BPIApplication.application,"reward_count",count);
            trackAdjustEvent("watch_adrew_" + count);
            Log.e("BPIExtra", "reward_count::" + count);
        }
    }

    public void trackAdError(String event,MaxError error){
        if(error == null){
            return;
        }
        Map<String, Object> props = new HashMap<>();
        props.put("errorCode", error.getCode());
        props.put("message", error.getMessage());
        props.put("failureInfo", error.getAdLoadFailureInfo());
        trackSensorsEvent(event,props);
    }


    public void trackSensorsEvent(String event, Map<String,Object> props){
        if(TextUtils.isEmpty(event)){
            return;
        }
        // A null or empty map sends the bare event name; otherwise the map is wrapped in a
        // JSONObject as the event properties.
        if(props == null || props.isEmpty()){
            SensorsDataAPI.sharedInstance().track(event);
            return;
        }
        SensorsDataAPI.sharedInstance().track(event,new JSONObject(props));
    }


}
