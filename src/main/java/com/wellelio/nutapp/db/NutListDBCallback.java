package com.wellelio.nutapp.db;

import com.wellelio.nutapp.db.entity.Nut;

import java.util.List;

/**
 * Result of an asynchronous load, delivered on the main thread.
 */
public interface NutListDBCallback {
    void onNutListLoaded(List<Nut> nuts);

    /**
     * Nothing stored.
     */
    void onDataNotAvailable();
}
