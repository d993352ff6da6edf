package com.wellelio.nutapp.db.entity;

/**
 * A circle in which the phone stays silent; radius in metres.
 */
public class SilentGPSRegion {
    public String name;
    public double latitude;
    public double longitude;
    public float radius;

    /**
     * A positive radius around real coordinates (not the 0/0 of an empty fix).
     */
    public boolean isValid() {
        return radius > 0 && Math.abs(latitude) <= 90 && Math.abs(longitude) <= 180
                && !(latitude == 0 && longitude == 0);
    }
}
