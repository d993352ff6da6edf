package com.wellelio.nutapp.location.geocode;

/**
 * Reverse geocoding: turns a position into an address.
 */
public interface GeocoderClient {
}
