/*
 * Always returns a new Firebase-backed stats object; the context is ignored.
 */
package com.wellelio.nutapp.analytics;

import android.content.Context;

public class StatsManager {
    public static StatsApi createStatsApi(Context ctx) {
        return new FAStats();
    }
}
