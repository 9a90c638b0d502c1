/*
 * Logs one debug line with this package's BuildConfig name, version and GCID under tag
 * "sdk-log-version".
 */
package kg.sdk.market.ad_union.base;

import android.util.Log;

/**
 * @Description sdk 版本信息
 */
public final class Version {

    public static void print() {
        // Any Throwable is caught and ignored, so callers never see a failure.
        try {
            // The output, 93 characters here, fits the 128 capacity.
            Log.d("sdk-log-version",
                    new StringBuilder(128)
                            .append("module: ").append(BuildConfig.SDK_NAME).append("; ")
                            .append("sdkVersion: ").append(BuildConfig.SDK_VERSION).append("; ")
                            .append("gcid: ").append(BuildConfig.GCID)
                            .toString()
            );
        } catch (Throwable _ignore) {
        }
    }

}
