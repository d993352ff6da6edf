/*
 * Takes a Context in initApi and reports the result of creating or removing recognition to an
 * OnResultListener.
 */
package com.wellelio.nutapp.location.recognition;

import android.content.Context;

/**
 * An activity-recognition back end.
 */
public interface RecognitionClientApi {
    void initApi(Context context);

    void createRecognition(OnResultListener listener);

    void removeRecognition(OnResultListener listener);
}
