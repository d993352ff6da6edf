/*
 * Supplies the flavor-specific hooks for version checks, review prompts and SDK setup; in this
 * flavor every hook except initFirebaseSDK either returns false or does nothing. initFirebaseSDK
 * sets up Firebase Analytics and Crashlytics, but only when Google Play is available.
 */
package com.wellelio.nutapp;

import android.app.Activity;
import android.content.Context;

import androidx.fragment.app.FragmentManager;

import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.wellelio.nutapp.util.GeneralUtil;

public class SdkBuildFlavorUtils {

    public static boolean enableCheckNewVersion() { return false; }

    public static boolean showReviewAppInAboutUs() { return false; }

    public static void showGooglePlayReviewAppDialog(Activity activity) { }

    public static void showUserRatingDialog(FragmentManager fm) { }

    public static void initFirebaseSDK(Context ctx) {
        // With a null context or no Google Play, the whole setup is skipped and neither collection
        // flag is touched.
        if (ctx != null && GeneralUtil.isGooglePlayAvailable(ctx)) {
            FirebaseOptions firebaseOptions = new FirebaseOptions.Builder()
                    .setProjectId(ctx.getString(R.string.project_id))
                    .setApplicationId(ctx.getString(R.string.google_app_id))
                    .setApiKey(ctx.getString(R.string.google_api_key))
                    .build();
            // Registers a secondary app under a name from resources, built from the project id,
            // app id and API key string resources.
            FirebaseApp.initializeApp(ctx, firebaseOptions, ctx.getString(R.string.firebase_app_name));
            FirebaseAnalytics.getInstance(ctx).setAnalyticsCollectionEnabled(true);
            // The default app is initialized separately, before Crashlytics, because
            // FirebaseCrashlytics.getInstance() works on the default app, not the named one.
            FirebaseApp.initializeApp(ctx);
            FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(true);
        }
    }

    public static void aMapLocationUpdatePrivacy(Context ctx) {

    }
}
