/*
 * Defines the content-provider contract as constants: an authority built from the application id
 * plus ".provider", a base content URI under that authority, and two nested classes, User and
 * Product, that hold table and column names. Each nested class gets its table URI by appending its
 * table name to the base URI as one path segment. It gets its directory MIME type by joining a
 * fixed vnd prefix, the authority and the table name.
 */
package com.wellelio.nutapp.provider;

import android.net.Uri;
import android.provider.BaseColumns;

import com.wellelio.nutapp.BuildConfig;

public class Data {
    /**
     * Resolves to "com.wellelio.reeder.reemark.provider". This must match the authority the
     * content provider is registered under, or URIs built here will not resolve.
     */
    public static final String CONTENT_AUTHORITY = String.format("%s.provider", BuildConfig.APPLICATION_ID);
    public static final Uri BASE_CONTENT_URI = Uri.parse("content://" + CONTENT_AUTHORITY);

    /**
     * Holds only static members, so the private constructor blocks instances; both nested classes
     * do the same.
     */
    private Data() {

    }

    /**
     * _ID and _COUNT come from BaseColumns, so only the two extra column names are declared here.
     */
    public static final class User implements BaseColumns {
        public static final String TABLE_NAME = "user";

        public static final String USER_INFO = "user_info";
        public static final String UUID = "uuid";

        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(TABLE_NAME).build();

        /**
         * Directory MIME type, e.g.
         * "vnd.android.cursor.dir/vnd.com.wellelio.reeder.reemark.provider.user".
         */
        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd." + CONTENT_AUTHORITY + "." + TABLE_NAME;

        private User() {
        }
    }

    public static final class Product implements BaseColumns {
        public static final String TABLE_NAME = "product";

        public static final String PRODUCT_ID = "product_id";
        public static final String CALL_DEVICE_TIME = "call_device_time";
        public static final String MODE = "mode";
        public static final String ALERT = "alert";
        public static final String VALID_RECONNECTION_RSSI = "valid_reconnection_rssi";
        public static final String BIND_PATH = "bind_path";
        public static final String SHOP_TYPE = "shop_type";
        public static final String BUILTIN = "builtin";
        public static final String CUSTOMIZATION = "customization";
        public static final String APP_ALERT_DELAY = "app_alert_delay";
        public static final String UNBIND_COUNTDOWN = "unbind_countdown";
        public static final String LOW_BATTERY_ALERT = "low_battery_alert";
        public static final String LOW_BATTERY_LEVEL = "low_battery_level";
        public static final String WORK_MODE = "work_mode";
        public static final String RADIO_PARAMS = "radio_params";
        public static final String LAST_FIRMWARE = "last_firmware";
        public static final String FIRMWARE_UPDATED = "firmware_updated";
        public static final String DISCONNECT_ALERT = "disconnect_alert";

        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(TABLE_NAME).build();

        /**
         * Built the same way as User.CONTENT_TYPE, ending in ".product" instead of ".user".
         */
        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd." + CONTENT_AUTHORITY + "." + TABLE_NAME;

        private Product() {
        }
    }
}
