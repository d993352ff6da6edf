/*
 * Room inserts of location records, one or a list; a record left at id 0 gets a generated key.
 */
package com.wellelio.nutapp.db.dao;

import androidx.room.Dao;
import androidx.room.Insert;

import com.wellelio.nutapp.db.entity.LocationRecord;

import java.util.List;

@Dao
public interface LocationRecordDao {
    @Insert
    void insert(LocationRecord record);

    @Insert
    void insertAll(List<LocationRecord> records);
}
