/*
 * Logs the privacy package's BuildConfig name, version and GCID as one debug line tagged
 * "sdk-log-version".
 */
package kg.sdk.privacy;

import android.util.Log;

/**
 * @Description sdk 版本信息
 */
public final class Version {

    public static void print() {
        // Any Throwable is swallowed, so print never throws.
        try {
            // FLAVOR, BUILD_TYPE and BUILD_TIME are left out; the message is 95 characters.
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
