package kg.sdk.obterex_account.role.res;

public final class BuildConfig {
    /**
     * sdk 的包名
     */
    public static final String LIBRARY_PACKAGE_NAME = "kg.sdk.obterex_account.role.res";
    /**
     * sdk 名称
     */
    public static final String SDK_NAME = "obterex-account-role-res";
    /**
     * sdk 版本
     */
    public static final String SDK_VERSION = "26.7.2";
    /**
     * GCID
     */
    public static final String GCID = "ca87cb6f6e6876ae8ba9b77843809aaed1ddbfe8";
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
    public static final String BUILD_TIME = "2026.07.23-11.01.24";
}
