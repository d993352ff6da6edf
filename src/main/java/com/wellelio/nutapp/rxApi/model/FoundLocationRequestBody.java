package com.wellelio.nutapp.rxApi.model;

/**
 * Asks for the newest size found records of a tag.
 */
public class FoundLocationRequestBody {
    public String deviceId;
    public int size;

    public FoundLocationRequestBody(String deviceId, int size) {
        this.deviceId = deviceId;
        this.size = size;
    }
}
