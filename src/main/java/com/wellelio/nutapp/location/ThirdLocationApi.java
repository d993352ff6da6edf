/*
 * Holds the context, callback and accuracy priority for a third-party location request.
 * setPriority returns the instance so it can be chained after construction. Requesting only
 * records the start time, and stopping does nothing.
 */
package com.wellelio.nutapp.location;

import android.content.Context;

import com.wellelio.nutapp.util.CalendarUtils;

/**
 * 第三方服务进行定位API.
 */
public class ThirdLocationApi {

    private Context mContext;
    private DeviceLocationCallback mDeviceLocationCallback;
    private long requestLocationBeginTime;
    //定位精度，默认高精度
    private int mPriorityAccuracy = 100;

    public ThirdLocationApi(Context ctx, DeviceLocationCallback callback) {
        mContext = ctx;
        mDeviceLocationCallback = callback;
    }

    public ThirdLocationApi setPriority(int priorityAccuracy) {
        mPriorityAccuracy = priorityAccuracy;
        return this;
    }

    //请求第三方定位
    public void requestThirdLocation() {
        // Only stamps the start time in milliseconds; no location request is made and the callback
        // is never called here.
        requestLocationBeginTime = CalendarUtils.getTimestampInMillis();
    }

    //停止第三方定位
    public void stopThirdLocation() {

    }
}
