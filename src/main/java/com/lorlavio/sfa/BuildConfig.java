package com.lorlavio.sfa;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.lorlavio.sfa.pgmServices";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "pgmServices";
  public static final int VERSION_CODE = 2738;
  public static final String VERSION_NAME = "1.28.7";
}
