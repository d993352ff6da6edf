/*
 * Room read of every stored silent scene, enabled or not, in no set order.
 */
package com.wellelio.nutapp.db.dao;

import androidx.room.Dao;
import androidx.room.Query;

import com.wellelio.nutapp.db.entity.SilentScene;

import java.util.List;

@Dao
public interface SilentSceneDao {
    @Query("SELECT * FROM silent_scene")
    List<SilentScene> loadAll();
}
