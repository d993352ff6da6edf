package com.wellelio.nutapp.db.entity;

import java.util.List;

/**
 * Settings the server keeps for a nut.
 */
public class NutConfig {
    /** Spans of the day (seconds) in which the tag itself alarms; the first one is used. */
    public List<List<Integer>> deviceAlertPeriod;

    /**
     * The first span has a start and an end inside one day that differ.
     */
    public boolean isValidDeviceAlertPeriod() {
        if (deviceAlertPeriod == null || deviceAlertPeriod.isEmpty()) {
            return false;
        }
        List<Integer> span = deviceAlertPeriod.get(0);
        return span != null && span.size() >= 2 && span.get(0) != null && span.get(1) != null
                && Nut.isValidPeriod(span.get(0), span.get(1));
    }
}
