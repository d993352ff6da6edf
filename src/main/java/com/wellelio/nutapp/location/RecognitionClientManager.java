package com.wellelio.nutapp.location;

import android.content.Context;

import com.wellelio.nutapp.location.recognition.RecognitionClientApi;

/**
 * Gives the activity-recognition client of this build; the caller initialises it.
 */
public class RecognitionClientManager {

    /**
     * @return the factory's client; null in a build without a recognition back end
     */
    public static RecognitionClientApi createClient(Context context) {
        return RecognitionClientFactory.getRecognitionClient();
    }
}
