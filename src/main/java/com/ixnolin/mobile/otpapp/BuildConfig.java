package com.ixnolin.mobile.otpapp;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.ixnolin.mobile.otpapp.postbank";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "postbank";
  public static final int VERSION_CODE = 3020101;
  public static final String VERSION_NAME = "3.2.1";
}
