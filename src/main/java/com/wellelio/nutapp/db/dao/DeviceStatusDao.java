/*
 * Reads and writes the single DeviceStatus row of each device, keyed by deviceId. A status can be
 * written over or only added when absent, and removed one device at a time or all at once.
 */
package com.wellelio.nutapp.db.dao;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import com.wellelio.nutapp.db.entity.DeviceStatus;

@Dao
public interface DeviceStatusDao {
    /**
     * Returns null when the device has no row.
     */
    @Query("SELECT * FROM device_status WHERE deviceId = :deviceId")
    DeviceStatus query(String deviceId);

    /**
     * REPLACE writes over an existing row with the same key.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void upsert(DeviceStatus status);

    /**
     * IGNORE keeps any row that is already there.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    void insertIfAbsent(DeviceStatus status);

    @Query("DELETE FROM device_status WHERE deviceId = :deviceId")
    void delete(String deviceId);

    @Query("DELETE FROM device_status")
    void deleteAll();
}
