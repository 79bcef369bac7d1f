package com.zensatia.ads.mediation.adapter;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "com.zensatia.ads.mediation.adapter";
  @Deprecated
  public static final String APPLICATION_ID = "com.zensatia.ads.mediation.adapter";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 33;
  public static final String VERSION_NAME = "1.0.31";
}
