package com.wellelio.nutapp.util;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class FormatUtils {
    /**
     * One text per day in the phone's time zone, e.g. "2024-05-31"; used as a per-day key.
     */
    public static final DateFormat sDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
}
