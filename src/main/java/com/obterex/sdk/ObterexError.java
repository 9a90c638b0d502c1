/*
 * Maps each SDK and passport server error to a code from 1000 to 1027 and an English message.
 * fromCode turns a received code back into a constant, and toJsonString renders code, message and
 * any extra as JSON. Each constant is a single shared instance, so an extra set on it is seen by
 * every later user of that constant until set again.
 */
package com.obterex.sdk;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Errors of the SDK and of the passport server. The int value is the code that the server sends in
 * "error"; fromCode maps a code back, and an unknown code gives ErrorUnspecific.
 */
public enum ObterexError {
    /**
     * The fallback fromCode returns for any code no constant holds.
     */
    ErrorUnspecific(1000, "Unspecified error"),
    FailedToConnectToAccountServer(1001, "Failed to connect to the account server"),
    FailedToParseAccountResponse(1002, "Failed to parse the account server response"),
    UserNotLoggedIn(1003, "User is not logged in"),
    InvalidAuthToken(1004, "Invalid auth token"),
    SessionExpired(1005, "Session expired"),
    AccountCanceled(1006, "Account canceled"),
    CreateNewAccountError(1007, "Failed to create a new account"),
    RepeatBind(1008, "The account is already bound to another fpid"),
    ERROR_MULTI_FPID_FOUND(1009, "More than one fpid found"),
    AccountBoundToOther(1010, "Account bound to another fpid"),
    FacebookAccountBoundToOther(1011, "Facebook account bound to another fpid"),
    GooglePlusAccountBoundToOther(1012, "Google account bound to another fpid"),
    VkAccountBoundToOther(1013, "VK account bound to another fpid"),
    WechatAccountBoundToOther(1014, "WeChat account bound to another fpid"),
    TwitterAccountBoundToOther(1015, "Twitter account bound to another fpid"),
    HuaweiAccountBoundToOther(1016, "Huawei account bound to another fpid"),
    GooglePlusConnectionFailed(1017, "Google sign-in failed"),
    GooglePlusCurrentPersonIsNull(1018, "No Google user signed in"),
    TwitterUserCanceledAction(1019, "Twitter sign-in canceled"),
    TwitterGetUserDataFailed(1020, "Failed to get Twitter user data"),
    InvalidEmailOrPassword(1021, "Invalid email or password"),
    EmailAlreadyRegistered(1022, "Email already registered"),
    InvalidParameters(1023, "Missing or invalid parameters"),
    InvalidSignature(1024, "Invalid request signature"),
    AccountNotBound(1025, "No such account is bound"),
    UnsupportedAccountType(1026, "Account type not supported"),
    UserCanceledLogin(1027, "Login canceled by the user"),
    ;

    private final int intValue;
    private final String errorMsg;
    /**
     * Not final: setExtra changes the constant itself, for the whole JVM.
     */
    private String extra;

    ObterexError(int intValue, String errorMsg) {
        this.intValue = intValue;
        this.errorMsg = errorMsg;
    }

    /**
     * Linear search over values(); codes are unique, so fromCode(1004) gives InvalidAuthToken,
     * while fromCode(0) or fromCode(2000) gives ErrorUnspecific.
     */
    public static ObterexError fromCode(int code) {
        for (ObterexError error : values()) {
            if (error.intValue == code) {
                return error;
            }
        }
        return ErrorUnspecific;
    }

    public int getIntValue() {
        return intValue;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    /**
     * Returns the same English text as getErrorMsg.
     */
    public String getLocalizedErrorMsg() {
        return errorMsg;
    }

    public void setExtra(String extra) {
        this.extra = extra;
    }

    /**
     * For SessionExpired with no extra this gives {"code":1005,"msg":"Session expired"}; putOpt
     * skips a null extra.
     */
    public String toJsonString() {
        JSONObject json = new JSONObject();
        try {
            json.put("code", intValue);
            json.put("msg", errorMsg);
            json.putOpt("extra", extra);
        } catch (JSONException ignored) {
        }
        return json.toString();
    }
}
