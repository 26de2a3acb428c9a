package com.dormetix.doodlejump;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.ixmedex.doodlejumpdc";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "googleHigh";
  public static final String FLAVOR_platform = "google";
  public static final String FLAVOR_assets = "high";
  public static final int VERSION_CODE = 1700002;
  public static final String VERSION_NAME = "1.7.2";
}
