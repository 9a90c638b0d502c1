/*
 * A single shared instance writes two kinds of events as warnings under one log tag. Monitoring
 * entries pair a method with extra text, and SDK log entries pair a level with a message.
 */
package com.obterex.sdk.bi;

import com.lorlabex.tools.KGLog;

/**
 * The SDK's monitoring events, written to the log.
 */
public final class ObterexBi {

    private static final String LOG_TAG = "sdk-log-ObterexBi";
    private static final ObterexBi INSTANCE = new ObterexBi();

    /**
     * Has one level so far; its name prints as is, for example "level: error".
     */
    public enum SDKLogLevel {
        error
    }

    public static ObterexBi getInstance() {
        return INSTANCE;
    }

    public void traceMonitoringLog(String method, String extra) {
        KGLog.w(LOG_TAG, "[monitoring] method: " + method + ", extra: " + extra);
    }

    public void traceSDKLogEvent(SDKLogLevel level, String message) {
        KGLog.w(LOG_TAG, "[sdk_log] level: " + level + ", message: " + message);
    }
}
