package com.milavia.sdk.base;

/**
 * 主要用于内部config配置
 * 勿动！！！
 * 勿动！！！
 */
public final class BuildConfig {
  public static final boolean DEBUG                   = false;
  public static final String  LIBRARY_PACKAGE_NAME    = "com.milavia.sdk.base";
  public static final String  BUILD_TYPE              = "release";
  public static final String  BUILD_TIME              = "2022.08.11-13:56:31";
  public static final String SDK_VERSION = "1.4.4-release";
}
