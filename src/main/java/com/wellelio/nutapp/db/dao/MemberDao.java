/*
 * Room access to the member table: a row count, lookups by memberCode or userCode, replacing
 * inserts, and clearing the table.
 */
package com.wellelio.nutapp.db.dao;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import com.wellelio.nutapp.db.entity.Member;

import java.util.List;

@Dao
public interface MemberDao {
    @Query("SELECT COUNT(*) FROM member")
    int getRowCount();

    @Query("SELECT * FROM member WHERE memberCode = :memberCode")
    Member queryByMemberCode(String memberCode);

    /**
     * userCode is not the key, so several rows may match; LIMIT 1 returns just one of them, or
     * null when none does.
     */
    @Query("SELECT * FROM member WHERE userCode = :userCode LIMIT 1")
    Member queryByUserCode(String userCode);

    /**
     * One row per memberCode: a known one is replaced.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void upsertAll(List<Member> members);

    @Query("DELETE FROM member")
    void deleteAll();
}
