/*
 * Room row holding the latest report of another user's tag, one per deviceId, built by copying a
 * location record.
 */
package com.wellelio.nutapp.db.entity;

import androidx.annotation.NonNull;
import androidx.room.Entity;
import androidx.room.Ignore;
import androidx.room.PrimaryKey;

/**
 * Someone else's tag this phone has reported, one row per tag; updateTime in seconds.
 */
@Entity(tableName = "found_device")
public class FoundDevice {
    @PrimaryKey
    @NonNull
    public String deviceId = "";
    public long updateTime;
    public double latitude;
    public double longitude;
    public float horizontalAccuracy;
    public double altitude;
    public float verticalAccuracy;

    public FoundDevice() {
    }

    @Ignore
    public FoundDevice(LocationRecord record) {
        deviceId = record.deviceId;
        updateTime = record.createTime;
        latitude = record.latitude;
        longitude = record.longitude;
        horizontalAccuracy = record.horizontalAccuracy;
        altitude = record.altitude;
        verticalAccuracy = record.verticalAccuracy;
    }
}
