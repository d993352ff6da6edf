/*
 * Reads and writes the app's settings as typed values in one private preferences file, always
 * through the application context. Per-device values use a key prefix followed by the device id.
 * The widget id list is kept as one comma-joined string. Every write uses apply, which queues the
 * disk write in the background, while reads see the new value at once.
 */
package com.wellelio.nutapp.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

/**
 * The app's settings, in one SharedPreferences file.
 */
public class PrefUtils {
    private static final String PREF_NAME = "nut_prefs";

    private static final String KEY_APP_WIDGET_IDS = "device_app_widget_ids";
    private static final String KEY_LATEST_FOUND_TIME = "device_latest_found_time_";
    private static final String KEY_MQTT_CLEAN = "mqtt_clean";
    private static final String KEY_PRODUCT_VERSION = "product_version";
    private static final String KEY_LATEST_WIFI_NAME = "user_latest_wifi_name";
    private static final String KEY_USER_DENIED_LOCATION = "user_denied_location";
    private static final String KEY_PRIVACY_AUTHORIZED = "privacy_authorized";
    private static final String KEY_MEMBER_LOCATION = "member_location_";
    private static final String KEY_SHOW_DFU_DIALOG = "show_dfu_dialog";

    private static SharedPreferences prefs(Context context) {
        // Going through the application context gives every caller the same cached preferences
        // object, whatever context it passes in.
        return context.getApplicationContext().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    public static int[] getDeviceAppWidgetIds(Context context) {
        String ids = prefs(context).getString(KEY_APP_WIDGET_IDS, "");
        // This check is needed because splitting an empty string gives one empty part, and
        // parseInt would throw on it. No saved ids therefore yields an empty array.
        if (TextUtils.isEmpty(ids)) {
            return new int[0];
        }
        String[] parts = ids.split(",");
        int[] result = new int[parts.length];
        for (int i = 0; i < parts.length; i++) {
            // Each part must be a decimal int as written by saveDeviceAppWidgetIds. Any other text
            // throws NumberFormatException.
            result[i] = Integer.parseInt(parts[i]);
        }
        return result;
    }

    public static void saveDeviceAppWidgetIds(Context context, int[] ids) {
        StringBuilder builder = new StringBuilder();
        for (int id : ids) {
            // A comma goes before every id but the first, so {12, 34} becomes "12,34". An empty
            // array stores an empty string.
            builder.append(builder.length() > 0 ? "," : "").append(id);
        }
        prefs(context).edit().putString(KEY_APP_WIDGET_IDS, builder.toString()).apply();
    }

    public static long getDeviceLatestFoundTime(Context context, String deviceId) {
        // The key is the prefix plus the device id, so each device has its own entry. A device
        // with nothing saved reads 0.
        return prefs(context).getLong(KEY_LATEST_FOUND_TIME + deviceId, 0);
    }

    public static void saveDeviceLatestFoundTime(Context context, String deviceId, long time) {
        prefs(context).edit().putLong(KEY_LATEST_FOUND_TIME + deviceId, time).apply();
    }

    /**
     * Whether the MQTT session is to start clean (no session kept on the broker).
     */
    public static boolean getMQTTClean(Context context) {
        // Reads false until true is saved.
        return prefs(context).getBoolean(KEY_MQTT_CLEAN, false);
    }

    public static void saveMQTTClean(Context context, boolean clean) {
        prefs(context).edit().putBoolean(KEY_MQTT_CLEAN, clean).apply();
    }

    public static int getProductVersion(Context context) {
        return prefs(context).getInt(KEY_PRODUCT_VERSION, 0);
    }

    public static void saveProductVersion(Context context, int version) {
        prefs(context).edit().putInt(KEY_PRODUCT_VERSION, version).apply();
    }

    public static String getUserLatestWiFiName(Context context) {
        // Returns an empty string, not null, when nothing is saved.
        return prefs(context).getString(KEY_LATEST_WIFI_NAME, "");
    }

    public static void saveUserLatestWiFiName(Context context, String wifiName) {
        prefs(context).edit().putString(KEY_LATEST_WIFI_NAME, wifiName).apply();
    }

    public static boolean getUserDeniedLocation(Context context) {
        return prefs(context).getBoolean(KEY_USER_DENIED_LOCATION, false);
    }

    public static boolean isPrivacyAuthorized(Context context) {
        return prefs(context).getBoolean(KEY_PRIVACY_AUTHORIZED, false);
    }

    /**
     * Stored as raw JSON text under the prefix plus the device id. A later save for the same
     * device overwrites it.
     */
    public static void saveMemberLocation(Context context, String deviceId, String json) {
        prefs(context).edit().putString(KEY_MEMBER_LOCATION + deviceId, json).apply();
    }

    public static void setShowDfuDialog(Context context, boolean show) {
        prefs(context).edit().putBoolean(KEY_SHOW_DFU_DIALOG, show).apply();
    }
}
