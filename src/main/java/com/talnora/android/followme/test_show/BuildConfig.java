package com.talnora.android.followme.test_show;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.talnora.android.followme.americorps";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 10360;
  public static final String VERSION_NAME = "10.3.6.0";
}
