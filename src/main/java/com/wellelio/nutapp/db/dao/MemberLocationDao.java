/*
 * Room insert of one member position; a location left at id 0 gets a generated key.
 */
package com.wellelio.nutapp.db.dao;

import androidx.room.Dao;
import androidx.room.Insert;

import com.wellelio.nutapp.db.entity.MemberLocation;

@Dao
public interface MemberLocationDao {
    @Insert
    void insert(MemberLocation location);
}
