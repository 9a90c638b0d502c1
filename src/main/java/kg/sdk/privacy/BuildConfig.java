package kg.sdk.privacy;

public final class BuildConfig {
    /**
     * sdk 的包名
     */
    public static final String LIBRARY_PACKAGE_NAME = "kg.sdk.privacy";
    /**
     * sdk 名称
     */
    public static final String SDK_NAME = "sdk-privacy-policy";
    /**
     * sdk 版本
     */
    public static final String SDK_VERSION = "24.13.2";
    /**
     * GCID
     */
    public static final String GCID = "e91f571f8d1210833a078b1424bdec350948a563";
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
    public static final String BUILD_TIME = "2024.11.13-15.16.23";
    /**
     * 对应的渠道包
     */
    public static final String FLAVOR = "st";
}
