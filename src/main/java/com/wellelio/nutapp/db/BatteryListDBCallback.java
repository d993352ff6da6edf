package com.wellelio.nutapp.db;

import com.wellelio.nutapp.db.entity.BatteryRecord;

import java.util.List;

/**
 * Result of an asynchronous load, delivered on the main thread.
 */
public interface BatteryListDBCallback {
    void onBatteryListLoaded(List<BatteryRecord> batteryRecords);

    /**
     * Nothing stored.
     */
    void onDataNotAvailable();
}
