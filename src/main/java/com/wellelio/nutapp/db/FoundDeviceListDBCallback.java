package com.wellelio.nutapp.db;

import com.wellelio.nutapp.db.entity.FoundDevice;

import java.util.List;

/**
 * Result of an asynchronous load, delivered on the main thread.
 */
public interface FoundDeviceListDBCallback {
    void onFoundDeviceListLoaded(List<FoundDevice> foundDevices);

    /**
     * Nothing stored.
     */
    void onDataNotAvailable();
}
