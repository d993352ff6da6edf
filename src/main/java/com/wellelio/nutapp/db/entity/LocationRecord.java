package com.wellelio.nutapp.db.entity;

import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.Ignore;
import androidx.room.Index;
import androidx.room.PrimaryKey;

import com.wellelio.nutapp.entity.Position;

/**
 * Where a tag was seen; createTime in seconds.
 */
@Entity(tableName = "location_record", indices = @Index("deviceId"))
public class LocationRecord {
    /** Position of a connected tag. */
    public static final int TYPE_CONNECTED = 1;
    /** Position of a tag that is not connected (leave point, found by others). */
    public static final int TYPE_DISCONNECTED = 0;

    /** Local key; not part of the JSON. */
    @PrimaryKey(autoGenerate = true)
    @ColumnInfo(name = "id")
    public transient int id;
    public String deviceId;
    public long createTime;
    public int type;
    public double latitude;
    public double longitude;
    public float horizontalAccuracy;
    public double altitude;
    public float verticalAccuracy;

    public LocationRecord() {
    }

    @Ignore
    public LocationRecord(int type, String deviceId, Position position) {
        this.type = type;
        this.deviceId = deviceId;
        createTime = position.createTime;
        latitude = position.latitude;
        longitude = position.longitude;
        horizontalAccuracy = position.horizontalAccuracy;
        altitude = position.altitude;
        verticalAccuracy = position.verticalAccuracy;
    }
}
