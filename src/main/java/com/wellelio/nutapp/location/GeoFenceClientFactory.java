/*
 * Supplies no geofence client here: callers always get null and must check.
 */
package com.wellelio.nutapp.location;

import com.wellelio.nutapp.location.geofence.GeoFenceClientApi;

/**
 * 地理围栏Factory.
 */
public class GeoFenceClientFactory {

    public static GeoFenceClientApi getGeoFenceClient() {
        return null;
    }
}
