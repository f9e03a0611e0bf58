package com.alterex.sailinfo;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "com.alterex.sailinfo";
  public static final String BUILD_TYPE = "debug";
  public static final String BUILD_DATE = "05/05/2026";
  public static final String VERSION_NAME = "1.1.0.0365";
  public static final int VERSION_CODE = 365;
}
