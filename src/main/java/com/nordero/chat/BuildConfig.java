package com.nordero.chat;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.nordero.chat";
  public static final String BUILD_TYPE = "alpha";
  public static final String FLAVOR = "live";
  public static final int VERSION_CODE = 1010500;
  public static final String VERSION_NAME = "1.5.0.1fd6efe28d2c";
  public static final String CHECK_MOBI_API_KEY = "YOUR_CHECK_MOBI_API_KEY";
  public static final String SINCH_API_KEY = "YOUR_SINCH_API_KEY";
  public static final String URL_HOST = "https://apis.service.example";
  public static final String URL_HOST_SECURED = "https://api2.service.example";
  public static final String URL_HOST_USER_INFO = "http://api2.service.example";
  public static final String URL_LOG = "http://log.service.example/logs/app-live";
  public static final String URL_SHARE = "http://share.example";
}
