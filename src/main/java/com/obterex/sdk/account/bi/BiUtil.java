package com.obterex.sdk.account.bi;

import com.lorlabex.tools.KGLog;

/**
 * LorlaBex role events (bind and switch), written to the log; result 1 is success, 0 failure.
 */
public final class BiUtil {

    private static final String LOG_TAG = "sdk-log-BiUtil";

    public static void biBindRole(String snsId, int result, String error) {
        KGLog.i(LOG_TAG, "[bind_role] sns_id: ", snsId, ", result: ", result, ", error: ", error);
    }

    public static void biSwitchRole(String snsId, int result, String error) {
        KGLog.i(LOG_TAG, "[switch_role] sns_id: ", snsId, ", result: ", result, ", error: ", error);
    }
}
