package com.wellelio.nutapp.location.geofence;

import android.content.Context;

/**
 * A geofencing back end: collect fences with addGeoFence, then createGeoFence registers them.
 */
public interface GeoFenceClientApi {
    void initClient(Context context, int triggers);

    void addOnCompleteListener(AddOnCompleteListener listener);

    void addGeoFence(String id, double latitude, double longitude, float radius);

    void createGeoFence();

    void removeGeoFence();
}
