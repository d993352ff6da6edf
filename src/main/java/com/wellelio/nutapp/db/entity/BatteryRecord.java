package com.wellelio.nutapp.db.entity;

import androidx.room.Entity;
import androidx.room.Index;
import androidx.room.PrimaryKey;

/**
 * One battery reading of a tag; createTime in seconds.
 */
@Entity(tableName = "battery_record", indices = @Index("deviceId"))
public class BatteryRecord {
    @PrimaryKey(autoGenerate = true)
    private int id;
    public long createTime;
    public String deviceId;
    public int batteryLevel;

    public int getId() {
        return id;
    }

    /**
     * 0 lets the next insert give a new key.
     */
    public void setId(int id) {
        this.id = id;
    }
}
