package com.dg.android.soda;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.dg.android.soda";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "0.14.2 beta";
  public static final int VERSION_CODE = 187;
}
