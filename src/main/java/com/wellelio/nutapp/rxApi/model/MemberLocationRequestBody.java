/*
 * Turns an app Position into the body of a member location upload, under the names deviceCode and
 * accuracy, with accuracy taken from the position's horizontal accuracy.
 */
package com.wellelio.nutapp.rxApi.model;

import com.wellelio.nutapp.entity.Position;

/**
 * A position of this phone (deviceCode = GeneralUtil.getDeviceId) under MemberLocation's names.
 */
public class MemberLocationRequestBody {
    public String deviceCode;
    public double latitude;
    public double longitude;
    public float accuracy;
    public long createTime;

    public MemberLocationRequestBody(String deviceId, Position position) {
        deviceCode = deviceId;
        latitude = position.latitude;
        longitude = position.longitude;
        accuracy = position.horizontalAccuracy;
        createTime = position.createTime;
    }
}
