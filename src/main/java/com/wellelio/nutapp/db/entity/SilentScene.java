/*
 * Room row of one silent place, keyed by uuid, with an on/off flag and its circle region.
 */
package com.wellelio.nutapp.db.entity;

import androidx.annotation.NonNull;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

/**
 * A silent place; its uuid names its geofence.
 */
@Entity(tableName = "silent_scene")
public class SilentScene {
    @PrimaryKey
    @NonNull
    public String uuid = "";
    public boolean enabled;
    public SilentGPSRegion silentGPSRegion;

    public boolean isEnabled() {
        return enabled;
    }
}
