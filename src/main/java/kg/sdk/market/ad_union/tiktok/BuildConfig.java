package kg.sdk.market.ad_union.tiktok;

public final class BuildConfig {
    /**
     * sdk 的包名
     */
    public static final String LIBRARY_PACKAGE_NAME = "kg.sdk.market.ad_union.tiktok";
    /**
     * sdk 名称
     */
    public static final String SDK_NAME = "market-union-tiktok";
    /**
     * sdk 版本
     */
    public static final String SDK_VERSION = "24.16.1";
    /**
     * GCID
     */
    public static final String GCID = "753a08139674303a896bbb8420ca1b8a70795011";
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
    public static final String BUILD_TIME = "2024.12.10-20.59.17";
}
