/*
 * Logs account tracking events, each tagged with the trace id from the latest createTraceId. Each
 * helper builds a JSON argument object with JsonUtil and hands it to event, which adds trace_id
 * and writes it to the log. The trace id is static and shared by all callers, and it is null
 * before the first createTraceId.
 */
package com.obterex.sdk.account.eagle;

import com.lorlabex.tools.JsonUtil;
import com.lorlabex.tools.KGLog;
import com.obterex.sdk.account.ObterexAccountType;

import org.json.JSONObject;

import java.util.UUID;

/**
 * Account tracking: each event carries the current trace id and its arguments, and is written to
 * the log.
 */
public final class AccountEagle {

    private static final String LOG_TAG = "sdk-log-AccountEagle";
    /**
     * Replaced on each createTraceId, so all events logged between two calls share one id.
     */
    private static String traceId;

    public static void createTraceId() {
        traceId = UUID.randomUUID().toString();
    }

    public static void loginStart(String action, String channel) {
        event("login_start", JsonUtil.put(JsonUtil.put(null, "action", action), "channel", channel));
    }

    public static void bind(String channel) {
        event("bind", JsonUtil.put(null, "channel", channel));
    }

    public static void unbind(String channel) {
        event("unbind", JsonUtil.put(null, "channel", channel));
    }

    public static void logout() {
        event("logout", new JSONObject());
    }

    public static void checkToken(boolean hasToken) {
        event("check_token", JsonUtil.put(null, "has_token", hasToken));
    }

    /**
     * Builds the info object that socialAuth completes: channel is null for a null type, and
     * has_token records only whether a token exists, never the token itself.
     */
    public static JSONObject authInfo(ObterexAccountType type, String userId, String token) {
        JSONObject info = JsonUtil.put(null, "channel", type == null ? null : type.getSocialPlatform());
        JsonUtil.put(info, "user_id", userId);
        return JsonUtil.put(info, "has_token", token != null);
    }

    /**
     * Adds success, code and msg to the given authInfo and logs the result as a social_auth event.
     */
    public static void socialAuth(JSONObject authInfo, boolean success, int code, String msg) {
        JsonUtil.put(authInfo, "success", success);
        JsonUtil.put(authInfo, "code", code);
        event("social_auth", JsonUtil.put(authInfo, "msg", msg));
    }

    private static void event(String name, JSONObject params) {
        JsonUtil.put(params, "trace_id", traceId);
        KGLog.i(LOG_TAG, "[AccountEagle] ", name, ": ", params);
    }
}
