/*
 * Always returns a new DefaultGeocoderClient for reverse geocoding; the latitude and longitude
 * passed in do not change which client is chosen.
 */
package com.wellelio.nutapp.location;

import com.wellelio.nutapp.location.geocode.GeocoderClient;
import com.wellelio.nutapp.location.geocode.client.DefaultGeocoderClient;

/**
 * 反地理编码客户端Factory.
 *
 */
public class GeocoderClientFactory {

    public static GeocoderClient getGeocoderClient(double latitude, double longitude) {
        return new DefaultGeocoderClient();
    }
}
