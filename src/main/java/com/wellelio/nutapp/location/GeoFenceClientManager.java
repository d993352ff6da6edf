package com.wellelio.nutapp.location;

import android.content.Context;

import com.wellelio.nutapp.location.geofence.GeoFenceClientApi;

/**
 * Gives the geofencing client of this build; the caller initialises it.
 */
public class GeoFenceClientManager {

    /**
     * @return the factory's client; null in a build without a geofencing back end
     */
    public static GeoFenceClientApi createClient(Context context) {
        return GeoFenceClientFactory.getGeoFenceClient();
    }
}
