package com.wellelio.nutapp.db.entity;

import androidx.annotation.NonNull;
import androidx.room.Entity;
import androidx.room.Ignore;
import androidx.room.PrimaryKey;

/**
 * Local state of one bound tag: notices already posted and its last two disconnected fixes.
 * Times in milliseconds.
 */
@Entity(tableName = "device_status")
public class DeviceStatus {
    @PrimaryKey
    @NonNull
    public String deviceId = "";
    /** The tag is ringing on the phone's request. */
    public boolean findingDeviceAlert;
    public long lowBatteryAlertTime;
    public long leftBehindAlertTime;
    public double latitude;
    public double longitude;
    public long latLngTime;
    public double latestLatitude;
    public double latestLongitude;
    public long latestLatLngTime;

    public DeviceStatus() {
    }

    @Ignore
    public DeviceStatus(@NonNull String deviceId) {
        this.deviceId = deviceId;
    }

    public boolean isFindingDeviceAlert() {
        return findingDeviceAlert;
    }

    public boolean isPostedAlertLowBattery() {
        return lowBatteryAlertTime > 0;
    }

    public boolean isPostedAlertLeftBehind() {
        return leftBehindAlertTime > 0;
    }
}
