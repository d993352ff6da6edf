/*
 * Room access to the member_group table: read every group, add or replace groups by groupCode, and
 * empty the table.
 */
package com.wellelio.nutapp.db.dao;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import com.wellelio.nutapp.db.entity.Group;

import java.util.List;

@Dao
public interface GroupDao {
    @Query("SELECT * FROM member_group")
    List<Group> loadAll();

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insert(Group group);

    /**
     * With REPLACE, a group whose groupCode is already stored overwrites that row instead of
     * failing.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insertAll(List<Group> groups);

    @Query("DELETE FROM member_group")
    void deleteAll();
}
