/*
 * Room insert of one left point; id 0 gets a generated key.
 */
package com.wellelio.nutapp.db.dao;

import androidx.room.Dao;
import androidx.room.Insert;

import com.wellelio.nutapp.db.entity.SmartRegionGPS;

@Dao
public interface SmartRegionGPSDao {
    @Insert
    void insert(SmartRegionGPS point);
}
