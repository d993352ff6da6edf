/*
 * Sends analytics events to Firebase Analytics. preInitStats decides whether the FirebaseAnalytics
 * instance is created. Where GeneralUtil.isChina is true, it is created only after the stored
 * privacy authorization; elsewhere it is created at once. Every logEvent overload silently drops
 * events until initStats has run. Map parameters pass through getBundleFromMap, and page begin and
 * end tracking does nothing.
 */
package com.wellelio.nutapp.analytics;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.wellelio.nutapp.util.GeneralUtil;
import com.wellelio.nutapp.util.PrefUtils;

import java.util.Map;

/**
 * Firebase.
 */
public class FAStats extends StatsApi {

    /**
     * Null until initStats; each logEvent checks it, so events sent before initialization are lost
     * rather than queued.
     */
    private FirebaseAnalytics mFirebaseAnalytics;

    @Override
    public void preInitStats(Context ctx) {
        // A null context leaves the instance unset, which keeps all logging as a no-op.
        if (ctx != null) {
            if (GeneralUtil.isChina(ctx)) {
                if (PrefUtils.isPrivacyAuthorized(ctx)) {
                    //中国地区，用户授权后，才初始化
                    initStats(ctx);
                }
            } else {
                initStats(ctx);
            }
        }
    }

    @Override
    public void initStats(Context ctx) {
        //Firebase.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(ctx);
    }

    @Override
    public void logEvent(String eventId) {
        if (mFirebaseAnalytics != null) {
            mFirebaseAnalytics.logEvent(eventId, null);
        }
    }

    @Override
    public void logEvent(String eventId, Map<String, String> map) {
        if (mFirebaseAnalytics != null) {
            mFirebaseAnalytics.logEvent(eventId, getBundleFromMap(map));
        }
    }

    @Override
    public void logEvent(String eventId, Map<String, String> map, long timeStart, long timeEnd) {
        if (mFirebaseAnalytics != null) {
            Bundle bundle = getBundleFromMap(map);
            // If getBundleFromMap returns null, the duration is dropped and the event is logged
            // with no parameters.
            if (bundle != null) {
                // Stores the difference as an int, e.g. timeStart 1000 and timeEnd 4500 give 3500.
                bundle.putInt("key_param_duration", (int)(timeEnd - timeStart));
            }
            mFirebaseAnalytics.logEvent(eventId, bundle);
        }
    }

    @Override
    public void logEvent(String eventId, Map<String, String> map, int value) {
        if (mFirebaseAnalytics != null) {
            Bundle bundle = getBundleFromMap(map);
            if (bundle != null) {
                // Attaches the count under its own key alongside the map entries, and is dropped
                // the same way when the bundle is null.
                bundle.putInt("key_param_count", value);
            }
            mFirebaseAnalytics.logEvent(eventId, bundle);
        }
    }

    @Override
    public void logPageBegin(String pageName) {
        //NA.
    }

    @Override
    public void logPageEnd(String pageName) {
        //NA.
    }
}
