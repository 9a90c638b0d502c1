package com.lorlabex.tools;

import android.util.Log;

import java.text.MessageFormat;

/**
 * The SDK's log: each message part is appended in order, for example i(tag, "a: ", 1) logs "a: 1".
 */
public final class KGLog {

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    /**
     * Formats with {@link MessageFormat}: "{0}" takes the first argument.
     */
    public static void d_F(String tag, String pattern, Object... args) {
        Log.d(tag, MessageFormat.format(pattern, args));
    }

    public static void i(String tag, Object... msgs) {
        StringBuilder builder = new StringBuilder();
        for (Object msg : msgs) {
            builder.append(msg);
        }
        Log.i(tag, builder.toString());
    }

    public static void w(String tag, String msg) {
        Log.w(tag, msg);
    }

    public static void w(String tag, String msg, Throwable tr) {
        Log.w(tag, msg, tr);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }
}
