package dw.sdk.account;

public final class BuildConfig {
    /**
     * sdk 的包名
     */
    public static final String LIBRARY_PACKAGE_NAME = "dw.sdk.account";
    /**
     * sdk 名称
     */
    public static final String SDK_NAME = "sdk-account";
    /**
     * sdk 版本
     */
    public static final String SDK_VERSION = "24.11.2";
    /**
     * GCID
     */
    public static final String GCID = "2b49d4d85d8cab453cb00db6668780f01f679c66";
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
    public static final String BUILD_TIME = "2024.12.03-12.45.29";
}
