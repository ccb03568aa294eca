/*
 * Static helpers over one private SharedPreferences file named config, looked up by that name from
 * the passed Context on each call. Writes use apply, so the new value is readable at once while
 * the disk write happens in the background. Getters without a default return an empty string, 0,
 * 0f or false.
 */
package app.bpi.storage;

import android.content.Context;
import android.content.SharedPreferences;

public class PreferenceStore {

    private static String fileName = "config";

    public static SharedPreferences getPrefs(Context context){
        return context.getSharedPreferences(fileName,Context.MODE_PRIVATE);
    }

    public static void putString(Context context,String key, String value) {
        getPrefs(context).edit().putString(key, value).apply();
    }

    /**
     * A missing key returns an empty string, which can't be told apart from a stored empty string;
     * pass a different default through the other overload to tell them apart.
     */
    public static String getString(Context context,String key) {
        return getPrefs(context).getString(key, "");
    }

    public static String getString(Context context,String key, String defaultValue) {
        return getPrefs(context).getString(key, defaultValue);
    }

    public static void putLong(Context context,String key, long value) {
        getPrefs(context).edit().putLong(key, value).apply();
    }

    public static long getLong(Context context,String key) {
        return getPrefs(context).getLong(key, 0L);
    }

    public static long getLong(Context context,String key, long defaultValue){
        return getPrefs(context).getLong(key, defaultValue);
    }

    public static void putInt(Context context,String key, int value) {
        getPrefs(context).edit().putInt(key, value).apply();
    }

    public static int getInt(Context context,String key) {
        return getPrefs(context).getInt(key, 0);
    }

    public static int getInt(Context context,String key, int defaultValue){
        return getPrefs(context).getInt(key, defaultValue);
    }

    public static void putFloat(Context context,String key, float value) {
        getPrefs(context).edit().putFloat(key, value).apply();
    }

    public static float getFloat(Context context,String key) {
        return getPrefs(context).getFloat(key, 0.f);
    }

    public static float getFloat(Context context,String key, float defaultValue){
        return getPrefs(context).getFloat(key, defaultValue);
    }

    public static void putBoolean(Context context,String key, boolean value) {
        getPrefs(context).edit().putBoolean(key, value).apply();
    }

    public static boolean getBoolean(Context context,String key) {
        return getPrefs(context).getBoolean(key, false);
    }

    public static boolean getBoolean(Context context,String key,boolean defaultValue) {
        return getPrefs(context).getBoolean(key,defaultValue);
    }

    public static void remove(Context context,String key) {
        getPrefs(context).edit().remove(key).apply();
    }

    /**
     * This empties the whole config file, including the send-once event flags and reward_count
     * kept by EventReporter. Those events would then be sent again, and the counter would restart
     * at 0.
     */
    public static void clear(Context context){
        getPrefs(context).edit().clear().apply();
    }
}
