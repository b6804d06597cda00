package com.solmetro.salesforce1;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final String APPLICATION_ID = "com.solmetro.salesforce1";
  public static final String BUILD_TYPE = "releaseUnsigned";
  public static final boolean DEBUG = false;
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 1012;
  public static final String VERSION_NAME = "1.8.0";
}
