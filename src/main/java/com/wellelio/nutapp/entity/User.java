package com.wellelio.nutapp.entity;

import android.text.TextUtils;

import java.util.List;

/**
 * The logged-in user as the server gives it, with the alert settings the app reads.
 */
public class User {
    public String uuid;
    public String accessToken;
    public String avatarUrl;
    /** Country calling code without '+'. */
    public String country;
    public long devicePwMsb;
    public long devicePwLsb;
    public int unreadMessageCount;

    /** Safe zone: no phone alerts while connected to one of these Wi-Fi networks. */
    public boolean safeRegionOpen;
    public List<String> safeWifiList;
    /** Silence time: no phone alerts between these seconds of the day (may wrap past midnight). */
    public boolean silenceTimeOpen;
    public int silenceTimeStart;
    public int silenceTimeEnd;

    public boolean phoneAlertSilent;
    public boolean phoneAlertSound = true;
    public boolean phoneAlertVibration = true;
    public boolean smartAlert;
    public boolean supportMember;

    public String getCountry() {
        return country;
    }

    public boolean isSafeRegionOpen() {
        return safeRegionOpen;
    }

    /**
     * The avatar is still a local file, not yet a URL on the server.
     */
    public boolean needUploadAvatar() {
        return !TextUtils.isEmpty(avatarUrl) && !avatarUrl.startsWith("http");
    }
}
