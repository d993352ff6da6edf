package com.wellelio.nutapp.db.dao;

import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.Query;

import com.wellelio.nutapp.db.entity.BatteryRecord;

import java.util.List;

@Dao
public interface BatteryRecordDao {
    /**
     * The newest readings of a tag, newest first.
     */
    @Query("SELECT * FROM battery_record WHERE deviceId = :deviceId ORDER BY createTime DESC, id DESC LIMIT :limit")
    List<BatteryRecord> loadNewest(String deviceId, int limit);

    @Insert
    void insert(BatteryRecord record);

    @Insert
    void insertAll(List<BatteryRecord> records);

    @Delete
    void deleteAll(List<BatteryRecord> records);

    /**
     * A reading whose id was cleared (to be inserted again) is found by its tag and time.
     */
    @Query("DELETE FROM battery_record WHERE deviceId = :deviceId AND createTime = :createTime")
    void deleteAt(String deviceId, long createTime);
}
