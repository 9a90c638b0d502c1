package com.obterex.popupuniversal;

/**
 * 主要用于内部config配置
 * 勿动！！！
 * 勿动！！！
 */
public final class BuildConfig {
  public static final boolean DEBUG                   = false;
  public static final String  LIBRARY_PACKAGE_NAME    = "com.obterex.popupuniversal";
  public static final String  BUILD_TYPE              = "release";
  public static final String  BUILD_TIME              = "2022.10.12-19:33:22";
  public static final String SDK_VERSION = "1.0.5";
}
