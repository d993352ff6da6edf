package com.wellelio.nutapp.location.geofence;

import java.util.List;

public interface AddOnCompleteListener {
    /**
     * @param errorCode 0 when the geofences were added
     */
    void onCompleted(List<String> geofenceIdList, int errorCode);
}
