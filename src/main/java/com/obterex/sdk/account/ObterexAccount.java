/*
 * Turns the game's account requests into parameter maps for the session, and sends each outcome to
 * one delegate. Login, register, new-account and switch requests all go through startLogin, which
 * deactivates an active session before calling authenticate. Bind and unbind add the session's
 * auth token and call the session directly. A social type first signs in through a helper from
 * ObterexSocial, and the helper's callback carries the request on. The session and other classes
 * in the package report through the package-private on* methods, which forward to the delegate
 * when one is set. Account-manager outcomes go out as JSON with an "action" and a boolean
 * "success".
 */
package com.obterex.sdk.account;

import android.text.TextUtils;

import com.lorlabex.tools.JsonUtil;
import com.lorlabex.tools.KGLog;
import com.obterex.sdk.ObterexCallback;
import com.obterex.sdk.ObterexError;
import com.obterex.sdk.ObterexSdk;
import com.obterex.sdk.account.dwcn.AccountManager;
import com.obterex.sdk.account.view.AccountManagerView;
import com.obterex.sdk.account.view.FPLoginView;
import com.obterex.sdk.account.view.UserCenterView;
import com.obterex.sdk.social.BaseSocialHelper;
import com.obterex.sdk.social.ObterexSocial;
import com.obterex.sdk.utils.LocalStorageUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * The account: each request goes through the session (open, authenticate, unbind) to the passport
 * server, and each outcome reaches the delegate.
 */
public class ObterexAccount {

    private static final String LOG_TAG = "sdk-log-Account";
    /**
     * Local storage key for the JSON array of LorlaBex accounts; bindKGAccountSucceed writes it
     * and getLorlaBexAccounts reads it.
     */
    private static final String KEY_LORLABEX_ACCOUNTS = "LORLABEX_ACCOUNT_INFO";
    /**
     * Built eagerly as a single instance, so the fields below are shared by every caller of
     * getInstance for the life of the process.
     */
    private static final ObterexAccount INSTANCE = new ObterexAccount();

    /**
     * Changes on logout, so that replies to earlier requests are dropped.
     */
    long lifeId;
    /**
     * switchAccount sets this, and onLoginSuccess, onLoginError and onSwitchAccountError clear it;
     * while it is set, requestFailed reports a failure that is not a bind as a switch error.
     */
    boolean isSwitchAccountLogin;
    /**
     * From the settings' "use_ui_account": bound LorlaBex accounts are kept for the account manager.
     */
    public boolean isUseUIAccount;

    /**
     * Null until setDelegate is called; every notification checks for null and is dropped when
     * there is no delegate.
     */
    private Delegate delegate;
    /**
     * The level of the LorlaBex account being bound, kept with it once the bind succeeds.
     */
    private String kgBindLevel;

    public interface Delegate {
        void onOpenSession(boolean isLoggedIn);

        /**
         * openGlobalSession uses this form, with the error, on failure; its success uses the
         * one-argument form.
         */
        void onOpenSession(boolean isLoggedIn, ObterexError error);

        void onLoginSuccess(ObterexSession session);

        void onLoginError(ObterexError error);

        void onLogout();

        void onBindAccountSuccess(ObterexSession session);

        void onBindAccountError(ObterexError error);

        void onUnbindAccountSuccess(ObterexSession session);

        void onUnbindAccountError(ObterexError error);

        void onResetPasswordPending(String message);

        void onResetPasswordError(ObterexError error);

        void onCloseUserCenter();

        /**
         * The session argument is whatever getSession holds at the moment the failure is reported.
         */
        void onSwitchAccountError(ObterexError error, ObterexSession session);

        /**
         * social is null when there is no logged-in session with an sns id; otherwise it is the
         * JSON string built by getCurrentUserSocialInfo.
         */
        void onGetCurrentUserSocialInfo(String fpid, String social);

        /**
         * The object always has "action" and a boolean "success", plus "error" on failure;
         * bindOtherAccountSucceed adds social_type and uid, and unbindOtherAccountSucceed adds
         * social_type.
         */
        void onAccountManagerCallback(JSONObject jsonObject);
    }

    public interface AuthCallback {
        void onSuccess(JSONObject resp);

        void onError(ObterexError error);
    }

    /**
     * Returning true consumes the result, so that the session's own notifications are skipped.
     */
    public interface OnCallback<S, E> {
        /**
         * May throw JSONException, as the callback in loginWithFP does when it parses the
         * session's JSON.
         */
        boolean onSuccess(S result) throws JSONException;

        boolean onError(E error);
    }

    public static ObterexAccount getInstance() {
        return INSTANCE;
    }

    public void setDelegate(Delegate delegate) {
        this.delegate = delegate;
    }

    public ObterexSession getSession() {
        return ObterexSession.getInstance();
    }

    /**
     * Reads the session's active state, which startLogin and loginWithFP clear with deactive
     * before each new authentication.
     */
    public boolean isUserLoggedIn() {
        return getSession().isActive();
    }

    public void openSession() {
        getSession().open();
    }

    public void openGlobalSession() {
        // Both callbacks return true, so the session adds no notification of its own: success
        // reports logged in, and failure reports not logged in together with the error.
        getSession().openGlobalSession(new OnCallback<Void, ObterexError>() {
            @Override
            public boolean onSuccess(Void result) {
                onOpenSession(true);
                return true;
            }

            @Override
            public boolean onError(ObterexError error) {
                if (delegate != null) {
                    delegate.onOpenSession(false, error);
                }
                return true;
            }
        });
    }

    /**
     * No separate path: this is the same request as openGlobalSession.
     */
    public void openCNSession() {
        openGlobalSession();
    }

    public void cleanSession() {
        getSession().cleanSession();
    }

    /**
     * The logged-out session is stored too, so that the next start does not log in again.
     */
    public void logout() {
        lifeId++;
        getSession().logout();
        getSession().cleanSession();
    }

    /**
     * The session's social account: its social type, sns id, email and, where the session stored
     * it for this fpid, created_ts. None without a social account.
     */
    public void getCurrentUserSocialInfo() {
        ObterexSession session = getSession();
        String social = null;
        // Needs both an active session and an sns id; a session without an sns id leaves social
        // null but still reports its fpid below.
        if (isUserLoggedIn() && session.getSnsId() != null) {
            JSONObject json = JsonUtil.put(null, "social_type", session.getAccountType().getSocialPlatform());
            JsonUtil.put(json, "sns_id", session.getSnsId());
            JsonUtil.put(json, "email", session.getEmail());
            // created_ts is copied only when the stored record's fpid matches this session's, so a
            // record left by another account is ignored.
            JSONObject created = JsonUtil.buildJSONObject(LocalStorageUtils.retrieve("created_ts", null));
            if (session.getFpid().equals(created.optString("fpid"))) {
                JsonUtil.put(json, "created_ts", created.opt("created_ts"));
            }
            social = json.toString();
        }
        if (delegate != null) {
            // Called even when logged out, in which case social is null.
            delegate.onGetCurrentUserSocialInfo(session.getFpid(), social);
        }
    }

    public void login() {
        // Express is the type used when the caller gives none.
        login(ObterexAccountType.Express);
    }

    public void login(ObterexAccountType type) {
        login(type, null);
    }

    /**
     * A social type signs in through its helper first; the other types send params as they are.
     */
    public void login(ObterexAccountType type, Map<String, String> params) {
        if (type == null) {
            // A null type fails at once; requestFailed reports it as a switch error if
            // switchAccount started this login, and as a login error otherwise.
            requestFailed(false, ObterexError.UnsupportedAccountType);
        } else if (type.getGroup() == ObterexAccountType.Group.Social) {
            // Any params are ignored on this branch: the helper supplies the user, and the method
            // is the type's api.
            socialRequest(type, type.getApi(), false);
        } else {
            // Copies params so that the caller's map is never changed; the type's api replaces any
            // "method" the caller passed.
            Map<String, String> loginParams = params == null ? new HashMap<>() : new HashMap<>(params);
            loginParams.put("method", type.getApi());
            startLogin(type, loginParams);
        }
    }

    public void register(String email, String password) {
        Map<String, String> params = new HashMap<>();
        params.put("method", "register");
        params.put("email", email);
        params.put("password", password);
        // Goes through startLogin as an Email login, so an active session is deactivated first, as
        // for any login.
        startLogin(ObterexAccountType.Email, params);
    }

    public void createNewExpressAccount() {
        newAccount("new_account", null, null, null, null, null);
    }

    public void createNewExpressAccount(String id, String key) {
        newAccount("new_account", null, id, key, null, null);
    }

    public void createNewExpressAccount(String fpid, String id, String key, String pkgChannel, String appId) {
        newAccount("new_account", fpid, id, key, pkgChannel, appId);
    }

    /**
     * Same parameters as createNewExpressAccount, but sent with method "login" instead of
     * "new_account".
     */
    public void createAccountInFP() {
        newAccount("login", null, null, null, null, null);
    }

    public void createAccountInFP(String fpid, String id, String key, String pkgChannel, String appId) {
        newAccount("login", fpid, id, key, pkgChannel, appId);
    }

    /**
     * Only non-empty values are sent, so a null or "" argument leaves its key out of the request.
     */
    private void newAccount(String method, String fpid, String id, String key, String pkgChannel, String appId) {
        Map<String, String> params = new HashMap<>();
        params.put("method", method);
        putIfSet(params, "fpid", fpid);
        putIfSet(params, "id", id);
        putIfSet(params, "key", key);
        putIfSet(params, "pkg_channel", pkgChannel);
        putIfSet(params, "app_id", appId);
        startLogin(ObterexAccountType.Express, params);
    }

    /**
     * A login replaces an active session, so that its reply counts as a login, not a bind.
     */
    private void startLogin(ObterexAccountType type, Map<String, String> params) {
        KGLog.i(LOG_TAG, "[ObterexAccount|startLogin] type: ", type, ", method: ", params.get("method"));
        if (getSession().isActive()) {
            getSession().deactive();
        }
        getSession().authenticate(type, params);
    }

    /**
     * info is a social user's JSON with its "social_type", as socialAuth gives it.
     */
    public void socialLogin(String fpid, String info) {
        JSONObject user = JsonUtil.buildJSONObject(info);
        ObterexAccountType type = ObterexAccountType.fromString(user.optString("social_type"));
        // A null or non-social type calls onLoginError directly rather than requestFailed, so even
        // during a switch it is reported as a login error.
        if (type == null || type.getGroup() != ObterexAccountType.Group.Social) {
            onLoginError(ObterexError.UnsupportedAccountType);
            return;
        }
        // The method is the type's api, and the caller's fpid is added only when it is non-empty.
        Map<String, String> params = socialParams(type, user, type.getApi());
        putIfSet(params, "fpid", fpid);
        startLogin(type, params);
    }

    public void switchAccount(ObterexAccountType type) {
        KGLog.i(LOG_TAG, "[ObterexAccount|switchAccount] type: ", type);
        // Set before either branch runs, so that a failure on either one is reported as a switch
        // error.
        isSwitchAccountLogin = true;
        if (type != null && type.getGroup() == ObterexAccountType.Group.Social) {
            // Social types use the method "social_login" here, where login would use the type's
            // api.
            socialRequest(type, "social_login", false);
        } else {
            // Non-social and null types go through login, so a null type ends in
            // onSwitchAccountError.
            login(type);
        }
    }

    /**
     * Switches to a LorlaBex account; actionType "token_login" is the stored account's own login.
     */
    void kgSocialLogin(String fpid, String uid, String token, String name, String level, String actionType) {
        // platform_id has the same shape socialParams builds: the LorlaBex platform name, a colon,
        // then uid; for example, uid "42" gives the platform name followed by ":42".
        Map<String, String> params = new HashMap<>();
        params.put("method", "social_login");
        params.put("social_type", ObterexAccountType.LorlaBex.getSocialPlatform());
        params.put("platform_id", ObterexAccountType.LorlaBex.getSocialPlatform() + ":" + uid);
        params.put("access_token", token);
        putIfSet(params, "platform_name", name);
        putIfSet(params, "level", level);
        putIfSet(params, "fpid", fpid);
        params.put("action_type", actionType);
        startLogin(ObterexAccountType.LorlaBex, params);
    }

    /**
     * Public for the account manager window, which switches to a stored account.
     */
    public void switchRole(String uid, String token, String name, String level) {
        kgSocialLogin(null, uid, token, name, level, "switch_role");
    }

    /**
     * Signs in with the helper only: the passport server is not contacted and the session is not
     * touched.
     */
    public void auth(ObterexAccountType type, final AuthCallback callback) {
        KGLog.i(LOG_TAG, "[ObterexAccount|auth] type: ", type);
        BaseSocialHelper helper = ObterexSocial.getInstance().getHelper(type);
        if (helper == null) {
            KGLog.w(LOG_TAG, "[ObterexAccount|auth] no helper for " + type);
            // callback must not be null; this error is delivered synchronously, while the helper's
            // results arrive whenever the helper calls back.
            callback.onError(ObterexError.UnsupportedAccountType);
            return;
        }
        final String socialType = type.getSocialPlatform();
        helper.login(new ObterexCallback() {
            @Override
            public void onSuccess(JSONObject result) {
                // Tags the helper's user JSON with social_type, which socialLogin later reads back
                // to find the type.
                callback.onSuccess(JsonUtil.put(result, "social_type", socialType));
            }

            @Override
            public void onError(ObterexError error) {
                KGLog.w(LOG_TAG, "[ObterexAccount|auth|onError] " + error.toJsonString());
                callback.onError(error);
            }
        });
    }

    /**
     * Opens the passport login window; its login or its closing reaches callback.
     */
    public void authAndLoginWithFP(AuthCallback callback) {
        new FPLoginView(callback).show();
    }

    /**
     * A passport login by email for the login window: its outcome goes to callback alone.
     */
    public void loginWithFP(String email, String password, final AuthCallback callback) {
        // Same Email parameters as login(Email, ...), but authenticate is called here directly
        // instead of through startLogin, so that a callback can be attached.
        Map<String, String> params = new HashMap<>();
        params.put("method", ObterexAccountType.Email.getApi());
        params.put("email", email);
        params.put("password", password);
        KGLog.i(LOG_TAG, "[ObterexAccount|loginWithFP] method: ", params.get("method"));
        if (getSession().isActive()) {
            getSession().deactive();
        }
        getSession().authenticate(ObterexAccountType.Email, params, new OnCallback<ObterexSession, ObterexError>() {
            @Override
            public boolean onSuccess(ObterexSession session) throws JSONException {
                callback.onSuccess(new JSONObject(session.toJsonString()));
                // Runs only after callback.onSuccess returns; if the session's JSON does not
                // parse, the JSONException is thrown before the windows close.
                AccountManager.INSTANCE.loginFinish();
                return true;
            }

            @Override
            public boolean onError(ObterexError error) {
                callback.onError(error);
                return true;
            }
        });
    }

    public void bind() {
        // Without a type, binding is done from the user center window.
        showUserCenter();
    }

    /**
     * Email and LorlaBex take their account in params; a social type signs in through its helper.
     */
    public void bind(ObterexAccountType type, Map<String, String> params) {
        if (type == null) {
            onBindAccountError(ObterexError.UnsupportedAccountType);
            return;
        }
        Map<String, String> bindParams;
        if (type.getGroup() == ObterexAccountType.Group.Email) {
            bindParams = params == null ? new HashMap<>() : new HashMap<>(params);
            // Not "bind": the session's bind branch reads the sns id that only a social bind has.
            bindParams.put("method", "bind_email");
        } else if (type == ObterexAccountType.LorlaBex && params != null) {
            // Rebuilds the LorlaBex account as the user JSON that socialParams reads: uid becomes
            // user_id, while token and name keep their meaning.
            JSONObject user = JsonUtil.put(null, "user_id", params.get("uid"));
            JsonUtil.put(user, "token", params.get("token"));
            JsonUtil.put(user, "name", params.get("name"));
            bindParams = socialParams(type, user, "bind");
            // Kept on the instance until bindKGAccountSucceed stores it with the account; a later
            // bind overwrites it.
            kgBindLevel = params.get("level");
            putIfSet(bindParams, "level", kgBindLevel);
        } else {
            // Other social types, and LorlaBex without params, sign in through the helper;
            // socialRequest adds the auth token itself, so this return skips the lines below.
            socialRequest(type, "bind", true);
            return;
        }
        // String.valueOf turns a null token into the text "null" instead of leaving the key out.
        bindParams.put("auth_token", String.valueOf(getSession().getAuthToken()));
        KGLog.i(LOG_TAG, "[ObterexAccount|bind] type: ", type, ", method: ", bindParams.get("method"));
        // Calls authenticate without deactivating first, unlike startLogin, because the bind is
        // made with the current session's token.
        getSession().authenticate(type, bindParams);
    }

    public void unbind(ObterexAccountType type) {
        unbind(type, null);
    }

    /**
     * platformIdOrEmail names which bound account to drop; null or "" leaves it out of the
     * request.
     */
    public void unbind(ObterexAccountType type, String platformIdOrEmail) {
        if (type == null) {
            onUnbindAccountError(ObterexError.UnsupportedAccountType);
            return;
        }
        Map<String, String> params = new HashMap<>();
        params.put("method", "unbind");
        params.put("auth_token", String.valueOf(getSession().getAuthToken()));
        if (type.getGroup() == ObterexAccountType.Group.Email) {
            // Email accounts are identified by email under social_type "email"; any other type by
            // platform_id, which is sent as given, without the platform prefix that socialParams
            // adds.
            params.put("social_type", "email");
            putIfSet(params, "email", platformIdOrEmail);
        } else {
            params.put("social_type", type.getSocialPlatform());
            putIfSet(params, "platform_id", platformIdOrEmail);
        }
        KGLog.i(LOG_TAG, "[ObterexAccount|unbind] type: ", type);
        getSession().unbind(type, params);
    }

    /**
     * Signs in with the type's helper, then sends its user to the server with method.
     */
    private void socialRequest(final ObterexAccountType type, final String method, final boolean isBind) {
        // A missing helper fails at once, and isBind decides whether that is reported as a bind
        // error or as a login or switch error.
        BaseSocialHelper helper = ObterexSocial.getInstance().getHelper(type);
        if (helper == null) {
            requestFailed(isBind, ObterexError.UnsupportedAccountType);
            return;
        }
        KGLog.i(LOG_TAG, "[ObterexAccount|socialRequest] type: ", type, ", method: ", method);
        helper.login(new ObterexCallback() {
            @Override
            public void onSuccess(JSONObject user) {
                // Runs when the helper reports back; for a bind, the auth token is read at that
                // moment, not when the request started.
                Map<String, String> params = socialParams(type, user, method);
                if (isBind) {
                    params.put("auth_token", String.valueOf(getSession().getAuthToken()));
                    getSession().authenticate(type, params);
                } else {
                    startLogin(type, params);
                }
            }

            @Override
            public void onError(ObterexError error) {
                requestFailed(isBind, error);
            }
        });
    }

    /**
     * isBind takes precedence over a pending switch, so a failed bind during a switch reports a
     * bind error and leaves isSwitchAccountLogin set.
     */
    private void requestFailed(boolean isBind, ObterexError error) {
        if (isBind) {
            onBindAccountError(error);
        } else if (isSwitchAccountLogin) {
            onSwitchAccountError(error);
        } else {
            onLoginError(error);
        }
    }

    /**
     * The params that the session reads from a social user's JSON (SocialUser.toJson).
     */
    private static Map<String, String> socialParams(ObterexAccountType type, JSONObject user, String method) {
        Map<String, String> params = new HashMap<>();
        params.put("method", method);
        params.put("social_type", type.getSocialPlatform());
        // A missing user_id gives optString's empty string, so platform_id is then just the
        // platform name and a colon.
        params.put("platform_id", type.getSocialPlatform() + ":" + user.optString("user_id"));
        params.put("access_token", user.optString("token"));
        // optString with a null default returns null for an absent name or email, so putIfSet
        // leaves that key out entirely.
        putIfSet(params, "platform_name", user.optString("name", null));
        putIfSet(params, "platform_email", user.optString("email", null));
        return params;
    }

    private static void putIfSet(Map<String, String> params, String key, String value) {
        // TextUtils.isEmpty is true for both null and "", so either value leaves the key out.
        if (!TextUtils.isEmpty(value)) {
            params.put(key, value);
        }
    }

    public void resetPassword(String email) {
        Map<String, String> params = new HashMap<>();
        params.put("method", "reset_password");
        params.put("email", email);
        // Goes straight to RequestHelper: no auth token is sent and the session is not changed.
        RequestHelper.request(params, new RequestHelper.OnRequestListener() {
            @Override
            public void onSuccess(JSONObject data) {
                if (delegate != null) {
                    // The reply's whole data object is passed on as the message string.
                    delegate.onResetPasswordPending(data.toString());
                }
            }

            @Override
            public void onError(ObterexError error) {
                KGLog.w(LOG_TAG, "[ObterexAccount|resetPassword|onError] " + error.toJsonString());
                if (delegate != null) {
                    delegate.onResetPasswordError(error);
                }
            }
        });
    }

    /**
     * Trades the session's auth token for a new one; the callback gets {"fpid", "session_key"}.
     */
    public void refreshSessionKey(final ObterexCallback callback) {
        // Fails synchronously when logged out, before any request is sent.
        if (!isUserLoggedIn()) {
            KGLog.w(LOG_TAG, "[ObterexAccount|refreshSessionKey] user not logged in");
            callback.onError(ObterexError.UserNotLoggedIn);
            return;
        }
        Map<String, String> params = new HashMap<>();
        params.put("method", "refresh_session_key");
        params.put("auth_token", getSession().getAuthToken());
        RequestHelper.request(params, new RequestHelper.OnRequestListener() {
            @Override
            public void onSuccess(JSONObject data) {
                // A success reply without an auth_token is still treated as a failure and reported
                // as FailedToParseAccountResponse.
                String token = data.optString("auth_token");
                if (TextUtils.isEmpty(token)) {
                    KGLog.w(LOG_TAG, "[ObterexAccount|refreshSessionKey|onSuccess] no auth_token");
                    callback.onError(ObterexError.FailedToParseAccountResponse);
                    return;
                }
                // The new token is set and saved before the callback runs, so the stored session
                // already holds it by then.
                getSession().setAuthToken(token);
                getSession().save();
                JSONObject result = JsonUtil.put(null, "fpid", getSession().getFpid());
                callback.onSuccess(JsonUtil.put(result, "session_key", token));
            }

            @Override
            public void onError(ObterexError error) {
                KGLog.w(LOG_TAG, "[ObterexAccount|refreshSessionKey|onError] " + error.toJsonString());
                callback.onError(error);
            }
        });
    }

    public void showUserCenter() {
        new UserCenterView().show();
    }

    public void showAccountManagerView() {
        new AccountManagerView().show();
    }

    void onOpenSession(boolean isLoggedIn) {
        if (delegate != null) {
            delegate.onOpenSession(isLoggedIn);
        }
    }

    void onLoginSuccess(ObterexSession session) {
        // Clears the switch flag on any login success, whichever path started the login.
        isSwitchAccountLogin = false;
        // The login is logged with ObterexSdk before the delegate is told.
        ObterexSdk.logUserLogin(session.getFpid());
        if (delegate != null) {
            delegate.onLoginSuccess(session);
        }
    }

    void onLoginError(ObterexError error) {
        KGLog.w(LOG_TAG, "[ObterexAccount|onLoginError] " + error.toJsonString());
        isSwitchAccountLogin = false;
        if (delegate != null) {
            delegate.onLoginError(error);
        }
    }

    void onSwitchAccountError(ObterexError error) {
        KGLog.w(LOG_TAG, "[ObterexAccount|onSwitchAccountError] " + error.toJsonString());
        isSwitchAccountLogin = false;
        if (delegate != null) {
            delegate.onSwitchAccountError(error, getSession());
        }
    }

    void onLogout() {
        if (delegate != null) {
            delegate.onLogout();
        }
    }

    void onBindAccountSuccess(ObterexSession session) {
        if (delegate != null) {
            delegate.onBindAccountSuccess(session);
        }
    }

    void onBindAccountError(ObterexError error) {
        KGLog.w(LOG_TAG, "[ObterexAccount|onBindAccountError] " + error.toJsonString());
        if (delegate != null) {
            delegate.onBindAccountError(error);
        }
    }

    void onUnbindAccountSuccess(ObterexSession session) {
        if (delegate != null) {
            delegate.onUnbindAccountSuccess(session);
        }
    }

    void onUnbindAccountError(ObterexError error) {
        KGLog.w(LOG_TAG, "[ObterexAccount|onUnbindAccountError] " + error.toJsonString());
        if (delegate != null) {
            delegate.onUnbindAccountError(error);
        }
    }

    /**
     * The server found several fpids for the login: it ends as a login error.
     */
    void onAuthCallback() {
        // Goes through onLoginError, which also clears isSwitchAccountLogin.
        onLoginError(ObterexError.ERROR_MULTI_FPID_FOUND);
    }

    /**
     * Closing the user center.
     */
    public void onCloseUserCenter() {
        if (delegate != null) {
            delegate.onCloseUserCenter();
        }
    }

    void switchRoleSucceed() {
        // The switch outcome reaches the delegate only through onAccountManagerCallback, with
        // action "switch_role".
        managerCallback("switch_role", null);
    }

    void switchRoleFailed(ObterexError error) {
        managerCallback("switch_role", error);
    }

    void switchOtherSocialAccountSucceed() {
        managerCallback("switch_social_account", null);
    }

    void switchOtherSocialAccountFailed(ObterexError error) {
        managerCallback("switch_social_account", error);
    }

    /**
     * Keeps the bound LorlaBex account for the account manager, replacing an earlier entry of it.
     */
    void bindKGAccountSucceed(String uid, String token) throws JSONException {
        // Drops any entry with this uid and then appends the new one, so each uid appears once and
        // the latest bind moves to the end; for example, stored [a, b] after a bind of a becomes
        // [b, a].
        JSONArray accounts = getLorlaBexAccounts();
        JSONArray kept = new JSONArray();
        for (int i = 0; i < accounts.length(); i++) {
            // uid must not be null; stored entries without a uid read as "" and are kept.
            if (!uid.equals(accounts.getJSONObject(i).optString("uid"))) {
                kept.put(accounts.getJSONObject(i));
            }
        }
        // name comes from the session and level from kgBindLevel, which the preceding bind call
        // set; every new entry has isKeepLogin true.
        kept.put(new JSONObject().put("isKeepLogin", true).put("uid", uid).put("token", token)
                .put("name", getSession().getSnsName()).put("level", kgBindLevel));
        // The whole list is rewritten; if a stored entry is not an object, getJSONObject throws
        // before this save and the exception reaches the caller.
        LocalStorageUtils.save(KEY_LORLABEX_ACCOUNTS, kept.toString());
        managerCallback("bind_role", null);
    }

    void bindKGAccountFailed(ObterexError error) {
        managerCallback("bind_role", error);
    }

    void bindOtherAccountSucceed(ObterexAccountType type, String uid) {
        // Built by hand instead of through managerCallback so that it can carry the bound
        // social_type and uid.
        JSONObject result = JsonUtil.put(null, "action", "bind_account");
        JsonUtil.put(result, "success", true);
        JsonUtil.put(result, "social_type", type.getSocialPlatform());
        sendManagerCallback(JsonUtil.put(result, "uid", uid));
    }

    void bindOtherAccountFailed(ObterexError error) {
        managerCallback("bind_account", error);
    }

    void unbindOtherAccountSucceed(ObterexAccountType type) {
        JSONObject result = JsonUtil.put(null, "action", "unbind_account");
        JsonUtil.put(result, "success", true);
        sendManagerCallback(JsonUtil.put(result, "social_type", type.getSocialPlatform()));
    }

    void unbindOtherAccountFailed(ObterexError error) {
        managerCallback("unbind_account", error);
    }

    void startNewGamesFailed(ObterexError error) {
        managerCallback("start_new_game", error);
    }

    /**
     * The stored LorlaBex accounts; an unreadable list reads as empty.
     */
    public JSONArray getLorlaBexAccounts() {
        try {
            // With nothing stored, the "[]" default gives an empty array.
            return new JSONArray(LocalStorageUtils.retrieve(KEY_LORLABEX_ACCOUNTS, "[]"));
        } catch (JSONException e) {
            return new JSONArray();
        }
    }

    /**
     * success is true exactly when error is null; for example, bindKGAccountFailed(e) sends
     * {"action":"bind_role","success":false,"error":e's JSON string}.
     */
    private void managerCallback(String action, ObterexError error) {
        JSONObject result = JsonUtil.put(null, "action", action);
        JsonUtil.put(result, "success", error == null);
        if (error != null) {
            KGLog.w(LOG_TAG, "[ObterexAccount|managerCallback] " + action + ": " + error.toJsonString());
            JsonUtil.put(result, "error", error.toJsonString());
        }
        sendManagerCallback(result);
    }

    private void sendManagerCallback(JSONObject result) {
        if (delegate != null) {
            delegate.onAccountManagerCallback(result);
        }
    }
}
