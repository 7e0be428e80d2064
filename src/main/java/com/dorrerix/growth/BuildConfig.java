package com.dorrerix.growth;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.dorrerix.growth";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 1;
  public static final String VERSION_NAME = "1.0";
  public static final String API_BASE_URL = "https://203.0.113.24:5004";
  public static final boolean IS_DEBUG = false;
}
