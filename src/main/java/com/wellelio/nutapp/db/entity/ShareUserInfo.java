package com.wellelio.nutapp.db.entity;

/**
 * A user an own nut is shared with.
 */
public class ShareUserInfo {
    public String name;
    public String avatarUrl;
}
