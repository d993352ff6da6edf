package com.wellelio.nutapp.db.entity;

import android.content.Context;
import android.media.AudioManager;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.room.Entity;
import androidx.room.Index;
import androidx.room.PrimaryKey;

import com.wellelio.nutapp.GsonHelper;
import com.wellelio.nutapp.entity.MyUserManager;
import com.wellelio.nutapp.util.CalendarUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * A bound BLE tag with its settings, as stored locally and exchanged with the server (field names
 * are the JSON keys). Times in seconds. Parcelled as its JSON.
 */
@Entity(tableName = "nut", indices = @Index(value = "bleDeviceId", unique = true))
public class Nut implements Parcelable {
    public static final int STATUS_DISCONNECTED = 0;
    public static final int STATUS_CONNECTED = 1;
    /** Declared lost by the owner; only a reconnect or the server clears it. */
    public static final int STATUS_LOST = 2;

    /** Server status of a nut declared lost. */
    public static final String SERVER_STATUS_LOSING = "LOSING";
    public static final String SERVER_STATUS_NORMAL = "NORMAL";

    /** Nothing to send to the server. */
    public static final int SYNC_STATE_SUCCESS = 0;
    public static final int SYNC_STATE_DELETE = 1;
    public static final int SYNC_STATE_UPDATE = 2;
    public static final int SYNC_STATE_BIND = 3;

    private static final int DAY_SECONDS = 24 * 3600;
    private static final int DEFAULT_REMIND_TIME = 10;

    /** Local key, also the id of the nut's notifications. */
    @PrimaryKey(autoGenerate = true)
    public int id;
    public String bleDeviceId;
    public String name;
    public int productId;
    public String category;
    /** Server id. */
    public String uuid;
    /** "<user uuid>_<random UUID>", made before the first upload. */
    public String tagId;
    /** Local image path until uploaded, then its URL. */
    public String picUrl;
    public boolean isMine;
    /** Bind time. */
    public long createTime;
    public long updateTime;

    public int nutStatus;
    public String strStatus;
    public int syncServerState;
    public boolean isNewFoundLocation;

    public int batteryLevel;
    public String rfConfigs;
    public String hardware;
    public String firmware;
    public String manufactureName;
    public long devicePwMsb;
    public long devicePwLsb;

    public PositionRecord positionRecord;
    public List<ShareUserInfo> sharedUsers;
    public NutConfig config;
    /** 1 once a user has accepted a share of this nut. */
    public int mode;

    // Alert settings: the int switches are 1 = on.
    /** The phone watches this tag's connection at all. */
    public int alertMode;
    /** The phone rings when the tag disconnects. */
    public int phoneAlert;
    public int reconnectAlert;
    /** The tag's button rings the phone. */
    public int findPhone;
    public int leftBehindAlert;
    /** The tag itself alarms when it loses the phone. */
    public int deviceAlert;
    /** Alerts silenced until this time. */
    public long tempSilentTime;
    /** Length of the disconnect alert. */
    public int remindTime;
    public int disconnectRingtone;
    public int disconnectRepeatRemind;
    /** Seconds of the day in which the tag itself alarms; equal values mean none set. */
    public int deviceAlertPeriodStart;
    public int deviceAlertPeriodEnd;

    public boolean isConnectedStatus() {
        return nutStatus == STATUS_CONNECTED;
    }

    public String getMacAddress() {
        return bleDeviceId;
    }

    public boolean isAlertMode() {
        return alertMode == 1;
    }

    public boolean isTempSilentOpen() {
        return CalendarUtils.getTimestamp() < tempSilentTime;
    }

    public boolean isPhoneAlertOpen() {
        return phoneAlert == 1;
    }

    public boolean isReconnectAlertOpen() {
        return reconnectAlert == 1;
    }

    public boolean isFindPhoneAlertOpen() {
        return findPhone == 1;
    }

    public boolean isPhoneLeftBehindOpen() {
        return leftBehindAlert == 1;
    }

    public boolean isValidPower() {
        return batteryLevel > 0 && batteryLevel <= 100;
    }

    public boolean isCriticallyLowPower() {
        return isValidPower() && batteryLevel <= 10;
    }

    /**
     * Own tags whose firmware version is known can be updated.
     */
    public boolean isDfuEnabled() {
        return isMine && !TextUtils.isEmpty(firmware);
    }

    /**
     * Whether the tag's own alarm should be on now: its setting is on, the nut is watched and not
     * silenced, the phone rings normally and is outside the user's safe region and silence time,
     * and now lies in the alert period (when one is set).
     */
    public boolean isDeviceAlertEnable(Context context) {
        if (!isAlertMode() || deviceAlert != 1 || isTempSilentOpen()) {
            return false;
        }
        MyUserManager userManager = MyUserManager.getInstance();
        if (userManager.isInSafeRegion(context) || userManager.isInSilenceTime()) {
            return false;
        }
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (audioManager != null && audioManager.getRingerMode() != AudioManager.RINGER_MODE_NORMAL) {
            return false;
        }
        if (!isValidDeviceAlertPeriod()) {
            return true;
        }
        Calendar now = Calendar.getInstance();
        int seconds = now.get(Calendar.HOUR_OF_DAY) * 3600 + now.get(Calendar.MINUTE) * 60 + now.get(Calendar.SECOND);
        int start = deviceAlertPeriodStart;
        int end = deviceAlertPeriodEnd;
        // A period whose end is before its start runs past midnight.
        return start < end ? seconds >= start && seconds < end : seconds >= start || seconds < end;
    }

    public boolean isValidDeviceAlertPeriod() {
        return isValidPeriod(deviceAlertPeriodStart, deviceAlertPeriodEnd);
    }

    static boolean isValidPeriod(int start, int end) {
        return start >= 0 && start <= DAY_SECONDS && end >= 0 && end <= DAY_SECONDS && start != end;
    }

    public NutConfig currentConfig() {
        return config;
    }

    public void setSyncStateUpdate() {
        syncServerState = SYNC_STATE_UPDATE;
    }

    public void setSyncStateSuccess() {
        syncServerState = SYNC_STATE_SUCCESS;
    }

    public void setDevicePassword(long msb, long lsb) {
        devicePwMsb = msb;
        devicePwLsb = lsb;
    }

    /**
     * strStatus for the server: LOSING for a nut declared lost, NORMAL otherwise.
     */
    public void convertToServerStatus() {
        strStatus = nutStatus == STATUS_LOST ? SERVER_STATUS_LOSING : SERVER_STATUS_NORMAL;
    }

    /**
     * nutStatus from the server's strStatus: LOSING declares the nut lost; any other status ends a
     * lost state (the tag counts as disconnected until it reports in) and keeps the others.
     */
    public void convertStatusFromServer() {
        if (SERVER_STATUS_LOSING.equals(strStatus)) {
            nutStatus = STATUS_LOST;
        } else if (nutStatus == STATUS_LOST) {
            nutStatus = STATUS_DISCONNECTED;
        }
    }

    /**
     * A finder item rings the phone from its button and tells when it is left behind.
     */
    public void convertToFindThingSettings() {
        findPhone = 1;
        leftBehindAlert = 1;
    }

    /**
     * Defaults for a nut fetched from the server at login: own or shared, synced, with a position
     * record, and the default alert settings.
     */
    public void initDefaultInfo(boolean own) {
        isMine = own;
        syncServerState = SYNC_STATE_SUCCESS;
        if (createTime == 0) {
            createTime = CalendarUtils.getTimestamp();
        }
        if (positionRecord == null) {
            positionRecord = new PositionRecord();
        }
        initModeSetting();
    }

    /**
     * Default alert settings: watched, phone, reconnect, left-behind and tag alarms on, the default
     * remind time, and the 07:00-22:00 alert period when none is set.
     */
    public void initModeSetting() {
        alertMode = 1;
        phoneAlert = 1;
        reconnectAlert = 1;
        leftBehindAlert = 1;
        deviceAlert = 1;
        if (remindTime <= 0) {
            remindTime = DEFAULT_REMIND_TIME;
        }
        if (!isValidDeviceAlertPeriod()) {
            deviceAlertPeriodStart = 7 * 3600;
            deviceAlertPeriodEnd = 22 * 3600;
        }
    }

    /**
     * The image is still a local file, not yet a URL on the server.
     */
    public boolean needUploadAvatar() {
        return !TextUtils.isEmpty(picUrl) && !picUrl.startsWith("http");
    }

    public void updateSharedUsers(List<ShareUserInfo> users) {
        sharedUsers = users;
    }

    public void addSharedUser(ShareUserInfo user) {
        if (sharedUsers == null) {
            sharedUsers = new ArrayList<>();
        }
        sharedUsers.add(user);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(@NonNull Parcel dest, int flags) {
        dest.writeString(GsonHelper.getInstance().toJson(this));
    }

    public static final Creator<Nut> CREATOR = new Creator<Nut>() {
        @Override
        public Nut createFromParcel(Parcel in) {
            return GsonHelper.getInstance().fromJson(in.readString(), Nut.class);
        }

        @Override
        public Nut[] newArray(int size) {
            return new Nut[size];
        }
    };
}
