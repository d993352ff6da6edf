package com.wellelio.nutapp.util;

import android.content.Context;
import android.widget.Toast;

import com.wellelio.nutapp.BuildConfig;

public class ToastUtils {
    public static void show(Context context, int resId) {
        Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
    }

    /**
     * A warning the user has to notice: shown longer.
     */
    public static void showCaution(Context context, int resId) {
        Toast.makeText(context, resId, Toast.LENGTH_LONG).show();
    }

    /**
     * Shown in debug builds only.
     */
    public static void debugErr(Context context, String msg) {
        if (BuildConfig.DEBUG) {
            Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
        }
    }
}
