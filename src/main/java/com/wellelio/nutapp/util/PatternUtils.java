/*
 * Checks phone-number text against two patterns. Null or empty text never matches, and both
 * patterns require the whole string to be digits.
 */
package com.wellelio.nutapp.util;

import android.text.TextUtils;

import java.util.regex.Pattern;

public class PatternUtils {
    // Chinese mobile numbers: 11 digits starting 13-19.
    private static final Pattern MOBILE = Pattern.compile("^1[3-9]\\d{9}$");
    // National numbers of other countries: 4 to 14 digits.
    private static final Pattern FOREIGN_PHONE = Pattern.compile("^\\d{4,14}$");

    /**
     * For example, 13812345678 passes, while 12812345678 fails on its second digit.
     */
    public static boolean isMobileNumber(String number) {
        return !TextUtils.isEmpty(number) && MOBILE.matcher(number).matches();
    }

    public static boolean isForeignPhone(String number) {
        return !TextUtils.isEmpty(number) && FOREIGN_PHONE.matcher(number).matches();
    }
}
