package com.vellelia.yeslibrary.baidutts;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "com.vellelia.yeslibrary.baidutts";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 202006010;
  public static final String VERSION_NAME = "2.2.9";
  @Deprecated
  public static final String APPLICATION_ID = "com.vellelia.yeslibrary.baidutts";
}
