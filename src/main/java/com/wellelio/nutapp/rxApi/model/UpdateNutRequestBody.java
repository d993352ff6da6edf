/*
 * Builds the body that NutApi.bindNut sends for a tag bind or update, copying from a Nut the
 * fields the server keeps.
 */
package com.wellelio.nutapp.rxApi.model;

import com.wellelio.nutapp.db.entity.Nut;
import com.wellelio.nutapp.db.entity.NutConfig;
import com.wellelio.nutapp.db.entity.PositionRecord;

import java.util.Arrays;
import java.util.Collections;

/**
 * What the server keeps of a nut, under the nut's own JSON names.
 */
public class UpdateNutRequestBody {
    public String bleDeviceId;
    public String name;
    public int productId;
    public String category;
    public String uuid;
    public String tagId;
    /** Only a remote URL; a local picture is uploaded afterwards. */
    public String picUrl;
    public long createTime;
    public String strStatus;
    public String hardware;
    public String firmware;
    public long devicePwMsb;
    public long devicePwLsb;
    public int findPhone;
    public PositionRecord positionRecord;
    /** The tag's alert period, when one is set. */
    public NutConfig config;

    public UpdateNutRequestBody(Nut nut) {
        bleDeviceId = nut.bleDeviceId;
        name = nut.name;
        productId = nut.productId;
        category = nut.category;
        uuid = nut.uuid;
        tagId = nut.tagId;
        // A picture still waiting for upload is sent as null, so only a remote picUrl reaches the
        // server.
        picUrl = nut.needUploadAvatar() ? null : nut.picUrl;
        createTime = nut.createTime;
        strStatus = nut.strStatus;
        hardware = nut.hardware;
        firmware = nut.firmware;
        devicePwMsb = nut.devicePwMsb;
        devicePwLsb = nut.devicePwLsb;
        findPhone = nut.findPhone;
        // An empty PositionRecord is used when the nut has none, so positionRecord is never null
        // in the body.
        positionRecord = nut.positionRecord != null ? nut.positionRecord : new PositionRecord();
        // config stays null unless the nut's alert period is valid. When it is, config holds a
        // one-element list with the pair [deviceAlertPeriodStart, deviceAlertPeriodEnd]; for
        // example, start 8 and end 20 give [[8, 20]].
        if (nut.isValidDeviceAlertPeriod()) {
            config = new NutConfig();
            config.deviceAlertPeriod = Collections.singletonList(
                    Arrays.asList(nut.deviceAlertPeriodStart, nut.deviceAlertPeriodEnd));
        }
    }
}
