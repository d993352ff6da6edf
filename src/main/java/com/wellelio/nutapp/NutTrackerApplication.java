package com.wellelio.nutapp;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import androidx.annotation.NonNull;
import androidx.work.Configuration;

import com.wellelio.nutapp.analytics.StatsApi;
import com.wellelio.nutapp.analytics.StatsManager;
import com.wellelio.nutapp.entity.Position;
import com.wellelio.nutapp.push.PushClient;
import com.wellelio.nutapp.push.PushClientFactory;
import com.wellelio.nutapp.util.GeneralUtil;

/**
 * Configuration.Provider lets WorkManager.getInstance(ctx) initialise on demand.
 */
public class NutTrackerApplication extends Application implements Configuration.Provider {
    /** A new fix this far (metres) from the latest one is a significant location change. */
    private static final double SIGNIFICANT_DISTANCE = 200;

    private static NutTrackerApplication sInstance;

    private StatsApi mStatsApi;
    private PushClient mPushClient;
    private String mPushToken;
    private Position mLatestPosition;

    public static NutTrackerApplication getInstance() {
        return sInstance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        sInstance = this;
        SdkBuildFlavorUtils.initFirebaseSDK(this);
        mStatsApi = StatsManager.createStatsApi(this);
        mStatsApi.preInitStats(this);
        mPushClient = PushClientFactory.getPushClient(this);
        if (mPushClient != null) {
            mPushClient.start(this);
        }
    }

    @NonNull
    @Override
    public Configuration getWorkManagerConfiguration() {
        return new Configuration.Builder().build();
    }

    public PackageInfo getPackageInfo() {
        try {
            return getPackageManager().getPackageInfo(getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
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
        return position != null && position.isValid()
                && (mLatestPosition == null || position.createTime > mLatestPosition.createTime);
    }

    public boolean isSignificantLatestPosition(Position position) {
        return mLatestPosition == null || GeneralUtil.geoDistance(mLatestPosition, position) > SIGNIFICANT_DISTANCE;
    }
}
