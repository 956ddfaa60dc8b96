package com.ixnerel.wear;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "nl.seldabex.app";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "1.2";
  public static final int VERSION_CODE = 2;
}
