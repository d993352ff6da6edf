package com.wellelio.nutapp.entity;

import java.io.Serializable;

/**
 * A push message from the server (MQTT), e.g. {"event":"accept_share","articleUUID":...}.
 */
public class CommonPushMsg implements Serializable {
    private static final long serialVersionUID = 1L;

    /** accept_share, cancel_share, email_active, beep, notification, found, group_member_join, ... */
    public String event;
    /** The tag's server uuid. */
    public String articleUUID;
    /** The user who accepted a share. */
    public String userName;
    public String userAvatarUrl;
    /** The tag to ring (beep). */
    public String deviceId;
    /** Details of a group event, as the JSON gives them (map, list, text or number). */
    public Object param;

    public CommonPushMsg() {
    }
}
