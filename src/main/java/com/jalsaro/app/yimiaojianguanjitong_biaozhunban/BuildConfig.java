package com.jalsaro.app.yimiaojianguanjitong_biaozhunban;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.jalsaro.app.yimiaojianguanjitong_biaozhunban";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 157;
  public static final String VERSION_NAME = "v1.1.57";
}
