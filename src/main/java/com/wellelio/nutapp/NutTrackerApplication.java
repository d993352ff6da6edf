/*
 * Holds the process-wide state: it sets the static instance, starts Firebase, analytics and the
 * push client, and watches activity lifecycles. A count of started activities tells
 * NutTrackerService when the app moves to the foreground or the background, and names the last
 * resumed activity. It also keeps the latest location fix and decides whether a new fix replaces
 * it and whether the move is significant.
 */
package com.wellelio.nutapp;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.content.pm.PackageManager;

import androidx.annotation.NonNull;
import androidx.work.Configuration;

import com.wellelio.nutapp.analytics.StatsApi;
import com.wellelio.nutapp.analytics.StatsManager;
import com.wellelio.nutapp.entity.Position;
import com.wellelio.nutapp.push.PushClient;
import com.wellelio.nutapp.push.PushClientFactory;
import com.wellelio.nutapp.service.NutTrackerService;
import com.wellelio.nutapp.util.GeneralUtil;

/**
 * Configuration.Provider lets WorkManager.getInstance(ctx) initialise on demand.
 */
public class NutTrackerApplication extends Application implements Configuration.Provider {
    /** A new fix this far (metres) from the latest one is a significant location change. */
    private static final double SIGNIFICANT_DISTANCE = 200;

    /**
     * Set in onCreate; until then getInstance returns null and isBackground reports true.
     */
    private static NutTrackerApplication sInstance;

    private StatsApi mStatsApi;
    private PushClient mPushClient;
    private String mPushToken;
    private Position mLatestPosition;
    /**
     * Empty until the first activity resumes.
     */
    private String mTopActivity = "";
    /** Activities started and not yet stopped: none means the app is in the background. */
    private int mStartedActivities;

    public static NutTrackerApplication getInstance() {
        return sInstance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set first, so that code started below can already reach getInstance.
        sInstance = this;
        SdkBuildFlavorUtils.initFirebaseSDK(this);
        mStatsApi = StatsManager.createStatsApi(this);
        // Only pre-initialisation runs here; initStats is another step of StatsApi.
        mStatsApi.preInitStats(this);
        mPushClient = PushClientFactory.getPushClient(this);
        // The factory may return null, and then no push client is started or stopped.
        if (mPushClient != null) {
            mPushClient.start(this);
        }
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityStarted(@NonNull Activity activity) {
                // Checked before the increment, so only the 0 to 1 step sends the foreground
                // action. A new activity starts before the old one stops, so moving between the
                // app's own screens goes 1, 2, 1 and never reaches 0.
                if (mStartedActivities++ == 0) {
                    startService(new Intent(NutTrackerApplication.this, NutTrackerService.class)
                            .setAction("com.wellelio.action.app.foreground"));
                }
            }

            @Override
            public void onActivityResumed(@NonNull Activity activity) {
                // Kept at resume time, so the background intent can name the screen the user left.
                mTopActivity = activity.getClass().getSimpleName();
            }

            @Override
            public void onActivityStopped(@NonNull Activity activity) {
                // With activities A then B started, the count goes 2, then 1, then 0 when B stops;
                // only that last step sends the background action.
                if (--mStartedActivities == 0) {
                    startService(new Intent(NutTrackerApplication.this, NutTrackerService.class)
                            .setAction("com.wellelio.action.app.background")
                            .putExtra("last_activity", mTopActivity));
                }
            }

            @Override
            public void onActivityCreated(@NonNull Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityPaused(@NonNull Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(@NonNull Activity activity) {
            }
        });
    }

    /**
     * No activity of the app is visible.
     */
    public static boolean isBackground() {
        // Reads the count that the lifecycle callbacks keep.
        return sInstance == null || sInstance.mStartedActivities == 0;
    }

    /**
     * Simple class name of the activity last resumed.
     */
    public String getTopActivity() {
        return mTopActivity;
    }

    @NonNull
    @Override
    public Configuration getWorkManagerConfiguration() {
        // WorkManager's default configuration.
        return new Configuration.Builder().build();
    }

    public PackageInfo getPackageInfo() {
        try {
            return getPackageManager().getPackageInfo(getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            // Null when the package manager does not know this package.
            return null;
        }
    }

    public StatsApi getStatsApi() {
        return mStatsApi;
    }

    public void stopPushClient() {
        if (mPushClient != null) {
            mPushClient.stop(this);
        }
    }

    public void updatePushToken(String token) {
        mPushToken = token;
    }

    public Position getLatestPosition() {
        return mLatestPosition;
    }

    public boolean isValidLatestPosition() {
        return mLatestPosition != null && mLatestPosition.isValid();
    }

    public void setLatestPosition(Position position) {
        mLatestPosition = position;
    }

    /**
     * A valid fix newer than the latest one.
     */
    public boolean needUpdateLatestPosition(Position position) {
        // Must be strictly newer: a fix with createTime 1000 does not replace a latest fix with
        // createTime 1000. Invalid or null fixes never replace it.
        return position != null && position.isValid()
                && (mLatestPosition == null || position.createTime > mLatestPosition.createTime);
    }

    public boolean isSignificantLatestPosition(Position position) {
        // With no latest fix, any fix counts. A fix exactly 200 m away is not significant; 201 m
        // is.
        return mLatestPosition == null || GeneralUtil.geoDistance(mLatestPosition, position) > SIGNIFICANT_DISTANCE;
    }
}
