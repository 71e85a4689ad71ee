package com.baidu.speech.common;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String LIBRARY_PACKAGE_NAME = "com.baidu.speech.common";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "openplatform";
    public static final int VERSION_CODE = 1;
    public static final String VERSION_NAME = "4.8.3.289";
    public static final String VERSION_ANALY = "1.6.1";
    public static final String VERSION_NAME_QA = "4.8.3.289_6";
}
