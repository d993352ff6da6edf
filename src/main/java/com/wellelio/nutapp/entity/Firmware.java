package com.wellelio.nutapp.entity;

/**
 * The latest firmware of a product.
 */
public class Firmware {
    /** Numeric text. */
    public String firmwareVersion;
    public String downloadUrl;
    /** The downloaded file, once there. */
    public String localPath;
}
