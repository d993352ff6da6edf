package com.wellelio.nutapp.util;

import android.app.PendingIntent;
import android.os.Build;

public class CompatibilityUtils {
    /**
     * From Android 12 (API 31) on a PendingIntent must state its mutability. The app's pending
     * intents include the widget grid's template, which the grid items fill in, so it must be
     * mutable: FLAG_MUTABLE is added unless the caller chose either flag.
     */
    public static int pendingIntentFlags(int flags) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                && (flags & (PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_IMMUTABLE)) == 0) {
            return flags | PendingIntent.FLAG_MUTABLE;
        }
        return flags;
    }
}
