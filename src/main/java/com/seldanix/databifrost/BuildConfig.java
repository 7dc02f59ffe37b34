package com.seldanix.databifrost;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.seldanix.databifrost";
  public static final String BUILD_TYPE = "release";
  public static final String CHANNEL = "vivo";
  public static final int VERSION_CODE = 1760255609;
  public static final String VERSION_NAME = "1.3.1";
}
