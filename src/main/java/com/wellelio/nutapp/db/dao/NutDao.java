/*
 * Room access to the nut table, whose upsert keeps one row per bleDeviceId and the same local id
 * across rewrites.
 */
package com.wellelio.nutapp.db.dao;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;
import androidx.room.Transaction;

import com.wellelio.nutapp.db.entity.Nut;

import java.util.List;

@Dao
public abstract class NutDao {
    @Query("SELECT * FROM nut")
    public abstract List<Nut> loadNuts();

    @Query("SELECT * FROM nut WHERE syncServerState != :syncedState")
    public abstract List<Nut> loadNutsNotInSyncState(int syncedState);

    @Query("SELECT * FROM nut WHERE bleDeviceId = :deviceId LIMIT 1")
    public abstract Nut queryByDeviceId(String deviceId);

    @Query("SELECT * FROM nut WHERE uuid = :uuid LIMIT 1")
    public abstract Nut queryByUuid(String uuid);

    /**
     * REPLACE removes any row that clashes on id or on the unique bleDeviceId, writes this one,
     * and returns its row id.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract long insert(Nut nut);

    /**
     * The row of the same bleDeviceId is replaced and keeps its id; a new nut gets its new id.
     */
    @Transaction
    public void upsert(Nut nut) {
        Nut old = queryByDeviceId(nut.bleDeviceId);
        if (old != null) {
            // Reusing the old id lets the replaced row keep its key, so the nut's notifications
            // keep their id.
            nut.id = old.id;
        }
        long rowId = insert(nut);
        // Example: a new nut with id 0 that is inserted as row 5 gets id 5, so the caller's object
        // matches its row.
        if (nut.id == 0) {
            nut.id = (int) rowId;
        }
    }

    @Query("DELETE FROM nut WHERE bleDeviceId = :deviceId")
    public abstract void deleteByDeviceId(String deviceId);

    @Query("DELETE FROM nut")
    public abstract void deleteAll();
}
