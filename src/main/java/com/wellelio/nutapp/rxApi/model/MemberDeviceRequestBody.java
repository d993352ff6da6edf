package com.wellelio.nutapp.rxApi.model;

import com.wellelio.nutapp.db.entity.MemberDevice;

/**
 * This phone as the user's member device; the server hands it back as Member.deviceStatus.
 */
public class MemberDeviceRequestBody {
    public MemberDevice deviceStatus;

    public MemberDeviceRequestBody(MemberDevice deviceStatus) {
        this.deviceStatus = deviceStatus;
    }
}
