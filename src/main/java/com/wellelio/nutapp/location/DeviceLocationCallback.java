package com.wellelio.nutapp.location;

import android.location.Location;

/**
 * Receives the fixes that a location request brings.
 */
public interface DeviceLocationCallback {
    void onLocationResult(Location location);
}
