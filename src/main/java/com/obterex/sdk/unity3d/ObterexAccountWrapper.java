/*
 * Bridges Unity game scripts to the account SDK on Android. Most public static methods are called
 * from the game, post their work to the UI thread, start a trace (and often a BI event) through
 * AccountEagle, and then call the ObterexAccount singleton. Results go back to Unity as
 * UnitySendMessage calls addressed to the game object stored by setGameObject. They arrive either
 * through the AccountDelegate, which in this class only the open*Session methods install, or
 * through callbacks passed with a single call. loginWithU8 does not go through ObterexAccount: it
 * builds, signs and queues its own Volley request using buildBaseParameters and makeSignatureV3.
 * Integer account types from Unity become ObterexAccountType values through a fixed string table.
 */
package com.obterex.sdk.unity3d;

import android.app.Activity;
import android.text.TextUtils;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.obterex.sdk.ObterexCallback;
import com.obterex.sdk.ObterexError;
import com.obterex.sdk.ObterexSdk;
import com.obterex.sdk.account.ObterexAccount;
import com.obterex.sdk.account.ObterexAccountType;
import com.obterex.sdk.account.ObterexSession;
import com.obterex.sdk.account.eagle.AccountEagle;
import com.obterex.sdk.account.utils.SdkTool;
import com.obterex.sdk.internal.ObterexJsonRequest;
import com.obterex.sdk.utils.ContextUtils;
import com.obterex.sdk.utils.DeviceUtils;
import com.obterex.sdk.utils.LocalStorageUtils;
import com.obterex.sdk.utils.NetworkUtils;
import com.obterex.sdk.utils.RuntimeConstantsUtils;
import com.lorlabex.tools.JsonUtil;
import com.lorlabex.tools.KGLog;
import com.lorlabex.tools.KGTools;
import com.lorlabex.tools.ThreadUtil;
import com.unity3d.player.UnityPlayer;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ObterexAccountWrapper {

    /**
     * Local storage key under which loginWithU8 saves a JSON object holding fpid and a numeric
     * created_ts, once per successful login that reports a non-zero creation time.
     */
    private static final String KEY_UID_CREATE_TS = "created_ts";
    private static final String KEY_IS_NEW_USER = "is_new";

    private static final String LOG_TAG = "sdk-log-AccountWrapper";

    /**
     * Written by setGameObject and loginWithU8. Only loginWithU8 posts work through this field;
     * the other methods take their activity from KGTools inside runOnUiThread.
     */
    private static Activity activity;
    /**
     * Name of the Unity GameObject that receives every message this class sends. It stays null
     * until setGameObject runs. Being static, it is shared by the delegate and by all per-call
     * callbacks.
     */
    private static String gameObject;

    /**
     * Turns each ObterexAccount delegate event into a UnitySendMessage to a fixed method name,
     * usually passing a JSON string. gameObject is read when the event fires, not when the
     * delegate is created, so a later setGameObject call redirects events that are still to come.
     */
    static class AccountDelegate implements ObterexAccount.Delegate {

        @Override
        public void onOpenSession(boolean isLoggedIn) {
            KGLog.i(LOG_TAG, "[ObterexAccountWrapper] onOpenSession: ", isLoggedIn);

            // A literal JSON string keeps this payload the same shape as the two-argument
            // overload, which adds error_msg next to is_logged_in.
            String isLoggedInMsg = isLoggedIn ? "{\"is_logged_in\":true}" : "{\"is_logged_in\":false}";

            UnityPlayer.UnitySendMessage(gameObject, "OnAccountOpenSession", isLoggedInMsg);
        }

        @Override
        public void onOpenSession(boolean isLoggedIn, ObterexError error) {
            // error is dereferenced here for logging, so this overload expects a non-null error.
            KGLog.i(LOG_TAG, "[ObterexAccountWrapper] onOpenSession: ", isLoggedIn, error.getIntValue());

            // The object returned by the first put is passed into the second, so is_logged_in and
            // error_msg reach Unity together in one OnAccountOpenSession payload.
            JSONObject jsonObject = JsonUtil.put(null, "is_logged_in", isLoggedIn);
            jsonObject = JsonUtil.put(jsonObject, "error_msg", error.toJsonString());

            UnityPlayer.UnitySendMessage(gameObject, "OnAccountOpenSession", jsonObject.toString());
        }

        @Override
        public void onLoginSuccess(ObterexSession session) {
            // Session, bind and unbind events all forward the session's own JSON unchanged, so
            // Unity parses the same shape for each of them.
            String sessionJson = session.toJsonString();

            KGLog.i(LOG_TAG, "[ObterexAccountWrapper] onLoginSuccess: ", sessionJson);

            UnityPlayer.UnitySendMessage(gameObject, "OnAccountLoginSuccess", sessionJson);
        }

        @Override
        public void onLoginError(ObterexError error) {
            String errorJson = error.toJsonString();

            KGLog.i(LOG_TAG, "[ObterexAccountWrapper] onLoginError: ", errorJson);

            UnityPlayer.UnitySendMessage(gameObject, "OnAccountLoginError", errorJson);
        }

        @Override
        public void onLogout() {
            KGLog.i(LOG_TAG, "[ObterexAccountWrapper] onLogout");

            UnityPlayer.UnitySendMessage(gameObject, "OnAccountLogout", "");
        }

        @Override
        public void onBindAccountSuccess(ObterexSession session) {
            String sessionJson = session.toJsonString();

            KGLog.i(LOG_TAG, "[ObterexAccountWrapper] onBindAccountSuccess: ", sessionJson);

            UnityPlayer.UnitySendMessage(gameObject, "OnAccountBindAccountSuccess", sessionJson);
        }

        @Override
        public void onBindAccountError(ObterexError error) {
            String errorJson = error.toJsonString();

            KGLog.i(LOG_TAG, "[ObterexAccountWrapper] onBindAccountError: ", errorJson);

            UnityPlayer.UnitySendMessage(gameObject, "OnAccountBindAccountError", errorJson);
        }

        @Override
        public void onUnbindAccountSuccess(ObterexSession session) {
            String sessionJson = session.toJsonString();

            KGLog.i(LOG_TAG, "[ObterexAccountWrapper] onUnbindAccountSuccess: ", sessionJson);

            UnityPlayer.UnitySendMessage(gameObject, "OnAccountUnbindAccountSuccess", sessionJson);
        }

        @Override
        public void onUnbindAccountError(ObterexError error) {
            String errorJson = error.toJsonString();

            KGLog.i(LOG_TAG, "[ObterexAccountWrapper] onUnbindAccountError: ", errorJson);

            UnityPlayer.UnitySendMessage(gameObject, "OnAccountUnbindAccountError", errorJson);
        }

        @Override
        public void onResetPasswordPending(String message) {
            KGLog.i(LOG_TAG, "[ObterexAccountWrapper] onResetPasswordPending: ", message);

            // A pending reset goes to Unity under the OnAccountResetPasswordSuccess name, and the
            // message is passed as a plain string rather than JSON.
            UnityPlayer.UnitySendMessage(gameObject, "OnAccountResetPasswordSuccess", message);
        }

        @Override
        public void onResetPasswordError(ObterexError error) {
            String errorJson = error.toJsonString();

            KGLog.i(LOG_TAG, "[ObterexAccountWrapper] onResetPasswordError: ", errorJson);

            UnityPlayer.UnitySendMessage(gameObject, "OnAccountResetPasswordError", errorJson);
        }

        @Override
        public void onCloseUserCenter() {
            // Unlike the other events, this one takes no session argument; it reads the
            // singleton's current session and assumes getSession returns one, because toJsonString
            // is called on it directly.
            ObterexAccount account = ObterexAccount.getInstance();
            ObterexSession session = account.getSession();
            String value = session.toJsonString();

            KGLog.i(LOG_TAG, "[ObterexAccountWrapper] onCloseUserCenter: ", value);

            UnityPlayer.UnitySendMessage(gameObject, "OnAccountCloseUserCenter", value);
        }

        @Override
        public void onSwitchAccountError(ObterexError error, ObterexSession session) {
            // Only the error JSON goes to Unity; the session argument is not included in the
            // message.
            String errorJson = error.toJsonString();

            KGLog.i(LOG_TAG, "[ObterexAccountWrapper] onSwitchAccountError: ", errorJson);

            UnityPlayer.UnitySendMessage(gameObject, "OnAccountSwitchAccountError", errorJson);
        }

        @Override
        public void onGetCurrentUserSocialInfo(String fpid, String social) {
            KGLog.i(LOG_TAG, "[ObterexAccountWrapper] onGetCurrentUserSocialInfo: ", social);

            // A null social value is sent as the literal string "error", so the Unity handler has
            // to tell that string apart from real social info. fpid is neither logged nor
            // forwarded.
            if (social == null) {
                UnityPlayer.UnitySendMessage(gameObject, "OnGetCurrentUserSocialInfo", "error");
            } else {
                UnityPlayer.UnitySendMessage(gameObject, "OnGetCurrentUserSocialInfo", social);
            }
        }


        @Override
        public void onAccountManagerCallback(JSONObject jsonObject) {
            // The JSON object is passed through untouched; this is the path by which
            // showAccountManagerView reports back.
            UnityPlayer.UnitySendMessage(gameObject, "OnAccountManagerCallback", jsonObject.toString());
        }
    }

    /**
     * Call this before any method whose result Unity waits for, because every callback addresses
     * gameObject. The current activity is captured at the same time.
     */
    public static void setGameObject(String gameObject) {
        KGLog.i(LOG_TAG, "[ObterexAccountWrapper] setGameObject: ", gameObject);
        ObterexAccountWrapper.activity = ContextUtils.getCurrentActivity();
        ObterexAccountWrapper.gameObject = gameObject;
    }

    /**
     * Steps run in this order on the UI thread: new trace id, a fresh AccountDelegate, then
     * openSession. Installing the delegate before opening is what lets the open result reach Unity
     * as OnAccountOpenSession.
     */
    public static void openSession() {
        KGLog.i(LOG_TAG, "[ObterexAccountWrapper] openSession");

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AccountEagle.createTraceId();
                ObterexAccount account = ObterexAccount.getInstance();
                account.setDelegate(new AccountDelegate());
                account.openSession();
            }
        });
    }

    /**
     * Same sequence as openSession (trace id, new delegate, then open), ending in the global
     * variant of the open call.
     */
    public static void openGlobalSession() {
        KGLog.i(LOG_TAG, "[ObterexAccountWrapper] openGlobalSession");

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AccountEagle.createTraceId();
                ObterexAccount account = ObterexAccount.getInstance();
                account.setDelegate(new AccountDelegate());
                account.openGlobalSession();
            }
        });

    }

    /**
     * Same sequence as openSession, ending in the CN variant of the open call.
     */
    public static void openCNSession() {
        KGLog.i(LOG_TAG, "[ObterexAccountWrapper] openCNSession");

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AccountEagle.createTraceId();
                ObterexAccount account = ObterexAccount.getInstance();
                account.setDelegate(new AccountDelegate());
                account.openCNSession();
            }
        });
    }

    /**
     * Neither starts a trace nor touches the delegate, so events keep going to whatever delegate
     * is already installed.
     */
    public static void cleanSession() {
        KGLog.i(LOG_TAG, "[ObterexAccountWrapper] cleanSession");

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ObterexAccount.getInstance().cleanSession();
            }
        });
    }

    /**
     * Runs right away on the caller's thread and returns its answer directly to Unity, not through
     * a message.
     */
    public static boolean isUserLoggedIn() {
        boolean isUserLoggedIn = ObterexAccount.getInstance().isUserLoggedIn();
        KGLog.i(LOG_TAG, "ObterexAccountWrapper|isUserLoggedIn: ", isUserLoggedIn);
        return isUserLoggedIn;
    }

    /**
     * Not posted to the UI thread and not logged. The answer comes back through the delegate's
     * onGetCurrentUserSocialInfo, which sends OnGetCurrentUserSocialInfo.
     */
    public static void getCurrentUserSocialInfo() {
        ObterexAccount.getInstance().getCurrentUserSocialInfo();
    }

    /**
     * Untyped login: the BI loginStart event gets an empty type name, because the account type is
     * left to ObterexAccount.
     */
    public static void login() {
        KGLog.i(LOG_TAG, "[ObterexAccountWrapper] login");

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AccountEagle.createTraceId();
                AccountEagle.loginStart("login", "");
                ObterexAccount.getInstance().login();
            }
        });

    }

    /**
     * type is an index into getAccountTypeFromInt, not a ObterexAccountType ordinal.
     */
    public static void login(final int type) {

        KGLog.i(LOG_TAG, "[ObterexAccountWrapper] login type: ", type);

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The index is mapped inside the posted Runnable, so an index outside 0..13 throws
                // on the UI thread rather than in the Unity call. Example: login(2) resolves
                // "facebook", passes it to fromString, and that type's BI name goes to loginStart.
                ObterexAccountType accountType = ObterexAccountType.fromString(getAccountTypeFromInt(type));
                AccountEagle.createTraceId();
                AccountEagle.loginStart("login", SdkTool.toBiName(accountType));
                ObterexAccount.getInstance().login(accountType);
            }
        });
    }

    public static void loginWithEmail(final String email, final String password) {
        // Only the email is logged; the password never reaches the log line.
        KGLog.i(LOG_TAG, "[ObterexAccountWrapper] loginWithEmail:  email=" + email);

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Credentials travel as a map with the keys email and password. Unlike the typed
                // login, no trace id or loginStart event is recorded here.
                Map<String, String> emailAndPassword = new HashMap<String, String>();
                emailAndPassword.put("email", email);
                emailAndPassword.put("password", password);
                ObterexAccount.getInstance().login(ObterexAccountType.Email, emailAndPassword);
            }
        });
    }

    public static void createNewExpressAccount() {
        KGLog.i(LOG_TAG, "[ObterexAccountWrapper] createNewExpressAccount");
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // All three createNewExpressAccount overloads record the same create_account start
                // with an empty type before calling the matching ObterexAccount overload.
                AccountEagle.createTraceId();
                AccountEagle.loginStart("create_account", "");
                ObterexAccount.getInstance().createNewExpressAccount();
            }
        });
    }

    public static void createNewExpressAccount(final String id, final String key) {
        KGLog.i(LOG_TAG, "[ObterexAccountWrapper|createNewExpressAccount] id: " + id);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AccountEagle.createTraceId();
                AccountEagle.loginStart("create_account", "");
                // id and key are forwarded unchanged; only id is logged, never key.
                ObterexAccount.getInstance().createNewExpressAccount(id, key);
            }
        });
    }

    public static void createNewExpressAccount(final String fpid, final String id,
                                               final String key, final String pkgChannel, final String appId) {
        // The log line covers every argument except key.
        KGLog.i(LOG_TAG, "[ObterexAccountWrapper|createNewExpressAccount] " +
                "passport:" + fpid + " id:" + id + " channel:" + pkgChannel + " appId:" + appId);

        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                AccountEagle.createTraceId();
                AccountEagle.loginStart("create_account", "");
                ObterexAccount.getInstance().createNewExpressAccount(
                        fpid, id, key, pkgChannel, appId
                );
            }

        });

    }

    public static void createNewAccountInFp() {
        KGLog.i(LOG_TAG, "[ObterexAccountWrapper] createNewAccountInFp");

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Both createNewAccountInFp overloads log a login start with the type name cn-fp
                // and then call createAccountInFP on the singleton.
                AccountEagle.createTraceId();
                AccountEagle.loginStart("login", "cn-fp");
                ObterexAccount.getInstance().createAccountInFP();
            }
        });
    }

    public static void createNewAccountInFp(final String fpid, final String id,
                                            final String key, final String pkgChannel, final String appId) {
        KGLog.i(LOG_TAG, "[ObterexAccountWrapper|createNewAccountInFp] " +
                "passport:" + fpid + " id:" + id + " channel:" + pkgChannel + " appId:" + appId);

        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                AccountEagle.createTraceId();
                AccountEagle.loginStart("login", "cn-fp");
                // The five arguments pass in the same order as the wrapper's parameters, and key
                // is again left out of the log.
                ObterexAccount.getInstance().createAccountInFP(
                        fpid, id, key, pkgChannel, appId
                );
            }

        });

    }

    public static void registerWithEmail(final String email, final String password) {
        KGLog.i(LOG_TAG, "ObterexAccountWrapper|registerWithEmail ");
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // No trace id or BI event is recorded for registration.
                ObterexAccount account = ObterexAccount.getInstance();
                account.register(email, password);
            }
        });
    }

    public static void resetPassword(final String email) {
        KGLog.i(LOG_TAG, "ObterexAccountWrapper|resetPassword ");
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Only the email is sent; no trace id or BI event is recorded.
                ObterexAccount account = ObterexAccount.getInstance();
                account.resetPassword(email);
            }
        });
    }

    public static void logout() {
        KGLog.i(LOG_TAG, "[ObterexAccountWrapper] logout");

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The trace id and BI logout event come before the SDK logout. The catch keeps any
                // Throwable from these three calls off the UI thread's stack, leaving only a
                // warning log.
                try {
                    AccountEagle.createTraceId();
                    AccountEagle.logout();
                    ObterexAccount.getInstance().logout();
                } catch (Throwable throwable) {
                    KGLog.w(LOG_TAG, "logout error" + throwable.getMessage());
                }
            }
        });
    }

    public static void bind() {
        KGLog.i(LOG_TAG, "[ObterexAccountWrapper] bind");

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Untyped bind: no trace id or BI event, and the account type is left to
                // ObterexAccount.
                ObterexAccount.getInstance().bind();
            }
        });
    }

    public static void bind(final int type) {
        // An empty paramJson makes the two-argument overload pass null params to
        // ObterexAccount.bind.
        bind(type, "");
    }

    public static void bind(final int type, final String paramJson) {

        KGLog.i(LOG_TAG, "[ObterexAccountWrapper] bind:  type=" + type + " paramJson=" + paramJson);

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ObterexAccountType accountType = ObterexAccountType.fromString(getAccountTypeFromInt(type));
                AccountEagle.createTraceId();
                AccountEagle.bind(SdkTool.toBiName(accountType));
                // params stays null when paramJson is null or empty, because TextUtils.isEmpty is
                // true for both. Otherwise the JSON text is parsed into a string map. Example:
                // bind(2, "{\"k\":\"v\"}") binds the facebook type with params {k=v}.
                Map<String, String> params = null;
                if (!TextUtils.isEmpty(paramJson)) {
                    params = JsonUtil.toMap(JsonUtil.buildJSONObject(paramJson));
                }

                ObterexAccount.getInstance().bind(accountType, params);
            }
        });
    }

    public static void unbind(final int type) {

        KGLog.i(LOG_TAG, "[ObterexAccountWrapper] unbind type: ", type);

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Same index table as login. The BI unbind event is recorded before the SDK call.
                ObterexAccountType accountType = ObterexAccountType.fromString(getAccountTypeFromInt(type));
                AccountEagle.createTraceId();
                AccountEagle.unbind(SdkTool.toBiName(accountType));
                ObterexAccount.getInstance().unbind(accountType);
            }
        });
    }

    public static void unbind(final int type , final String platformIdOrEmail) {
        KGLog.i(LOG_TAG, "[ObterexAccountWrapper] unbind type = " + type + " platformIdOrEmail = " + platformIdOrEmail);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ObterexAccountType accountType = ObterexAccountType.fromString(getAccountTypeFromInt(type));
                AccountEagle.createTraceId();
                AccountEagle.unbind(SdkTool.toBiName(accountType));
                // platformIdOrEmail is forwarded unchanged, so it picks which linked identity of
                // that type gets unbound.
                ObterexAccount.getInstance().unbind(accountType,platformIdOrEmail);
            }
        });
    }

    public static void showUserCenter() {
        KGLog.i(LOG_TAG, "[ObterexAccountWrapper] showUserCenter");
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Opens the user center with no trace id or BI event.
                ObterexAccount.getInstance().showUserCenter();
            }
        });
    }

    /**
     * The type goes through ObterexAccountType.fromIntType, not the string table that login, bind
     * and switchAccount use.
     */
    public static void socialAuth(final int type) {
        KGLog.i(LOG_TAG, "[ObterexAccountWrapper] socialAuth:" + type);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ObterexAccountType accountType = ObterexAccountType.fromIntType(type);
                AccountEagle.createTraceId();
                AccountEagle.loginStart("social_auth", SdkTool.toBiName(accountType));
                // The result skips the delegate and goes through this per-call AuthCallback to
                // OnSocialAuthSuccessCallback or OnSocialAuthErrorCallback. The raw response JSON
                // is passed on as it is.
                ObterexAccount.getInstance().auth(accountType, new ObterexAccount.AuthCallback() {
                    @Override
                    public void onSuccess(JSONObject resp) {
                        String message = resp.toString();
                        KGLog.i(LOG_TAG, "[ObterexAccountWrapper] onSuccess: ", message);
                        UnityPlayer.UnitySendMessage(gameObject, "OnSocialAuthSuccessCallback", message);
                    }

                    @Override
                    public void onError(ObterexError error) {
                        String message = error.toJsonString();
                        KGLog.i(LOG_TAG, "[ObterexAccountWrapper] onError: ", message);
                        UnityPlayer.UnitySendMessage(gameObject, "OnSocialAuthErrorCallback", message);
                    }
                });
            }
        });

    }

    public static void socialLogin(final String fpid, final String info) {
        KGLog.i(LOG_TAG, "[ObterexAccountWrapper|socialLogin] fpid: " + fpid + " info: " + info);

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Starts a trace but records no loginStart event; fpid and info go to the SDK
                // unchanged.
                AccountEagle.createTraceId();
                ObterexAccount.getInstance().socialLogin(fpid, info);
            }
        });

    }

    public static void switchAccount(final int type) {
        KGLog.i(LOG_TAG, "[ObterexAccountWrapper|switchAccount] type: ", type);

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Uses the same index table as login. The BI event is recorded as a switch_account
                // start for the resolved type.
                ObterexAccountType accountType = ObterexAccountType.fromString(getAccountTypeFromInt(type));
                AccountEagle.createTraceId();
                AccountEagle.loginStart("switch_account", SdkTool.toBiName(accountType));
                ObterexAccount.getInstance().switchAccount(accountType);
            }
        });

    }

    public static void loginWithFPWindow() {
        KGLog.i(LOG_TAG, "loginWithFPWindow");
        // Posts through ThreadUtil.runOnUI rather than the private runOnUiThread helper, so it
        // does not depend on KGTools having an activity.
        ThreadUtil.runOnUI(new Runnable() {
            @Override
            public void run() {
                AccountEagle.createTraceId();
                AccountEagle.loginStart("login", "fp_window");
                ObterexAccount.getInstance().authAndLoginWithFP(new ObterexAccount.AuthCallback() {
                    @Override
                    public void onSuccess(JSONObject resp) {
                        String message = resp.toString();
                        KGLog.i(LOG_TAG, "[loginWithFPWindow] onSuccess: ", message);
                        // Success shares OnSocialAuthSuccessCallback with socialAuth, while errors
                        // go to OnAccountLoginError, the same target as ordinary login errors.
                        UnityPlayer.UnitySendMessage(gameObject, "OnSocialAuthSuccessCallback", message);
                    }

                    @Override
                    public void onError(ObterexError error) {
                        String message = error.toJsonString();
                        KGLog.i(LOG_TAG, "[loginWithFPWindow] onError: ", message);
                        UnityPlayer.UnitySendMessage(gameObject, "OnAccountLoginError", message);
                    }
                });
            }
        });
    }

    public static void refreshSessionKey() {

        // Runs on the caller's thread with no UI post, and its result goes through the callback's
        // own Unity methods, not the delegate.
        ObterexAccount.getInstance().refreshSessionKey(new ObterexCallback() {
            @Override
            public void onSuccess(JSONObject resp) {
                String message = resp.toString();
                KGLog.i(LOG_TAG, "[refreshToken] onSuccess: ", message);
                UnityPlayer.UnitySendMessage(gameObject, "OnRefreshSessionKeySuccessCallback", message);
            }

            @Override
            public void onError(ObterexError error) {
                String message = error.toJsonString();
                KGLog.i(LOG_TAG, "[refreshToken] onError: ", message);
                UnityPlayer.UnitySendMessage(gameObject, "OnRefreshSessionKeyErrorCallback", message);
            }
        });

    }

    /**
     * Logs in with an external u8 identity by calling the passport endpoint directly. Every
     * outcome, including network failure, reaches Unity as OnAccountLoginSuccess or
     * OnAccountLoginError.
     */
    public static void loginWithU8(final String u8AppId, final String u8UserId, final String u8AccessToken) {
        KGLog.i(LOG_TAG, "loginWithU8 u8AppId = " + u8AppId + " u8UserId" + u8UserId);
        // The activity is fetched again here instead of relying on setGameObject, and the work is
        // posted through it. This needs a current activity to exist when the call is made.
        ObterexAccountWrapper.activity = ContextUtils.getCurrentActivity();
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Setup parameters
                Map<String, String> parameters = new HashMap<String, String>();
                parameters.put("method", "login_with_sns");
                parameters.put("social_type", "u8");
                // The user id gets a u8: prefix; for example, user id 42 becomes platform_id
                // "u8:42".
                parameters.put("platform_id", String.format("u8:%s", u8UserId));
                parameters.put("access_token", u8AccessToken);
                parameters.put("u8_app_id", u8AppId);

                // Base parameters are added after the method-specific ones. Since l is not set
                // above, the device language is always added.
                buildBaseParameters(parameters);

                // Setup account server URL
                String serverUrl = RuntimeConstantsUtils.getPassportClientEndpoint();
                KGLog.i("ObterexAccountWrapper", "ObterexAccountWrapper request url = " + serverUrl);
                // Only the parameter names are logged, so the access token value stays out of the
                // log.
                KGLog.i("ObterexAccountWrapper", "ObterexAccountWrapper request params = " + parameters.keySet());

                // Construct async HTTP request
                ObterexJsonRequest request = new ObterexJsonRequest(
                        serverUrl,
                        parameters,
                        new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject response) {
                                KGLog.i("ObterexAccountWrapper", "ObterexAccountWrapper request callback response = " + response.toString());
                                try {
                                    // A status of 1 means success. Any other status reads the
                                    // numeric error field and maps it through
                                    // ObterexError.fromCode.
                                    int status = response.getInt("status");
                                    if (status == 1) {
                                        JSONObject dataJsonObj = response.getJSONObject("data");
                                        // The login is logged with the SDK before the optional
                                        // creation-time and new-user fields are looked at.
                                        ObterexSdk.logUserLogin(dataJsonObj.getString("fpid"));
                                        // created_ts is stored only when present and not the
                                        // string "0". It is parsed as base-10 text into a long, so
                                        // "1700" is saved as the number 1700 together with the
                                        // fpid.
                                        if (dataJsonObj.has("created_ts") && !"0".equals(dataJsonObj.getString("created_ts"))) {
                                            JSONObject createTsObj = new JSONObject();
                                            createTsObj.put("fpid", dataJsonObj.getString("fpid"));
                                            createTsObj.put("created_ts", Long.parseLong(dataJsonObj.getString("created_ts"), 10));
                                            KGLog.i("ObterexAccountWrapper", "created_ts:" + createTsObj.toString());
                                            LocalStorageUtils.save(KEY_UID_CREATE_TS, createTsObj.toString());
                                        }

                                        // Here is_new is optional: the new-user event fires only
                                        // when the field exists and is true.
                                        if (dataJsonObj.has("is_new") && dataJsonObj.getBoolean("is_new")) {
                                            KGLog.i("ObterexAccountWrapper", "log new user");
                                            ObterexSdk.logNewUser(dataJsonObj.getString("fpid"));
                                        }

                                        JSONObject sessionJsonObj = new JSONObject();
                                        try {
                                            sessionJsonObj.put("fpid", dataJsonObj.getString("fpid"));
                                            sessionJsonObj.put("session_key", dataJsonObj.getString("session_key"));
                                            // Unlike the check above, getBoolean makes is_new
                                            // required in this block. If it is absent, the inner
                                            // catch reports FailedToParseAccountResponse even
                                            // though the login was already logged.
                                            sessionJsonObj.put("is_new_user", dataJsonObj.getBoolean("is_new") ? "1" : "0");
                                            KGLog.i("ObterexAccountWrapper", "login success sessionJsonObj = " + sessionJsonObj.toString());
                                            UnityPlayer.UnitySendMessage(gameObject, "OnAccountLoginSuccess", sessionJsonObj.toString());
                                        } catch (org.json.JSONException e) {
                                            e.printStackTrace();
                                            ObterexError error = ObterexError.FailedToParseAccountResponse;
                                            UnityPlayer.UnitySendMessage(gameObject, "OnAccountLoginError", error.toJsonString());
                                        }
                                    } else {
                                        int errorCode = response.getInt("error");
                                        ObterexError error = ObterexError.fromCode(errorCode);
                                        KGLog.i("ObterexAccountWrapper", "login error = " + error.toJsonString());
                                        UnityPlayer.UnitySendMessage(gameObject, "OnAccountLoginError", error.toJsonString());
                                    }
                                } catch (org.json.JSONException e) {
                                    e.printStackTrace();
                                    ObterexError error = ObterexError.FailedToParseAccountResponse;
                                    KGLog.i("ObterexAccountWrapper", "login error = " + error.toJsonString());
                                    UnityPlayer.UnitySendMessage(gameObject, "OnAccountLoginError", error.toJsonString());
                                }
                            }
                        }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError e) {
                        e.printStackTrace();
                        KGLog.i("ObterexAccountWrapper", "ObterexAccountWrapper FailedToConnectToAccountServer = " + e.toString());
                        ObterexError error = ObterexError.FailedToConnectToAccountServer;
                        KGLog.i("ObterexAccountWrapper", "login error = " + error.toJsonString());
                        UnityPlayer.UnitySendMessage(gameObject, "OnAccountLoginError", error.toJsonString());
                    }
                }
                );
                KGLog.i("ObterexAccountWrapper", "makeSignatureV3(parameters):" + makeSignatureV3(parameters));
                // The signature covers the parameter map as it stands at this point, so every
                // parameter must already be added; changing the map afterwards would leave the
                // header out of step with the body.
                request.setAuth(makeSignatureV3(parameters));
                // The request waits up to 20 seconds before failing through the error listener.
                request.setTimeoutMillis(20000);
                // Add to request queue
                NetworkUtils.add(request);
            }
        });
    }

    /**
     * Maps a Unity-side int to the name that ObterexAccountType.fromString takes. Valid indexes
     * are 0..13; anything else throws ArrayIndexOutOfBoundsException. Indexes 6, 8, 9, 10 and 12
     * yield an empty string. For example, 2 gives "facebook" and 13 gives "hw".
     */
    private static String getAccountTypeFromInt(int type) {
        String[] types = {"express", "email", "facebook", "vk", "wechat", "googleplus", "", "lorlabex", "", "", "", "twitter", "", "hw"};
        return types[type];
    }

    /**
     * Adds device and game fields to the caller's map in place. Of these, only l is kept when the
     * caller has already set it.
     */
    public static void buildBaseParameters(Map<String, String> parameters) {
        Activity context = ContextUtils.getCurrentActivity();

        if (!parameters.containsKey("l")) {
            String language = DeviceUtils.getLanguage(Locale.getDefault());
            parameters.put("l", language);
        }

        // imei is added only when the device id is non-null; otherwise the key is left out
        // entirely.
        String deviceID = DeviceUtils.getDeviceId(context);

        if (deviceID != null)
            parameters.put("imei", deviceID);

        String android_id = DeviceUtils.getAndroidId(context);
        String mac_address = DeviceUtils.getMacAddress(context);

        // origin_guid is the md5 of android_id followed by the MAC when both are known, or of
        // android_id alone when no MAC is known. For example, "a1" and "m2" hash "a1m2". Without
        // an android_id, neither field is added.
        if (null != android_id) {
            String identify = null;
            if (null == mac_address) {
                identify = android_id;
            } else {
                identify = android_id + mac_address;
            }
            parameters.put("android_id", android_id);
            if (null != identify) {
                parameters.put("origin_guid", DeviceUtils.md5(identify));
            }
        }
        // game_id is always written, overwriting any value the caller supplied.
        parameters.put("game_id", ContextUtils.getGameId());

        // session_refreshable is added only when the SDK-wide flag is set, and is never sent as
        // "false".
        if (ObterexSdk.accountSessionRefreshable) {
            parameters.put("session_refreshable", "true");
        }
    }

    /**
     * Joins the entries as key=value pairs separated by &, in the map's entrySet order, without
     * sorting or encoding. It signs that string with HMAC-SHA256 using the game key and returns
     * "FP <gameId>:<signature>". For example, {a=1, b=2} in that order signs "a=1&b=2". It returns
     * null when the algorithm is unavailable or the key is rejected.
     */
    public static String makeSignatureV3(Map<String, String> parameters) {
        StringBuilder builder = new StringBuilder();
        for (Map.Entry<String, String> paramPair : parameters.entrySet()) {
            if (builder.length() > 0) {
                builder.append("&");
            }

            builder.append(paramPair.getKey());
            builder.append("=");
            builder.append(paramPair.getValue());
        }

        try {
            String signature = DeviceUtils.encryptHmacSha256(builder.toString(), ContextUtils.getGameKey());
            return String.format("%s%s:%s", "FP ", ContextUtils.getGameId(), signature);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return null;
        } catch (InvalidKeyException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Posted to the UI thread, where the window is built; results arrive through
     * onAccountManagerCallback.
     */
    public static void showAccountManagerView() {
        KGLog.i(LOG_TAG, "[ObterexAccountWrapper | showAccountManagerView] ==> show account manager view...");
        ThreadUtil.runOnUI(new Runnable() {
            @Override
            public void run() {
                ObterexAccount.getInstance().showAccountManagerView();
            }
        });
    }

    /**
     * Posts to the activity from KGTools. When there is none, the runnable is dropped without a
     * log, so the Unity call does nothing and no message ever comes back.
     */
    private static void runOnUiThread(Runnable runnable) {
        Activity activity = KGTools.getActivity();
        if (activity != null) {
            activity.runOnUiThread(runnable);
        }
    }

}
