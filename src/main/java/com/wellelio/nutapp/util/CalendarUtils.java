package com.wellelio.nutapp.util;

import java.util.TimeZone;

public class CalendarUtils {
    /**
     * Now, in seconds.
     */
    public static long getTimestamp() {
        return System.currentTimeMillis() / 1000;
    }

    /**
     * Now, in milliseconds.
     */
    public static long getTimestampInMillis() {
        return System.currentTimeMillis();
    }

    /**
     * A server UTC timestamp shifted by this phone's zone offset; seconds or milliseconds as given.
     */
    public static long utcTimestampToLocal(long utcTimestamp) {
        boolean millis = utcTimestamp > 100000000000L;
        long utcMillis = millis ? utcTimestamp : utcTimestamp * 1000;
        long local = utcMillis + TimeZone.getDefault().getOffset(utcMillis);
        return millis ? local : local / 1000;
    }
}
