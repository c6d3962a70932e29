package com.calnemex;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.calnemex";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 1;
  public static final String VERSION_NAME = "1.0";
  // Fields from the variant
  public static final String GOOGLE_PLACES_KEY = "YOUR_GOOGLE_PLACES_KEY";
  public static final boolean DJI_SUPPORT = true;
  public static final boolean LOG = false;
}
