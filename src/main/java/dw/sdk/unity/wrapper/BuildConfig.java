package dw.sdk.unity.wrapper;

public final class BuildConfig {

    /**
     * sdk 的包名
     */
    public static final String LIBRARY_PACKAGE_NAME = "dw.sdk.unity.wrapper";
    /**
     * sdk 名称
     */
    public static final String SDK_NAME = "sdk-unity-wrapper";
    /**
     * sdk 版本
     */
    public static final String SDK_VERSION = "24.8.0";

    /**
     * GCID
     */
    public static final String GCID = "cc8068879f2d56a39c040e66263e1f506c27216c";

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
    public static final String BUILD_TIME = "2024.09.04-14.53.31";

}
