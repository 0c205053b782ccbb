package com.ixnenor.fabletown;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.ixnenor.fabletown";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 30539;
  public static final String VERSION_NAME = "1.23.0";
}
