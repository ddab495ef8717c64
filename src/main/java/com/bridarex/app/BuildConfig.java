package com.bridarex.app;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.bridarex.app";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "prod";
  public static final int VERSION_CODE = 26;
  public static final String VERSION_NAME = "1.0.24";
  public static final boolean BRIDAREX_DESIGN_PREVIEW = false;
  public static final boolean BRIDAREX_GOOGLE_PRODUCTION_BILLING = false;
  public static final String BRIDAREX_URL_SCHEME = "bridarex";
}
