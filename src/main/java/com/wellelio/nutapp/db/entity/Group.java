package com.wellelio.nutapp.db.entity;

import androidx.annotation.NonNull;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

/**
 * A member group of the user.
 */
@Entity(tableName = "member_group")
public class Group {
    @PrimaryKey
    @NonNull
    public String groupCode = "";
    public String name;
}
