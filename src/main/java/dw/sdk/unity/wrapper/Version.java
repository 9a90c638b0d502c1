/*
 * Emits a single debug log entry with this package's SDK_NAME, SDK_VERSION and GCID.
 */
package dw.sdk.unity.wrapper;

import android.util.Log;

/**
 * @Description sdk 版本信息
 */
public final class Version {

    public static void print(){
        // Errors of any kind are discarded, so print cannot throw.
        try {
            // BUILD_TYPE, DEBUG and BUILD_TIME are not included; the line comes to 93 characters.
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
