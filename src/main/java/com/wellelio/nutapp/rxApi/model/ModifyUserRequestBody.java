/*
 * Builds the body of a user update from a User, field by field, for Gson to write under these
 * names.
 */
package com.wellelio.nutapp.rxApi.model;

import com.wellelio.nutapp.entity.User;

import java.util.List;

/**
 * The user's profile and alert settings as the server keeps them.
 */
public class ModifyUserRequestBody {
    /** Only a remote URL; a local picture is uploaded afterwards. */
    public String avatarUrl;
    public String country;
    public boolean safeRegionOpen;
    public List<String> safeWifiList;
    public boolean silenceTimeOpen;
    public int silenceTimeStart;
    public int silenceTimeEnd;
    public boolean phoneAlertSilent;
    public boolean phoneAlertSound;
    public boolean phoneAlertVibration;
    public boolean smartAlert;

    public static ModifyUserRequestBody createModifyUserRequestBody(User user) {
        ModifyUserRequestBody body = new ModifyUserRequestBody();
        // While the avatar still waits for upload, avatarUrl is left null, so a local picture's
        // address is never sent.
        body.avatarUrl = user.needUploadAvatar() ? null : user.avatarUrl;
        body.country = user.country;
        body.safeRegionOpen = user.safeRegionOpen;
        // The body holds the user's own list rather than a copy, so changes made to it before the
        // request is written show up in the sent body.
        body.safeWifiList = user.safeWifiList;
        body.silenceTimeOpen = user.silenceTimeOpen;
        body.silenceTimeStart = user.silenceTimeStart;
        body.silenceTimeEnd = user.silenceTimeEnd;
        body.phoneAlertSilent = user.phoneAlertSilent;
        body.phoneAlertSound = user.phoneAlertSound;
        body.phoneAlertVibration = user.phoneAlertVibration;
        body.smartAlert = user.smartAlert;
        return body;
    }
}
