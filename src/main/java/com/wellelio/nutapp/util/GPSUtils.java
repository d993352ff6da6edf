/*
 * Reports whether location services are switched on. A phone without a LocationManager counts as
 * off.
 */
package com.wellelio.nutapp.util;

import android.content.Context;
import android.location.LocationManager;

import androidx.core.location.LocationManagerCompat;

public class GPSUtils {
    /**
     * Whether the phone's location service is switched on.
     */
    public static boolean isEnabled(Context context) {
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // LocationManagerCompat chooses the check that fits the API level.
        return lm != null && LocationManagerCompat.isLocationEnabled(lm);
    }
}
