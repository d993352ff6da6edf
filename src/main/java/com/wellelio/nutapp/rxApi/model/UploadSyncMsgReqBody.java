/*
 * Builds the items of a sync upload. Each item carries a type, the user's uuid and a full position
 * copied from a Position. It also carries either a comma-separated deviceIds string or this
 * phone's deviceCode. The constructor is private, so the three factories are the only way to make
 * one. Each factory sets the type and the one id field that type uses, and leaves the other id
 * field null.
 */
package com.wellelio.nutapp.rxApi.model;

import android.content.Context;

import com.wellelio.nutapp.entity.Position;
import com.wellelio.nutapp.util.GeneralUtil;

/**
 * One thing the phone saw at a position: "found" (others' tags, deviceIds comma-separated),
 * "member" (the phone itself, deviceCode) or "connect" (the user's connected tags).
 */
public class UploadSyncMsgReqBody {
    private static final String TYPE_FOUND = "found";
    private static final String TYPE_MEMBER = "member";
    private static final String TYPE_CONNECT = "connect";

    public String type;
    /** The user's uuid. */
    public String uuid;
    public String deviceIds;
    public String deviceCode;
    public long createTime;
    public double latitude;
    public double longitude;
    public float horizontalAccuracy;
    public double altitude;
    public float verticalAccuracy;

    /**
     * Copies every Position field the server takes; setting the id fields is left to the factory
     * that calls it.
     */
    private UploadSyncMsgReqBody(String type, String uuid, Position position) {
        this.type = type;
        this.uuid = uuid;
        createTime = position.createTime;
        latitude = position.latitude;
        longitude = position.longitude;
        horizontalAccuracy = position.horizontalAccuracy;
        altitude = position.altitude;
        verticalAccuracy = position.verticalAccuracy;
    }

    /**
     * foundIds is sent exactly as given, so joining the ids with commas is up to the caller.
     */
    public static UploadSyncMsgReqBody createFoundReqBody(String uuid, String foundIds, Position position) {
        UploadSyncMsgReqBody body = new UploadSyncMsgReqBody(TYPE_FOUND, uuid, position);
        body.deviceIds = foundIds;
        return body;
    }

    /**
     * The phone reports itself here: deviceCode comes from GeneralUtil.getDeviceId, and deviceIds
     * stays null.
     */
    public static UploadSyncMsgReqBody createMemberReqBody(Context context, String uuid, Position position) {
        UploadSyncMsgReqBody body = new UploadSyncMsgReqBody(TYPE_MEMBER, uuid, position);
        body.deviceCode = GeneralUtil.getDeviceId(context);
        return body;
    }

    public static UploadSyncMsgReqBody createConnectReqBody(String uuid, String connectedIds, Position position) {
        UploadSyncMsgReqBody body = new UploadSyncMsgReqBody(TYPE_CONNECT, uuid, position);
        body.deviceIds = connectedIds;
        return body;
    }
}
