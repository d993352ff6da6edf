package com.wellelio.nutapp;

import com.google.gson.Gson;

import timber.log.Timber;

/**
 * JSON to and from the app's models.
 */
public class GsonHelper {
    private static final Gson GSON = new Gson();

    public static Gson getInstance() {
        return GSON;
    }

    /**
     * Null when the text is empty or not of that shape.
     */
    public static <T> T getClassFromJsonString(String json, Class<T> clazz) {
        try {
            return GSON.fromJson(json, clazz);
        } catch (Exception e) {
            Timber.w(e, "parse %s", clazz.getSimpleName());
            return null;
        }
    }
}
