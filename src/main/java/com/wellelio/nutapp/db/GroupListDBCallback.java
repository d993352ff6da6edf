package com.wellelio.nutapp.db;

import com.wellelio.nutapp.db.entity.Group;

import java.util.List;

/**
 * Result of an asynchronous load, delivered on the main thread.
 */
public interface GroupListDBCallback {
    void onGroupListLoaded(List<Group> groups);

    /**
     * Nothing stored.
     */
    void onDataNotAvailable();
}
