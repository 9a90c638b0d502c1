package com.lorlabex.tools;

import android.os.Handler;
import android.os.Looper;

public final class ThreadUtil {

    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    /**
     * Always posts to the main looper, so the runnable runs after the caller returns.
     */
    public static void runOnUI(Runnable runnable) {
        MAIN.post(runnable);
    }
}
