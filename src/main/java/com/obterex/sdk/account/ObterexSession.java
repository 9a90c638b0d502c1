/*
 * Holds the one process-wide login session: the account's fpid, auth token, account type and
 * linked social-platform fields, plus a state that moves between Closed, Opened and Active. The
 * static initializer restores the copy that save() last wrote to local storage, marks it as cached
 * and forces it to Closed. open and openGlobalSession trade the stored token for a fresh one
 * through a token_login request, while authenticate and unbind send parameters built by the
 * caller. On each reply the code rewrites the identity fields, persists the session and reports to
 * ObterexAccount hooks chosen by the request's "method" and "action_type" values. authenticate and
 * unbind capture ObterexAccount's lifeId before sending and drop replies that arrive after it has
 * changed.
 */
package com.obterex.sdk.account;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.obterex.sdk.ObterexError;
import com.obterex.sdk.ObterexSdk;
import com.obterex.sdk.account.bi.BiUtil;
import com.obterex.sdk.account.dwcn.AccountManager;
import com.obterex.sdk.account.eagle.AccountEagle;
import com.obterex.sdk.account.utils.FPAccountHelper;
import com.obterex.sdk.bi.ObterexBi;
import com.obterex.sdk.utils.ContextUtils;
import com.obterex.sdk.utils.LocalStorageUtils;
import com.obterex.sdk.utils.RuntimeConstantsUtils;
import com.lorlabex.tools.JsonUtil;
import com.lorlabex.tools.KGLog;
import com.lorlabex.ui.account.user.SocialType;
import com.lorlabex.ui.account.user.SocialUserData;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serializable because save() and cleanSession() hand the whole instance to
 * LocalStorageUtils.writeObject, and the static initializer reads it back with readObject, so
 * every non-static, non-transient field here is part of the stored form.
 */
public class ObterexSession implements Serializable {

    /**
     * Java serialization rejects a stored stream whose UID differs from this value, so changing it
     * stops earlier stored sessions from being restored.
     */
    private static final long serialVersionUID = 5549139487452678817L;
    /**
     * Storage key for the serialized session; written by save() and cleanSession() and read once
     * by the static initializer.
     */
    private static final String KEY_SESSION = "session";
    /**
     * Serves both as the field name read from the authenticate response and as the storage key for
     * the {fpid, created_ts} JSON built from it.
     */
    private static final String KEY_UID_CREATE_TS = "created_ts";
    /**
     * Storage key for the wall-clock millis of the first Active save; a stored value of 0, which
     * is also the default when nothing is stored, means no login has been recorded.
     */
    private static final String KEY_FIRST_LOGIN_MILLIS = "first_login_millis";
    /**
     * Optional response field read by the token_login and authenticate replies; when it is absent,
     * the previous isNew value stays.
     */
    private static final String KEY_IS_NEW_USER = "is_new";

    private static final String LOG_TAG = "sdk-log-Account";

    /**
     * Assigned only in the static initializer. The request callbacks write through this reference
     * as well as through ObterexSession.this, and the two are the same object whenever the method
     * was called on getInstance().
     */
    private static ObterexSession instance;
    /**
     * Static, so it is not written with the serialized session. Keys are SocialType, which keeps
     * one entry per type; ConcurrentHashMap rejects null keys and values, so a null type or a null
     * lookup key throws.
     */
    private static final Map<SocialType, SocialUserData> socialInfoMap = new ConcurrentHashMap<>();

    /**
     * Closed means the session cannot authenticate. Opened means isOpened() is true and
     * authenticate or unbind may run, but there is no confirmed identity. Active means a
     * token_login, authenticate or unbind reply succeeded, and only this state lets save()
     * persist.
     */
    public enum State {
        Closed, Opened, Active
    }

    private String fpid;
    private String gameId;
    private String sessionKey;
    private String authToken;
    private ObterexAccountType accountType;
    private String email;
    private boolean isNew;
    /**
     * Public and also written through setState, so outside code can move the state without going
     * through open or authenticate.
     */
    public State state = State.Closed;
    /**
     * Set only through setExpireOn; read by toString and toJsonString, and not cleared by clear().
     */
    private long expireOn;
    /* SNS attr*/
    private String snsId;
    /**
     * For social logins, the name, id, platform and access token are copied from the request
     * parameters in authenticate, not from the response. The LorlaBex paths expect snsId in
     * "prefix:uid" form.
     */
    private String snsName;
    private String snsPlatform;
    private String snsAccessToken;

    /**
     * True only on an instance restored by the static initializer; a freshly created session keeps
     * false.
     */
    private boolean isFromCache = false;

    /**
     * A cache of the stored first-login time. It is reloaded by saveFirstLoginIfNeeded and
     * isFirstLogin, so getFirstLoginMillis returns whatever was loaded last.
     */
    private long firstLoginMillis;

    static {
        // A null result, taken here to mean that no session was stored, leads to a fresh session
        // in the Closed state.
        instance = (ObterexSession) LocalStorageUtils.readObject(KEY_SESSION);
        if (instance == null) {
            instance = new ObterexSession();
        } else {
            // The restored copy keeps its fpid and auth token, so open() can try token_login with
            // them. Its state is forced to Closed because save() only ever writes the session
            // while it is Active.
            instance.setFromCache(true);
            instance.setState(ObterexSession.State.Closed);
        }
    }

    /**
     * Private so that the static initializer is the only place an instance is created.
     */
    private ObterexSession() {
    }

    public static ObterexSession getInstance() {
        return instance;
    }

    /**
     * Writes only while Active, so an Opened or Closed session never replaces the stored one. The
     * first-login timestamp is recorded after the session itself is written.
     */
    public void save() {
        if (isActive()) {
            LocalStorageUtils.writeObject(KEY_SESSION, this);
            KGLog.i(LOG_TAG, "[ObterexSession] save session to local = " + toJsonString());

            saveFirstLoginIfNeeded();
        }
    }

    /**
     * Clears the in-memory identity but leaves the stored copy untouched; accountType, gameId and
     * expireOn survive because clear() does not reset them.
     */
    public void close() {
        state = State.Closed;
        this.clear();
    }

    /**
     * deactive() runs first, so the logged JSON already shows the cleared identity and onLogout
     * sees the session in the Opened state.
     */
    public void logout() {
        deactive();
        KGLog.i(LOG_TAG, "[ObterexSession] logout session = " + toJsonString());
        ObterexAccount.getInstance().onLogout();
    }

    /**
     * For Social-group accounts, the social module is asked to log out through ObterexSdk.callApi
     * with the social type in a Bundle. The state then drops to Opened rather than Closed, so a
     * later authenticate still passes its isOpened() check.
     */
    public void deactive() {
        if (accountType != null && accountType.getGroup().equals(ObterexAccountType.Group.Social)) {
            Bundle bundle = new Bundle();
            bundle.putString("social_type", accountType.getSocialType());
            ObterexSdk.callApi("Social.logout",
                    new Class[]{Bundle.class},
                    bundle);
        }
        state = State.Opened;
        this.clear();
    }

    /**
     * Drops only the token and writes the session at once, whatever the state. A session restored
     * from this copy keeps its fpid but makes open() take the no-token branch.
     */
    public void cleanSession() {
        authToken = null;
        LocalStorageUtils.writeObject(KEY_SESSION, this);
    }

    /**
     * Without both an fpid and a token, nothing is sent: the session becomes Opened and
     * onOpenSession(false) is reported at once. Otherwise a token_login request runs, and its
     * reply decides the state and the callback.
     */
    public void open() {
        if (fpid == null || authToken == null) {
            AccountEagle.checkToken(false);
            state = State.Opened;
            ObterexAccount.getInstance().onOpenSession(false);
            return;
        }
        AccountEagle.checkToken(true);

        Map<String, String> params = new HashMap<>();
        params.put("method", "token_login");
        params.put("auth_token", authToken);
        // Only the key set is logged, so the auth token value does not reach the log.
        KGLog.i(LOG_TAG, "[ObterexSession|open]: token_login loginParams = ", params.keySet());
        RequestHelper.request(params, new RequestHelper.OnRequestListener() {
            @Override
            public void onSuccess(JSONObject data) {
                try {
                    KGLog.i(LOG_TAG, "[ObterexSession|open|onSuccess] ==> ", data);
                    // getString throws JSONException when fpid or auth_token is missing, which
                    // lands in the catch and reports onOpenSession(false). By then the fpid may
                    // already have been replaced.
                    instance.fpid = data.getString("fpid");
                    instance.authToken = data.getString("auth_token");
                    if (data.has(KEY_IS_NEW_USER)) {
                        instance.isNew = data.getBoolean(KEY_IS_NEW_USER);
                    }
                    if (data.has("game_id")) {
                        instance.gameId = data.optString("game_id");
                    }
                    // Active has to be set before save(), because save() ignores sessions that are
                    // not Active.
                    state = State.Active;
                    save();
                    ObterexAccount.getInstance().onOpenSession(true);
                } catch (JSONException e) {
                    Log.w(LOG_TAG, "ObterexSession.open.onSuccess.catch", e);
                    ObterexAccount.getInstance().onOpenSession(false);
                }
            }

            @Override
            public void onError(ObterexError error) {
                KGLog.w(LOG_TAG, "[ObterexSession|open|onError] " + error.getLocalizedErrorMsg());
                // Any failure leaves the session Opened, so a fresh authenticate can follow.
                state = State.Opened;
                // Cancellation is matched by its int value, while the invalid-token case below is
                // matched by object identity.
                if (error.getIntValue() == ObterexError.AccountCanceled.getIntValue()) {
                    ObterexAccount.getInstance().onLoginError(error);
                } else if (error == ObterexError.InvalidAuthToken) {
                    // An invalid token first tries the stored LorlaBex account. Only when that
                    // is not possible does it log out and start a new login with the same account
                    // type, in that order.
                    if (!usedUIAccountCacheLogin()) {
                        ObterexAccount.getInstance().logout();
                        ObterexAccount.getInstance().login(accountType);
                        KGLog.w(LOG_TAG, "[ObterexSession|open|onError] login with account type");
                    }
                } else {
                    ObterexAccount.getInstance().onOpenSession(false);
                }
            }
        });
    }

    /**
     * Runs the same token exchange as open(), but reports to the given callback instead of
     * onOpenSession. A missing fpid or token becomes ErrorUnspecific. An invalid token is passed
     * to the callback with no fallback login, and a cancellation goes to onLoginError without
     * calling the callback.
     */
    public void openGlobalSession(ObterexAccount.OnCallback<Void, ObterexError> callback) {
        if (fpid == null || authToken == null) {
            AccountEagle.checkToken(false);
            state = State.Opened;
            callback.onError(ObterexError.ErrorUnspecific);
            return;
        }
        AccountEagle.checkToken(true);

        Map<String, String> params = new HashMap<>();
        params.put("method", "token_login");
        params.put("auth_token", authToken);
        KGLog.i(LOG_TAG, "[ObterexSession|openGlobalSession]: token_login loginParams = ", params.keySet());
        RequestHelper.request(params, new RequestHelper.OnRequestListener() {
            @Override
            public void onSuccess(JSONObject data) {
                try {
                    KGLog.i(LOG_TAG, "[ObterexSession|openGlobalSession|onSuccess] ==> ", data);
                    instance.fpid = data.getString("fpid");
                    instance.authToken = data.getString("auth_token");
                    if (data.has(KEY_IS_NEW_USER)) {
                        instance.isNew = data.getBoolean(KEY_IS_NEW_USER);
                    }
                    if (data.has("game_id")) {
                        instance.gameId = data.optString("game_id");
                    }
                    state = State.Active;
                    // Active is set first so that save() persists the refreshed token before the
                    // callback learns of success.
                    save();
                    callback.onSuccess(null);
                } catch (JSONException e) {
                    Log.w(LOG_TAG, "ObterexSession.openGlobalSession.onSuccess.catch", e);
                    callback.onError(ObterexError.ErrorUnspecific);
                }
            }

            @Override
            public void onError(ObterexError error) {
                KGLog.w(LOG_TAG, "[ObterexSession|openGlobalSession|onError] " + error.getLocalizedErrorMsg());
                state = State.Opened;
                if (error.getIntValue() == ObterexError.AccountCanceled.getIntValue()) {
                    ObterexAccount.getInstance().onLoginError(error);
                } else {
                    callback.onError(error);
                }
            }
        });
    }

    private boolean usedUIAccountCacheLogin() {
        // The cached-account path applies only to LorlaBex sessions whose snsId has the form
        // "prefix:uid". The part after the first colon is matched against stored accounts; for
        // example "kg:12345" gives "12345". An snsId with no colon returns false.
        if (ObterexSession.instance.accountType == ObterexAccountType.LorlaBex && snsId != null) {
            int colonIndex = snsId.indexOf(":");
            if (colonIndex < 0) {
                return false;
            }
            String snsUid = snsId.substring(colonIndex + 1);
            // The stored value is a JSON array of account objects carrying isKeepLogin, uid,
            // token, name and level. Only entries with isKeepLogin true are considered, and the
            // first one whose uid matches wins.
            String accountInfo = LocalStorageUtils.retrieve("LORLABEX_ACCOUNT_INFO", null);
            // Values of two characters or fewer, such as "[]", are skipped without parsing.
            if (!TextUtils.isEmpty(accountInfo) && accountInfo.length() > 2) {
                try {
                    JSONArray accountArray = new JSONArray(accountInfo);
                    boolean isKeepLogin;
                    for (int i = 0; i < accountArray.length(); i++) {
                        JSONObject accountObj = accountArray.getJSONObject(i);
                        // getBoolean throws when isKeepLogin is missing or not a boolean. The
                        // catch then wipes the whole stored list and the method falls through to
                        // return false.
                        isKeepLogin = accountObj.getBoolean("isKeepLogin");
                        if (isKeepLogin) {
                            String uid = accountObj.optString("uid");
                            if (snsUid.equals(uid)) {
                                KGLog.i(LOG_TAG, "[ObterexSession|usedUIAccountCacheLogin] use kgAccount cache authenticate");
                                String token = accountObj.getString("token");
                                String name = accountObj.optString("name");
                                String level = accountObj.optString("level");
                                // The session is set to Opened before kgSocialLogin, so the
                                // authenticate request that follows passes its isOpened() check.
                                // The current fpid is passed along with the stored token.
                                ObterexSession.this.state = State.Opened;
                                ObterexAccount.getInstance().kgSocialLogin(ObterexSession.instance.fpid,
                                        uid, token, name, level, "token_login");
                                return true;
                            }
                        }
                    }
                } catch (JSONException e) {
                    KGLog.w(LOG_TAG, "[ObterexSession|usedUIAccountCacheLogin] ==> parse local cache failed", e);
                    LocalStorageUtils.wipe("LORLABEX_ACCOUNT_INFO");
                }
            }
        }
        return false;
    }

    /**
     * Needs an Opened or Active session; otherwise it reports UserNotLoggedIn and sends nothing.
     * The caller supplies every request parameter, including "method", which is used only for the
     * monitoring log on connection failure.
     */
    public void unbind(final ObterexAccountType unbindAccountType, Map<String, String> params) {
        if (!isOpened()) {
            KGLog.e(LOG_TAG, "[ObterexSession|unbind] In authenticate(): session not opened.");
            ObterexAccount.getInstance().onUnbindAccountError(ObterexError.UserNotLoggedIn);
            return;
        }
        // Snapshot of ObterexAccount's lifeId. A reply that arrives after lifeId has changed is
        // dropped without touching the session.
        final long requestId = ObterexAccount.getInstance().lifeId;
        RequestHelper.request(params, new RequestHelper.OnRequestListener() {
            @Override
            public void onSuccess(JSONObject data) {

                if (requestId != ObterexAccount.getInstance().lifeId) {
                    return;
                }

                try {
                    KGLog.i(LOG_TAG, "[ObterexSession|unbind|onSuccess]==> ", data);

                    // Unbinding an email only changes the account type to Express when the current
                    // login is itself an email one, but the email is cleared in every case.
                    if (unbindAccountType.getGroup().equals(ObterexAccountType.Group.Email)) {
                        if (instance.getAccountType().getGroup().equals(ObterexAccountType.Group.Email)) {
                            instance.setAccountType(ObterexAccountType.Express);
                        }
                        instance.email = null;
                    } else if (unbindAccountType.getGroup().equals(ObterexAccountType.Group.Social)) {
                        Bundle bundle = new Bundle();
                        bundle.putString("social_type", unbindAccountType.getSocialType());
                        ObterexSdk.callApi("Social.logout",
                                new Class[]{Bundle.class},
                                bundle);

                        instance.snsAccessToken = null;
                        instance.snsId = null;
                        instance.snsName = null;
                        instance.snsPlatform = null;
                        instance.setAccountType(ObterexAccountType.Express);
                    }

                    // The server returns a new fpid and token for the remaining account; both are
                    // required, and a missing one lands in the catch after the sns or email fields
                    // have already been cleared.
                    instance.fpid = data.getString("fpid");
                    instance.authToken = data.getString("auth_token");
                    instance.sessionKey = null;
                    if (data.has("game_id")) {
                        instance.gameId = data.optString("game_id");
                    }
                    instance.state = State.Active;
                    // The server time, when present, is stored under its own key, apart from the
                    // serialized session.
                    if (data.has("server_time")) {
                        LocalStorageUtils.save("fp_session_ts", data.getString("server_time"));
                    }
                    // Active is set just above so that this save writes the session and records
                    // the first-login time if none exists.
                    ObterexSession.this.save();

                    // Passes nulls here, whereas a successful authenticate stores the platform id
                    // together with the fpid.
                    FPAccountHelper.savePlatformId(null, null);

                    ObterexAccount.getInstance().unbindOtherAccountSucceed(unbindAccountType);
                    ObterexAccount.getInstance().onUnbindAccountSuccess(instance);
                } catch (JSONException e) {
                    KGLog.w(LOG_TAG, "[ObterexSession|unbind|onSuccess] catch", e);
                    ObterexAccount.getInstance().unbindOtherAccountFailed(ObterexError.FailedToParseAccountResponse);
                    ObterexAccount.getInstance().onUnbindAccountError(ObterexError.FailedToParseAccountResponse);
                }
            }

            @Override
            public void onError(ObterexError error) {
                // Logged before the lifeId check, so stale errors still appear in the log.
                KGLog.w(LOG_TAG, "[ObterexSession] Unbind error = " + error.getLocalizedErrorMsg());
                if (requestId != ObterexAccount.getInstance().lifeId) return;

                // An invalid token is reported to both hooks as SessionExpired, while every other
                // error is passed through unchanged.
                if (error == ObterexError.InvalidAuthToken) {
                    error = ObterexError.SessionExpired;
                    ObterexAccount.getInstance().unbindOtherAccountFailed(error);
                    ObterexAccount.getInstance().onUnbindAccountError(error);
                } else {
                    ObterexAccount.getInstance().unbindOtherAccountFailed(error);
                    ObterexAccount.getInstance().onUnbindAccountError(error);
                }
                // Only connection failures are traced. The channel comes from the session's own
                // accountType field, not from the type being unbound, and is empty for non-social
                // accounts.
                if (error == ObterexError.FailedToConnectToAccountServer) {
                    String channel = (accountType.getGroup() == ObterexAccountType.Group.Social)
                            ? accountType.getSocialPlatform() : "";

                    JSONObject extraParams = new JSONObject();
                    JsonUtil.put(extraParams, "error_code", error.getIntValue());
                    JsonUtil.put(extraParams, "error_message", error.getErrorMsg());
                    JsonUtil.put(extraParams, "url", RuntimeConstantsUtils.getPassportClientEndpoint());
                    JsonUtil.put(extraParams, "channel", channel);
                    ObterexBi.getInstance().traceMonitoringLog(params.get("method"), extraParams.toString());
                }
            }
        });
    }

    /**
     * Calls the three-argument form with no callback, so every outcome goes to the ObterexAccount
     * hooks.
     */
    public void authenticate(final ObterexAccountType accountType, final Map<String, String> params) {
        authenticate(accountType, params, null);
    }

    /**
     * Requires an Opened or Active session. Otherwise it logs and returns without sending anything
     * and without calling the callback. Here the accountType parameter shadows the field of the
     * same name.
     */
    public void authenticate(final ObterexAccountType accountType, final Map<String, String> params,
                             final ObterexAccount.OnCallback<ObterexSession, ObterexError> callback) {
        if (!isOpened()) {
            KGLog.e(LOG_TAG, "[ObterexSession|authenticate] In authenticate(): session not opened.");
            return;
        }

        // Captured before the request. A session that was not Active is treated as a login and
        // reported through the login hooks; one that was already Active is treated as binding
        // another account and reported through the bind hooks.
        final boolean oldStateIsActive = isActive();
        final long requestId = ObterexAccount.getInstance().lifeId;

        RequestHelper.request(params, new RequestHelper.OnRequestListener() {
            @Override
            public void onSuccess(JSONObject data) {

                if (requestId != ObterexAccount.getInstance().lifeId) {
                    return;
                }

                String socialType = null;

                try {
                    KGLog.i(LOG_TAG, "[ObterexSession|authenticate|onSuccess] ==> data: ", data);

                    // Wipes the previous identity even when binding, then stores the parameter as
                    // the session's type. If the fpid or auth_token read below throws, the
                    // identity stays cleared and the state is not made Active.
                    ObterexSession.this.clear();
                    ObterexSession.instance.accountType = accountType;

                    // snsPlatform holds the enum constant's name, and the remaining sns fields and
                    // the email come from the request parameters.
                    if (accountType.getGroup().equals(ObterexAccountType.Group.Social)) {
                        ObterexSession.this.snsPlatform = accountType.name();
                        ObterexSession.this.snsId = params.get("platform_id");
                        ObterexSession.this.snsName = params.get("platform_name");
                        ObterexSession.this.snsAccessToken = params.get("access_token");
                        ObterexSession.this.email = params.get("platform_email");
                        socialType = params.get("social_type");
                    }

                    ObterexSession.instance.fpid = data.getString("fpid");
                    ObterexSession.instance.authToken = data.getString("auth_token");
                    // Active is set before save() so that the write goes through; is_new and
                    // game_id are optional and keep their previous values when absent.
                    ObterexSession.instance.state = State.Active;
                    if (data.has(KEY_IS_NEW_USER)) {
                        ObterexSession.instance.isNew = data.getBoolean(KEY_IS_NEW_USER);
                    }
                    if (data.has("game_id")) {
                        instance.gameId = data.optString("game_id");
                    }

                    ObterexSession.this.save();

                    // A created_ts that is present and not "0" updates the current user and stores
                    // {fpid, created_ts} with the timestamp parsed as a base-10 long. For example,
                    // "1700" is stored as the number 1700.
                    if (data.has(KEY_UID_CREATE_TS) && !"0".equals(data.getString(KEY_UID_CREATE_TS))) {
                        if (ContextUtils.getCurrentUser() != null) {
                            ContextUtils.getCurrentUser().update(socialType, ObterexSession.this.snsId,
                                    ObterexSession.this.email, data.getString(KEY_UID_CREATE_TS));
                        }
                        JSONObject createTs = new JSONObject();
                        createTs.put("fpid", ObterexSession.instance.fpid);
                        createTs.put(KEY_UID_CREATE_TS, Long.parseLong(data.getString(KEY_UID_CREATE_TS), 10));
                        KGLog.i(LOG_TAG, KEY_UID_CREATE_TS, ":", createTs);
                        LocalStorageUtils.save(KEY_UID_CREATE_TS, createTs.toString());
                    } else {
                        KGLog.i(LOG_TAG, "[ObteRexSession|authenticate|onSuccess] fpid is not new user");
                    }

                    // The new-user event fires only when is_new is present and true.
                    if (data.has(KEY_IS_NEW_USER) && data.getBoolean(KEY_IS_NEW_USER)) {
                        ObterexSdk.logNewUser(data.getString("fpid"));
                    }

                    // The platform id from the response is preferred and the request parameter is
                    // the fallback. The id is stored with the fpid only when one of them is
                    // non-empty.
                    String pid = data.optString("platform_id");
                    if (TextUtils.isEmpty(pid)) {
                        pid = params.get("platform_id");
                    }
                    if (!TextUtils.isEmpty(pid)) {
                        FPAccountHelper.savePlatformId(pid, ObterexSession.this.fpid);
                    }

                    // A callback that returns true consumes the success, so none of the
                    // ObterexAccount notifications below run, including onLoginSuccess and
                    // loginFinish.
                    if (null != callback && callback.onSuccess(ObterexSession.this)) {
                        return;
                    }

                    // Routing depends on the request: social_login reports a role switch for
                    // LorlaBex, except for token_login which is only logged, or a switch of
                    // another social account. A bind with isUseUIAccount set reports a bind
                    // success with the uid.
                    String action = params.get("method");
                    if ("social_login".equals(action)) {
                        if (accountType == ObterexAccountType.LorlaBex) {
                            String actionType = params.get("action_type");
                            if ("token_login".equals(actionType)) {
                                KGLog.i(LOG_TAG, "[ObterexSession | authenticate | onSuccess] ==> token login succeed");
                            } else {
                                ObterexAccount.getInstance().switchRoleSucceed();
                                if (ObterexLoginHelp.getInstance().useOldLorlaBex()) {
                                    BiUtil.biSwitchRole(ObterexSession.this.snsId, 1, "");
                                }
                            }
                        } else {
                            ObterexAccount.getInstance().switchOtherSocialAccountSucceed();
                        }
                    } else if (ObterexAccount.getInstance().isUseUIAccount && "bind".equals(action)) {
                        if (accountType == ObterexAccountType.LorlaBex) {
                            // indexOf returns -1 when there is no colon, so substring(0) keeps the
                            // whole id: "abc" gives "abc" and "p:42" gives "42".
                            int sign = ObterexSession.this.snsId.indexOf(":");
                            String uid = ObterexSession.this.snsId.substring(sign + 1);
                            ObterexAccount.getInstance().bindKGAccountSucceed(uid, ObterexSession.this.snsAccessToken);
                            if (ObterexLoginHelp.getInstance().useOldLorlaBex()) {
                                BiUtil.biBindRole(ObterexSession.this.snsId, 1, "");
                            }
                        } else {
                            int sign = ObterexSession.this.snsId.indexOf(":");
                            String uid = ObterexSession.this.snsId.substring(sign + 1);
                            ObterexAccount.getInstance().bindOtherAccountSucceed(accountType, uid);
                        }
                    }
                    // Reported after the method-specific hooks. A first login gets onLoginSuccess
                    // and loginFinish, and a bind on an Active session gets onBindAccountSuccess.
                    if (!oldStateIsActive) {
                        KGLog.i(LOG_TAG, "[ObterexSession | authenticate | onSuccess] ==> onLoginSuccess");
                        ObterexAccount.getInstance().onLoginSuccess(instance);
                        AccountManager.INSTANCE.loginFinish();
                    } else {
                        KGLog.i(LOG_TAG, "[ObterexSession | authenticate | onSuccess] ==> onBindAccountSuccess");
                        if (ObterexLoginHelp.getInstance().useOldLorlaBex() && accountType == ObterexAccountType.LorlaBex) {
                            BiUtil.biBindRole(ObterexSession.this.snsId, 1, "");
                        }
                        ObterexAccount.getInstance().onBindAccountSuccess(instance);
                    }
                } catch (JSONException e) {
                    // A callback that returns true for FailedToParseAccountResponse suppresses
                    // every hook below. Otherwise the method-specific hook gets that error, and
                    // the general hook gets CreateNewAccountError for new_account or
                    // FailedToParseAccountResponse for anything else.
                    final String action = params.get("method");
                    ObterexError error = ObterexError.ErrorUnspecific;
                    if (callback == null || !callback.onError(ObterexError.FailedToParseAccountResponse)) {
                        if ("social_login".equals(action)) {
                            if (accountType == ObterexAccountType.LorlaBex) {
                                String actionType = params.get("action_type");
                                // A failed LorlaBex token_login is not reported as a login
                                // error. It restarts a fresh LorlaBex login instead, and the
                                // same rule repeats in every error branch of onError.
                                if ("token_login".equals(actionType)) {
                                    KGLog.w(LOG_TAG, "[ObterexSession | authenticate | onSuccess | catch] ==> token login failed");
                                    cacheKGTokenLoginFailed();
                                    return;
                                }
                                if (ObterexLoginHelp.getInstance().useOldLorlaBex()) {
                                    BiUtil.biSwitchRole(ObterexSession.this.snsId, 0, e.getMessage());
                                }
                                ObterexAccount.getInstance().switchRoleFailed(ObterexError.FailedToParseAccountResponse);
                            } else
                                ObterexAccount.getInstance().switchOtherSocialAccountFailed(ObterexError.FailedToParseAccountResponse);
                        } else if ("bind".equals(action)) {
                            if (accountType == ObterexAccountType.LorlaBex) {
                                if (ObterexLoginHelp.getInstance().useOldLorlaBex()) {
                                    BiUtil.biBindRole(ObterexSession.this.snsId, 0, e.getMessage());
                                }
                                ObterexAccount.getInstance().bindKGAccountFailed(ObterexError.FailedToParseAccountResponse);
                            } else {
                                ObterexAccount.getInstance().bindOtherAccountFailed(ObterexError.FailedToParseAccountResponse);
                            }
                        } else if ("login".equals(action)) {
                            ObterexAccount.getInstance().startNewGamesFailed(ObterexError.FailedToParseAccountResponse);
                        }
                        if ("new_account".equals(action)) {
                            error = ObterexError.CreateNewAccountError;
                        } else {
                            error = ObterexError.FailedToParseAccountResponse;
                        }
                        // A first login reports through onLoginError, or through
                        // onSwitchAccountError when isSwitchAccountLogin is set. An already Active
                        // session reports through onBindAccountError.
                        if (!oldStateIsActive) {
                            if (!ObterexAccount.getInstance().isSwitchAccountLogin) {
                                ObterexAccount.getInstance().onLoginError(error);
                            } else {
                                ObterexAccount.getInstance().onSwitchAccountError(error);
                            }
                        } else {
                            ObterexAccount.getInstance().onBindAccountError(error);
                        }
                    }
                }
            }

            @Override
            public void onError(ObterexError error) {
                // Stale replies are dropped before anything else, so neither the callback nor the
                // hooks see them.
                if (requestId != ObterexAccount.getInstance().lifeId) return;

                // Checked before the callback, so the callback never receives this error; the flow
                // ends with onAuthCallback and loginFinish.
                if (error == ObterexError.ERROR_MULTI_FPID_FOUND) {
                    ObterexAccount.getInstance().onAuthCallback();
                    AccountManager.INSTANCE.loginFinish();
                    return;
                }
                // A callback that returns true consumes the error; the hooks and the monitoring
                // log below are then skipped.
                if (null != callback && callback.onError(error)) {
                    return;
                }
                KGLog.w(LOG_TAG, "[ObterexSession] authenticate error = " + error.toJsonString());
                // RepeatBind logs the social platform out, maps the account type to its specific
                // "bound to other" error with the platform id as extra, and reports it to the
                // method-specific hook. It then always calls onBindAccountError, even for a first
                // login, and returns before the monitoring log.
                if (error == ObterexError.RepeatBind) {
                    if (accountType.getGroup().equals(ObterexAccountType.Group.Social)) {
                        Bundle bundle = new Bundle();
                        bundle.putString("social_type", accountType.getSocialType());
                        ObterexSdk.callApi("Social.logout",
                                new Class[]{Bundle.class},
                                bundle);
                    }
                    // pid stays null when the request had no platform_id.
                    String pid = null;
                    if (params.containsKey("platform_id")) {
                        pid = params.get("platform_id");
                    }
                    ObterexError boundError;
                    switch (accountType) {
                        case WeChat:
                            boundError = ObterexError.WechatAccountBoundToOther;
                            break;
                        case Facebook:
                            boundError = ObterexError.FacebookAccountBoundToOther;
                            break;
                        case GooglePlus:
                            boundError = ObterexError.GooglePlusAccountBoundToOther;
                            break;
                        case VK:
                            boundError = ObterexError.VkAccountBoundToOther;
                            break;
                        case Twitter:
                            boundError = ObterexError.TwitterAccountBoundToOther;
                            break;
                        case HW:
                            boundError = ObterexError.HuaweiAccountBoundToOther;
                            break;
                        default:
                            boundError = ObterexError.AccountBoundToOther;
                            break;
                    }
                    boundError.setExtra(pid);
                    String action = params.get("method");
                    if ("social_login".equals(action)) {
                        if (accountType == ObterexAccountType.LorlaBex) {
                            String actionType = params.get("action_type");
                            if ("token_login".equals(actionType)) {
                                KGLog.w(LOG_TAG, "[ObterexSession | authenticate | onError-1] ==> token login failed");
                                cacheKGTokenLoginFailed();
                                return;
                            }
                            if (ObterexLoginHelp.getInstance().useOldLorlaBex()) {
                                BiUtil.biSwitchRole(ObterexSession.this.snsId, 0, error.toJsonString());
                            }
                            ObterexAccount.getInstance().switchRoleFailed(boundError);
                        } else
                            ObterexAccount.getInstance().switchOtherSocialAccountFailed(boundError);
                    } else if ("bind".equals(action)) {
                        if (accountType == ObterexAccountType.LorlaBex) {
                            if (ObterexLoginHelp.getInstance().useOldLorlaBex()) {
                                BiUtil.biBindRole(ObterexSession.this.snsId, 0, error.toJsonString());
                            }
                            ObterexAccount.getInstance().bindKGAccountFailed(boundError);
                        } else
                            ObterexAccount.getInstance().bindOtherAccountFailed(boundError);
                    } else if ("login".equals(action)) {
                        ObterexAccount.getInstance().startNewGamesFailed(boundError);
                    }
                    ObterexAccount.getInstance().onBindAccountError(boundError);
                    return;
                }

                // Login failures on a session that was not yet Active. The method-specific hooks
                // get the raw error. onLoginError gets CreateNewAccountError for new_account, but
                // onSwitchAccountError always gets the raw error.
                if (!oldStateIsActive) {
                    String action = params.get("method");
                    if ("social_login".equals(action)) {
                        if (accountType == ObterexAccountType.LorlaBex) {
                            String actionType = params.get("action_type");
                            if ("token_login".equals(actionType)) {
                                KGLog.w(LOG_TAG, "[ObterexSession | authenticate | onError-2] ==> token login failed");
                                cacheKGTokenLoginFailed();
                                return;
                            }
                            if (ObterexLoginHelp.getInstance().useOldLorlaBex()) {
                                BiUtil.biSwitchRole(ObterexSession.this.snsId, 0, error.toJsonString());
                            }
                            ObterexAccount.getInstance().switchRoleFailed(error);
                        } else
                            ObterexAccount.getInstance().switchOtherSocialAccountFailed(error);
                    } else if ("bind".equals(action)) {
                        if (accountType == ObterexAccountType.LorlaBex) {
                            if (ObterexLoginHelp.getInstance().useOldLorlaBex()) {
                                BiUtil.biBindRole(ObterexSession.this.snsId, 0, error.toJsonString());
                            }
                            ObterexAccount.getInstance().bindKGAccountFailed(error);
                        } else
                            ObterexAccount.getInstance().bindOtherAccountFailed(error);
                    } else if ("login".equals(action)) {
                        ObterexAccount.getInstance().startNewGamesFailed(error);
                    }
                    if (!ObterexAccount.getInstance().isSwitchAccountLogin) {
                        ObterexAccount.getInstance().onLoginError(
                                "new_account".equals(action) ? ObterexError.CreateNewAccountError : error);
                    } else {
                        ObterexAccount.getInstance().onSwitchAccountError(error);
                    }

                } else if (error == ObterexError.InvalidAuthToken) {
                    String action = params.get("method");
                    if ("social_login".equals(action)) {
                        if (accountType == ObterexAccountType.LorlaBex) {
                            String actionType = params.get("action_type");
                            if ("token_login".equals(actionType)) {
                                KGLog.w(LOG_TAG, "[ObterexSession | authenticate | onError-3] ==> token login failed");
                                cacheKGTokenLoginFailed();
                                return;
                            }
                            if (ObterexLoginHelp.getInstance().useOldLorlaBex()) {
                                BiUtil.biSwitchRole(ObterexSession.this.snsId, 0, error.toJsonString());
                            }
                            ObterexAccount.getInstance().switchRoleFailed(ObterexError.SessionExpired);
                        } else {
                            ObterexAccount.getInstance().switchOtherSocialAccountFailed(ObterexError.SessionExpired);
                        }
                    } else if ("bind".equals(action)) {
                        if (accountType == ObterexAccountType.LorlaBex) {
                            if (ObterexLoginHelp.getInstance().useOldLorlaBex()) {
                                BiUtil.biBindRole(ObterexSession.this.snsId, 0, error.toJsonString());
                            }
                            ObterexAccount.getInstance().bindKGAccountFailed(ObterexError.SessionExpired);
                        } else
                            ObterexAccount.getInstance().bindOtherAccountFailed(ObterexError.SessionExpired);
                    } else if ("login".equals(action)) {
                        ObterexAccount.getInstance().startNewGamesFailed(ObterexError.SessionExpired);
                    }
                    ObterexAccount.getInstance().onBindAccountError(ObterexError.SessionExpired);
                } else {
                    String action = params.get("method");
                    if ("social_login".equals(action)) {
                        if (accountType == ObterexAccountType.LorlaBex) {
                            String actionType = params.get("action_type");
                            if ("token_login".equals(actionType)) {
                                KGLog.w(LOG_TAG, "[ObterexSession | authenticate | onError-4] ==> token login failed");
                                cacheKGTokenLoginFailed();
                                return;
                            }
                            if (ObterexLoginHelp.getInstance().useOldLorlaBex()) {
                                BiUtil.biSwitchRole(ObterexSession.this.snsId, 0, error.toJsonString());
                            }
                            ObterexAccount.getInstance().switchRoleFailed(error);
                        } else
                            ObterexAccount.getInstance().switchOtherSocialAccountFailed(error);
                    } else if ("bind".equals(action)) {
                        if (accountType == ObterexAccountType.LorlaBex) {
                            ObterexAccount.getInstance().bindKGAccountFailed(error);
                            if (ObterexLoginHelp.getInstance().useOldLorlaBex()) {
                                BiUtil.biBindRole(ObterexSession.this.snsId, 0, error.toJsonString());
                            }
                        } else
                            ObterexAccount.getInstance().bindOtherAccountFailed(error);
                    } else if ("login".equals(action)) {
                        ObterexAccount.getInstance().startNewGamesFailed(error);
                    }
                    ObterexAccount.getInstance().onBindAccountError(error);
                }
                // Reached by every branch that did not return earlier. The channel here comes from
                // the accountType parameter and is empty for non-social types.
                if (error == ObterexError.FailedToConnectToAccountServer) {
                    String channel = (accountType.getGroup() == ObterexAccountType.Group.Social)
                            ? accountType.getSocialPlatform() : "";

                    JSONObject extraParams = new JSONObject();
                    JsonUtil.put(extraParams, "error_code", error.getIntValue());
                    JsonUtil.put(extraParams, "error_message", error.getErrorMsg());
                    JsonUtil.put(extraParams, "url", RuntimeConstantsUtils.getPassportClientEndpoint());
                    JsonUtil.put(extraParams, "channel", channel);
                    ObterexBi.getInstance().traceMonitoringLog(params.get("method"), extraParams.toString());
                }
            }
        });
    }

    /**
     * The state is set to Opened first so the following login can authenticate. It then logs out
     * and starts a fresh LorlaBex login.
     */
    private void cacheKGTokenLoginFailed() {
        ObterexSession.this.state = State.Opened;
        ObterexAccount.getInstance().logout();
        ObterexAccount.getInstance().login(ObterexAccountType.LorlaBex);
    }

    /**
     * Stores the current time only when no non-zero timestamp is stored, so the first Active save
     * fixes the value and later saves keep it. For example, a stored 0 becomes the current millis,
     * and a stored 1234 stays 1234.
     */
    private void saveFirstLoginIfNeeded() {
        if (!isActive()) {
            return;
        }
        firstLoginMillis = LocalStorageUtils.retrieveLong(KEY_FIRST_LOGIN_MILLIS, 0);
        if (firstLoginMillis == 0) {
            KGLog.i(LOG_TAG, "[ObterexSession|saveFirstLoginIfNeeded] This is the first time the user logs in");
            firstLoginMillis = System.currentTimeMillis();
            LocalStorageUtils.save(KEY_FIRST_LOGIN_MILLIS, firstLoginMillis);
        }
    }

    /**
     * True only while the session is Active and no timestamp has been stored; because save()
     * stores one, this returns false after any save of an Active session.
     */
    public boolean isFirstLogin() {
        if (!isActive()) {
            return false;
        }
        firstLoginMillis = LocalStorageUtils.retrieveLong(KEY_FIRST_LOGIN_MILLIS, 0);
        return firstLoginMillis == 0;
    }

    public boolean isActive() {
        return state.equals(State.Active);
    }

    /**
     * Both Opened and Active count as opened, and only Closed does not.
     */
    public boolean isOpened() {
        return !state.equals(State.Closed);
    }

    public String getFpid() {
        return fpid;
    }

    public String getSessionKey() {
        return this.sessionKey;
    }

    public String getAuthToken() {
        return this.authToken;
    }

    public void setAuthToken(String authToken) {
        this.authToken = authToken;
    }

    public ObterexAccountType getAccountType() {
        return accountType;
    }

    public String getEmail() {
        return email;
    }

    public String getSnsPlatform() {
        return snsPlatform;
    }

    public String getSnsId() {
        return snsId;
    }

    public String getSnsName() {
        return snsName;
    }

    public String getSnsAccessToken() {
        return snsAccessToken;
    }

    public long getFirstLoginMillis() {
        return firstLoginMillis;
    }

    public void setState(State state) {
        this.state = state;
    }

    public void setExpireOn(long time) {
        this.expireOn = time;
    }

    public void setFromCache(boolean isFromCache) {
        this.isFromCache = isFromCache;
    }

    public void setFpid(String fpid) {
        this.fpid = fpid;
    }

    public void setGameId(String gameId) {
        this.gameId = gameId;
    }

    public boolean isNew() {
        return isNew;
    }

    public void setNew(boolean isNew) {
        this.isNew = isNew;
    }

    public void setSessionKey(String sessionKey) {
        this.sessionKey = sessionKey;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    /**
     * A null type is accepted and only logged; toJsonString then returns null, because name()
     * throws inside its catch-all block.
     */
    public void setAccountType(ObterexAccountType accountType) {
        if (accountType == null) {
            KGLog.w(LOG_TAG, "[ObterexSession|setAccountType] DebugAccountType ObterexSession setAccountType accountType = null");
        }
        this.accountType = accountType;
    }

    public void setSnsAccessToken(String snsAccessToken) {
        this.snsAccessToken = snsAccessToken;
    }

    public void setSnsId(String snsId) {
        this.snsId = snsId;
    }

    public void setSnsName(String snsName) {
        this.snsName = snsName;
    }

    public void setSnsPlatform(String snsPlatform) {
        this.snsPlatform = snsPlatform;
    }

    /**
     * A null list is ignored. Overwrite mode empties the map first; otherwise entries are merged,
     * and a later entry of the same type replaces an earlier one.
     */
    public void updateSocialInfo(List<SocialUserData> accounts, boolean isOverwriteAll) {
        if (accounts == null || socialInfoMap == null) {
            return;
        }
        if (isOverwriteAll) {
            socialInfoMap.clear();
        }
        for (SocialUserData user : accounts) {
            socialInfoMap.put(user.getType(), user);
        }
    }

    /**
     * Returns null for a type with no entry.
     */
    public SocialUserData getSocialInfo(SocialType socialType) {
        if (socialInfoMap != null) {
            return socialInfoMap.get(socialType);
        }
        return null;
    }

    @Override
    public String toString() {
        // expireOn is printed as a decimal number and isNew as true or false.
        return String.format("{fpid=%s, authToken=%s, expires=%d, isNew=%b}", fpid, authToken, expireOn, isNew);
    }

    /**
     * The auth token is written under the key session_key, and isNew as "1" or "0". org.json's put
     * with a null value removes the key, so null fields are left out. Any exception, including the
     * one from a null accountType, is logged and makes the method return null.
     */
    public String toJsonString() {
        if (accountType == null) {
            KGLog.w(LOG_TAG, "[ObterexSession|toJsonString] DebugAccountType ObterexSession toJsonString accountType = null");
        }
        JSONObject json = new JSONObject();
        try {
            json.put("fpid", fpid);
            if (authToken != null) {
                json.put("session_key", authToken);
            }
            json.put("game_id", gameId);
            json.put("email", email);
            json.put("expire_on", expireOn);
            json.put("account_type", accountType.name());
            json.put("sns_platform", snsPlatform);
            json.put("sns_id", snsId);
            json.put("sns_name", snsName);
            json.put("is_new_user", isNew ? "1" : "0");
            return json.toString();
        } catch (Throwable e) {
            Log.w(LOG_TAG, "session to json error", e);
        }
        return null;
    }

    /**
     * Drops the identity of the last login; the account type stays, for the next login.
     */
    protected void clear() {
        fpid = null;
        authToken = null;
        sessionKey = null;
        email = null;
        isNew = false;
        snsId = null;
        snsName = null;
        snsPlatform = null;
        snsAccessToken = null;
    }

    /**
     * A single-method callback that reports whether a session refresh succeeded.
     */
    public interface OnRefreshSessionListener {
        void refreshSessionFinish(boolean success);
    }

}
