/*
 * Supplies no motion-recognition client in this build: getRecognitionClient always returns null,
 * so callers must handle its absence.
 */
package com.wellelio.nutapp.location;

import com.wellelio.nutapp.location.recognition.RecognitionClientApi;
import com.wellelio.nutapp.util.GeneralUtil;

/**
 * 运动识别Factory.
 */
public class RecognitionClientFactory {
    //是否华为手机
    private static boolean isHuawei() {
        return GeneralUtil.isPhoneBrand("HUAWEI");
    }

    public static RecognitionClientApi getRecognitionClient() {
        return null;
    }
}
