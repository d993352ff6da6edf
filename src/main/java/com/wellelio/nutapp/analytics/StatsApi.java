/*
 * The contract that each analytics back end implements: set-up in two steps, events with optional
 * parameters, a duration or a value, and page begin and end. It also gives every back end helpers
 * that turn a parameter map into a Bundle, read a server response's return code and format the
 * current hour.
 */
package com.wellelio.nutapp.analytics;

import android.content.Context;
import android.os.Bundle;

import org.json.JSONObject;

import java.util.Calendar;
import java.util.Locale;
import java.util.Map;

/**
 * An analytics back end.
 */
public abstract class StatsApi {
    public abstract void preInitStats(Context ctx);

    public abstract void initStats(Context ctx);

    public abstract void logEvent(String eventId);

    public abstract void logEvent(String eventId, Map<String, String> map);

    public abstract void logEvent(String eventId, Map<String, String> map, long timeStart, long timeEnd);

    public abstract void logEvent(String eventId, Map<String, String> map, int value);

    public abstract void logPageBegin(String pageName);

    public abstract void logPageEnd(String pageName);

    /**
     * Null for a null map.
     */
    protected Bundle getBundleFromMap(Map<String, String> map) {
        if (map == null) {
            return null;
        }
        Bundle bundle = new Bundle();
        for (Map.Entry<String, String> entry : map.entrySet()) {
            // Every value is stored as a string under its own key.
            bundle.putString(entry.getKey(), entry.getValue());
        }
        return bundle;
    }

    /**
     * The server's return code ("ret") of a response, -1 when there is none.
     */
    public int getResponseRet(String response) {
        try {
            // A null or non-JSON response makes the JSONObject constructor throw, and the catch
            // below returns -1; a missing "ret" key also gives -1.
            return new JSONObject(response).optInt("ret", -1);
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * The hour of day now, two digits ("08").
     */
    public String getCurrentHour() {
        // Uses the 24-hour clock in the default time zone; Locale.US keeps the digits ASCII, so
        // 20:15 gives "20".
        return String.format(Locale.US, "%02d", Calendar.getInstance().get(Calendar.HOUR_OF_DAY));
    }
}
