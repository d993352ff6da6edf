package com.wellelio.nutapp.db;

import com.wellelio.nutapp.db.entity.SilentScene;

import java.util.List;

/**
 * Result of an asynchronous load, delivered on the main thread.
 */
public interface SilentSceneListDBCallback {
    void onListLoaded(List<SilentScene> silentScenes);

    /**
     * Nothing stored.
     */
    void onDataNotAvailable();
}
