/*
 * getPushClient returns null for every context, and loadHMSServicesConfig does nothing.
 */
package com.wellelio.nutapp.push;

import android.content.Context;

public class PushClientFactory {
    public static PushClient getPushClient(Context context) {
        return null;
    }
    public static void loadHMSServicesConfig(Context context) {
    }
}
