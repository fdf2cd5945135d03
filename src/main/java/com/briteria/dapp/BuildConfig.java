package com.briteria.dapp;

public final class BuildConfig {
  public static final java.lang.String APPLICATION_ID = "com.briteria.dapp";
  public static final java.lang.String BUILD_TYPE = "release";
  public static final boolean DEBUG = false;
  public static final int VERSION_CODE = 4;
  public static final java.lang.String VERSION_NAME = "1.3.0";
  public static final java.lang.String API_BASE_URL = "https://api.example";
  public static final java.lang.String GOOGLE_WEB_CLIENT_ID = "YOUR_GOOGLE_WEB_CLIENT_ID.apps.googleusercontent.com";
}
