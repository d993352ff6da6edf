package com.wellelio.nutapp;

/**
 * App-wide constants: web pages and the alert ringtones.
 */
public class Config {
    public static final String URL_INTRODUCTION = "https://docs.example/app-client/tag/news/info/26";
    public static final String URL_PRIVACY_AGREEMENT = "https://docs.example/app-client/tag/news/info/1";
    public static final String URL_USE_CLAUSE = "https://docs.example/app-client/tag/news/info/2";

    /**
     * Disconnect ringtones by Nut.disconnectRingtone: 0 is the default 1-s clip, the others 5-s clips.
     */
    public static final int[] SOUND = {
            R.raw.alert_defualt_1s, R.raw.alert1_5s, R.raw.alert2_5s, R.raw.alert3_5s, R.raw.alert4_5s,
            R.raw.alert5_5s, R.raw.alert6_5s, R.raw.alert7_5s, R.raw.alert8_5s, R.raw.alert9_5s
    };
}
