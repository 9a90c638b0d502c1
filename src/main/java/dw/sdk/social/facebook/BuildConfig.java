package dw.sdk.social.facebook;

public final class BuildConfig {
    /**
     * sdk 的包名
     */
    public static final String LIBRARY_PACKAGE_NAME = "dw.sdk.social.facebook";
    /**
     * sdk 名称
     */
    public static final String SDK_NAME = "sdk-social-facebook";
    /**
     * sdk 版本
     */
    public static final String SDK_VERSION = "24.11.0";
    /**
     * GCID
     */
    public static final String GCID = "a73d3bc0b99ae893ce79418a9a9db3f66db1ea5f";
    /**
     * 构建类型，debug / release
     */
    public static final String BUILD_TYPE = "release";
    /**
     * 是否为 debug 包
     */
    public static final boolean DEBUG = false;
    /**
     * 构建时间
     */
    public static final String BUILD_TIME = "2024.12.02-20.05.12";
}
