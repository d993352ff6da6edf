package com.wellelio.nutapp.location.geocode.client;

import com.wellelio.nutapp.location.geocode.GeocoderClient;

/**
 * The geocoder of this flavor, on Android's own Geocoder.
 */
public class DefaultGeocoderClient implements GeocoderClient {
}
