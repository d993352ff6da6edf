/*
 * Room row for a point where a tag was left, with its type, address and coordinates, stamped when
 * the object is built.
 */
package com.wellelio.nutapp.db.entity;

import androidx.room.Entity;
import androidx.room.Ignore;
import androidx.room.PrimaryKey;

import com.wellelio.nutapp.util.CalendarUtils;

/**
 * A point where a tag was left, kept for the smart alert; createTime in seconds.
 */
@Entity(tableName = "smart_region_gps")
public class SmartRegionGPS {
    @PrimaryKey(autoGenerate = true)
    public int id;
    public int type;
    public String address;
    public double latitude;
    public double longitude;
    public long createTime;

    public SmartRegionGPS() {
    }

    /**
     * createTime records when this object was made, not when it is stored; id stays 0 so Room
     * generates the key.
     */
    @Ignore
    public SmartRegionGPS(int type, String address, double latitude, double longitude) {
        this.type = type;
        this.address = address;
        this.latitude = latitude;
        this.longitude = longitude;
        createTime = CalendarUtils.getTimestamp();
    }
}
