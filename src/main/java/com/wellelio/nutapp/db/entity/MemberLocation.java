package com.wellelio.nutapp.db.entity;

import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.Ignore;
import androidx.room.Index;
import androidx.room.PrimaryKey;

import com.wellelio.nutapp.entity.Position;

/**
 * A group member's phone position; createTime in seconds (local time once stored).
 */
@Entity(tableName = "member_location", indices = @Index("deviceCode"))
public class MemberLocation {
    /** Local key; not part of the JSON. */
    @PrimaryKey(autoGenerate = true)
    @ColumnInfo(name = "id")
    public transient int id;
    /** The member's user uuid. */
    public String userCode;
    /** The member's phone (GeneralUtil.getDeviceId). */
    public String deviceCode;
    public double latitude;
    public double longitude;
    public float accuracy;
    public long createTime;

    public MemberLocation() {
    }

    @Ignore
    public MemberLocation(String userUuid, String deviceId, Position position) {
        userCode = userUuid;
        deviceCode = deviceId;
        latitude = position.latitude;
        longitude = position.longitude;
        accuracy = position.horizontalAccuracy;
        createTime = position.createTime;
    }
}
