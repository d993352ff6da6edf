/*
 * Keeps the logged-in user in a single shared instance that caches the content provider's
 * Data.User table. getUser reads the stored JSON once. setUser and clearUser rewrite the table and
 * the cache together, so later reads skip the query. The remaining checks work on the cached user:
 * login needs an access token, the safe region compares Wi-Fi names, and silence time compares the
 * time of day.
 */
package com.wellelio.nutapp.entity;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.wellelio.nutapp.GsonHelper;
import com.wellelio.nutapp.NutTrackerApplication;
import com.wellelio.nutapp.provider.Data;
import com.wellelio.nutapp.util.GeneralUtil;

import java.util.Calendar;

/**
 * The logged-in user, kept as the one row of the provider's Data.User table, and the settings
 * that come from it.
 */
public class MyUserManager {
    private static final MyUserManager INSTANCE = new MyUserManager();

    private User mUser;
    /**
     * Set even when no row was found, so a missing user is not queried again.
     */
    private boolean mLoaded;

    public static MyUserManager getInstance() {
        return INSTANCE;
    }

    private ContentResolver resolver() {
        return NutTrackerApplication.getInstance().getContentResolver();
    }

    public synchronized User getUser() {
        if (!mLoaded) {
            mLoaded = true;
            // The cursor is closed on exit; a null cursor or an empty table leaves mUser null.
            try (Cursor cursor = resolver().query(Data.User.CONTENT_URI, null, null, null, null)) {
                if (cursor != null && cursor.moveToFirst()) {
                    mUser = GsonHelper.getClassFromJsonString(
                            cursor.getString(cursor.getColumnIndexOrThrow(Data.User.USER_INFO)), User.class);
                }
            }
        }
        return mUser;
    }

    public synchronized void setUser(User user) {
        ContentValues values = new ContentValues();
        values.put(Data.User.USER_INFO, GsonHelper.getInstance().toJson(user));
        values.put(Data.User.UUID, user.uuid);
        // Deleting first keeps at most one row, so the first row getUser reads is this user.
        resolver().delete(Data.User.CONTENT_URI, null, null);
        resolver().insert(Data.User.CONTENT_URI, values);
        mUser = user;
        mLoaded = true;
    }

    public synchronized void clearUser() {
        resolver().delete(Data.User.CONTENT_URI, null, null);
        mUser = null;
        mLoaded = true;
    }

    public boolean isLogin() {
        User user = getUser();
        return user != null && !TextUtils.isEmpty(user.accessToken);
    }

    /**
     * Safe zone on and the phone on one of its Wi-Fi networks.
     */
    public boolean isInSafeRegion(Context context) {
        User user = getUser();
        if (user == null || !user.safeRegionOpen || user.safeWifiList == null) {
            return false;
        }
        String ssid = GeneralUtil.getCurrentSSID(context);
        // Quotes are removed before the lookup, so a name returned as "Home" matches Home in the
        // list.
        return ssid != null && user.safeWifiList.contains(ssid.replace("\"", ""));
    }

    /**
     * Silence time on and now inside it; a span whose end is before its start runs past midnight.
     */
    public boolean isInSilenceTime() {
        User user = getUser();
        if (user == null || !user.silenceTimeOpen) {
            return false;
        }
        Calendar now = Calendar.getInstance();
        int seconds = now.get(Calendar.HOUR_OF_DAY) * 3600 + now.get(Calendar.MINUTE) * 60 + now.get(Calendar.SECOND);
        int start = user.silenceTimeStart;
        int end = user.silenceTimeEnd;
        // Example: with start 79200 (22:00) and end 25200 (07:00), 23:00 gives 82800 >= start, so
        // it is silent, while 12:00 gives 43200, which matches neither test. Equal start and end
        // give an empty span.
        return start <= end ? seconds >= start && seconds < end : seconds >= start || seconds < end;
    }

    public boolean isSmartAlertOpen() {
        User user = getUser();
        return user != null && user.smartAlert;
    }

    public boolean isPhoneAlertSilentOpen() {
        User user = getUser();
        return user != null && user.phoneAlertSilent;
    }

    public boolean isPhoneAlertSoundOpen() {
        User user = getUser();
        // With no stored user, sound and vibration count as on, while the other switches count as
        // off.
        return user == null || user.phoneAlertSound;
    }

    public boolean isPhoneAlertVibrationOpen() {
        User user = getUser();
        return user == null || user.phoneAlertVibration;
    }

    public boolean isSupportMemberOpen() {
        User user = getUser();
        return user != null && user.supportMember;
    }
}
