package com.dorrerix.mobile;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.dorrerix.mobile";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 2;
  public static final String VERSION_NAME = "1.0.1";
  // Field from default config.
  public static final String DEFAULT_SERVER_URL = "https://app-server.example";
}
