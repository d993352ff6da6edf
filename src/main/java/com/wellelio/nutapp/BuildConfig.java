package com.wellelio.nutapp;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.wellelio.reeder.reemark";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "reemarkGoogle";
  public static final int VERSION_CODE = 20240709;
  public static final String VERSION_NAME = "3.14.10";
}
