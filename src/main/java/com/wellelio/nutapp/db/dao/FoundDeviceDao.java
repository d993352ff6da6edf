/*
 * Stores found devices in one table, read as a whole and cleared as a whole.
 */
package com.wellelio.nutapp.db.dao;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import com.wellelio.nutapp.db.entity.FoundDevice;

import java.util.List;

@Dao
public interface FoundDeviceDao {
    /**
     * An empty table gives an empty list.
     */
    @Query("SELECT * FROM found_device")
    List<FoundDevice> loadAll();

    /**
     * One row per deviceId: a known one is replaced.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void upsertAll(List<FoundDevice> devices);

    /**
     * Removes every row, whatever its device.
     */
    @Query("DELETE FROM found_device")
    void deleteAll();
}
