package com.wellelio.nutapp.db.entity;

import android.content.Context;

import com.wellelio.nutapp.util.CalendarUtils;
import com.wellelio.nutapp.util.GeneralUtil;

/**
 * The phone a group member is bound with, as the server keeps it; bindTime in seconds.
 */
public class MemberDevice {
    public String deviceCode;
    public String deviceModel;
    public String appVersion;
    /** The phone's battery, 0-100, -1 when unknown. */
    public int batteryLevel;
    /** The screen the app showed when the status was taken ("" for none). */
    public String className;
    public long bindTime;

    /**
     * Fills this object with this phone's current status, bound now, and returns it.
     */
    public MemberDevice getCurrentStatus(Context context, String className) {
        deviceCode = GeneralUtil.getDeviceId(context);
        deviceModel = GeneralUtil.getDeviceModel();
        appVersion = GeneralUtil.getAppVersionName();
        batteryLevel = GeneralUtil.getPhoneBatteryLevel(context);
        this.className = className;
        bindTime = CalendarUtils.getTimestamp();
        return this;
    }

    /**
     * The member's entry names another phone than this one.
     */
    public boolean needRebindDevice(Context context) {
        String deviceId = GeneralUtil.getDeviceId(context);
        return deviceId != null && !deviceId.equals(deviceCode);
    }
}
