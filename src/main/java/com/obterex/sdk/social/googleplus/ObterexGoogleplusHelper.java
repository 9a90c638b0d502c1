/*
 * Signs users in with Google through a single shared helper that owns one Google API client.
 * initialize reads the client id, which a per-channel entry can override, and builds and connects
 * a client that asks for an ID token and email. login clears any default account and launches the
 * sign-in activity. onActivityResult then turns the result into a SocialUser, reports it to
 * AccountEagle and hands its JSON to the stored callback. isUserLoggedIn and getUserData read that
 * cached user. setInitialized(false) and onDestroy disconnect the client.
 */
package com.obterex.sdk.social.googleplus;

import android.content.Intent;
import android.util.Log;

import com.obterex.sdk.ObterexCallback;
import com.obterex.sdk.ObterexError;
import com.obterex.sdk.ObterexSdk;
import com.obterex.sdk.account.ObterexAccountType;
import com.obterex.sdk.account.eagle.AccountEagle;
import com.obterex.sdk.bi.ObterexBi;
import com.obterex.sdk.social.BaseSocialHelper;
import com.obterex.sdk.social.SocialUser;
import com.obterex.sdk.social.googleplus.listeners.OnGoogleplusGetUserDataListener;
import com.obterex.sdk.utils.ContextUtils;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.lorlabex.tools.KGLog;

import org.json.JSONObject;

/**
 * Handles authorization through Google Sign-In.
 */
public class ObterexGoogleplusHelper extends BaseSocialHelper implements GoogleApiClient.OnConnectionFailedListener{
    // Logs the library build info.
    static {
        Log.d("CI_Version", "DW SDK lib:com.obterex.sdk.social.googleplus,Version:local-build,commitId:a58c3adbd36e7e7ddb615bcf4d5a8d63fd2e02b4,buildTime:2023.09.04-14:50:46");
    }

    private static final String LOG_TAG = ObterexGoogleplusHelper.class
            .getSimpleName();

    /**
     * Created eagerly, so every caller shares the client, the cached user and the pending callback
     * held in the fields below.
     */
    private final static ObterexGoogleplusHelper instance = new ObterexGoogleplusHelper();

    public static ObterexGoogleplusHelper getInstance() {
        return instance;
    }

    /**
     * Sign-in into google
     * session
     */
    private GoogleApiClient googleApiClient;

    private SocialUser user;
    private ObterexCallback loginCallback;
    /**
     * Holds the config value, or the channel-specific value that replaces it in initialize, and is
     * cleared by setInitialized(false).
     */
    private String clientId;

    /**
     * Passed to startActivityForResult and matched in onActivityResult, which ignores every other
     * request code.
     */
    private static final int RC_SIGN_IN = 9001;

    @Override
    public void initialize(JSONObject helperConfig) throws Exception {
        // Later calls return here, so the first config is kept and the client is built only once.
        if (isHelperInitialized()) {
            return;
        }

        // getString throws JSONException when client_id is absent, so initialize fails before any
        // client exists.
        clientId = helperConfig.getString("client_id");
        try {
            // If the package channel has an entry in googleClientIdJobj, that id wins; for channel
            // "x" mapped to "id2", clientId becomes "id2". Any exception in this lookup is printed
            // and the config id is kept.
            if (ObterexSdk.getPackageChannel() != null && ObterexSdk.googleClientIdJobj != null && ObterexSdk.googleClientIdJobj.has(ObterexSdk.getPackageChannel())) {
                clientId = ObterexSdk.googleClientIdJobj.getString(ObterexSdk.getPackageChannel());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        KGLog.i(LOG_TAG, "[ObterexGoogleplusHelper] requestIdToken clientId = " + clientId);
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(clientId)
                .requestEmail()
                .build();

        // The client is bound to whichever activity is current when initialize runs.
        googleApiClient = new GoogleApiClient.Builder(ContextUtils.getCurrentActivity())
                .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                .build();
        // connect is asynchronous, which is why login and isUserLoggedIn check isConnected instead
        // of assuming a connection.
        googleApiClient.connect();

        // The config and the flag are set only after the client is built, so an exception above
        // leaves the helper uninitialized.
        super.helperConfig = helperConfig;
        helperInitialized = true;
    }

    @Override
    public void setInitialized(boolean initialized) {
        try {
            // The base class is updated first; only a false value goes on to clear the client id
            // and disconnect, and the client object itself is kept.
            super.setInitialized(initialized);

            if (initialized) {
                return;
            }
            clientId = null;

            if (googleApiClient != null && googleApiClient.isConnected()) {
                googleApiClient.disconnect();
            }
        } catch (Throwable tr) {
            // Errors are logged here, not rethrown to the caller.
            Log.w(LOG_TAG, "setInitialized error", tr);
        }
    }

    @Override
    public void login(ObterexCallback loginCallback) {
        // Clears the client's default account before each sign-in so the previous account is not
        // reused; requires initialize to have built the client. Only a connected client can clear
        // it; one that is not connected (still connecting, or after onDestroy) connects instead.
        if (googleApiClient.isConnected()) {
            googleApiClient.clearDefaultAccountAndReconnect();
        } else {
            googleApiClient.connect();
        }
        // The callback is stored before the sign-in screen opens, so onActivityResult and
        // onConnectionFailed can reply to it; a later login replaces it.
        this.loginCallback = loginCallback;
        Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(googleApiClient);
        // The outcome arrives through onActivityResult with RC_SIGN_IN.
        ContextUtils.getCurrentActivity().startActivityForResult(signInIntent, RC_SIGN_IN);
    }


    @Override
    public void logout() {
        // The sign-out result is only logged; the cached user is cleared at once.
        user = null;
        // signOut completes asynchronously, after this method has already returned.
        Auth.GoogleSignInApi.signOut(googleApiClient).setResultCallback(new ResultCallback<Status>() {
            @Override
            public void onResult(Status status) {
                KGLog.w(LOG_TAG, "[ObterexGoogleplusHelper|logout|onResult]==> " + status.toString());
            }
        });
    }

    @Override
    public boolean isUserLoggedIn() {
        // A connected client and a user, which only a successful sign-in result sets and logout
        // clears.
        return this.googleApiClient != null && this.googleApiClient.isConnected() && user != null;
    }

    /**
     * Passes the signed-in user to the listener, or an error if the client is
     * not connected or no one is signed in.
     *
     * @param getUserDataListener receives the user or the error
     */
    public void getUserData(OnGoogleplusGetUserDataListener getUserDataListener) {
        if (!isUserLoggedIn()) {
            int errorCode = ObterexError.GooglePlusCurrentPersonIsNull.getIntValue();
            String errorMsg = ObterexError.GooglePlusCurrentPersonIsNull.getErrorMsg();
            // The failure is recorded with AccountEagle under empty auth info before the listener
            // is told.
            AccountEagle.socialAuth(AccountEagle.authInfo(ObterexAccountType.GooglePlus, null, null), false, errorCode, errorMsg);
            getUserDataListener.onError(ObterexError.GooglePlusCurrentPersonIsNull);
        } else {
            getUserDataListener.onSuccess(user);
        }
    }

    /**
     * Called if GooglePlus connection failed
     */
    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        KGLog.i(LOG_TAG, "[ObterexGoogleplusHelper|onConnectionFailed]==> onConnectionFailed: " + connectionResult);
        int errorCode = ObterexError.GooglePlusConnectionFailed.getIntValue();
        String errorMsg = ObterexError.GooglePlusConnectionFailed.getErrorMsg();
        // Reports to AccountEagle and to the stored login callback with the same error used for a
        // failed sign-in result.
        AccountEagle.socialAuth(AccountEagle.authInfo(ObterexAccountType.GooglePlus, null, null), false, errorCode, errorMsg);
        loginCallback.onError(ObterexError.GooglePlusConnectionFailed);
        ObterexBi.getInstance().traceSDKLogEvent(ObterexBi.SDKLogLevel.error, "[ObterexGoogleplusHelper] onConnectionFailed = " + connectionResult.toString());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        KGLog.w(LOG_TAG, "[ObterexGoogleplusHelper|onActivityResult]==> " + requestCode);

        if (requestCode == RC_SIGN_IN) {
            GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
            // A null result and an unsuccessful one are handled alike, both as
            // GooglePlusConnectionFailed.
            if (result != null && result.isSuccess()) {
                GoogleSignInAccount account = result.getSignInAccount();

                String userId = account.getId();
                String name = account.getDisplayName();
                String emailAddress = account.getEmail();
                String idToken = account.getIdToken();
                // The photo is optional, so imageUrl stays null for accounts without one.
                String imageUrl = null;
                if (account.getPhotoUrl() != null) {
                    imageUrl = account.getPhotoUrl().toString();
                }

                // The fourth constructor argument is passed as null; the ID token is kept with the
                // user.
                user = new SocialUser(userId, imageUrl, name, null, emailAddress, idToken);
                KGLog.i(LOG_TAG, "Google Plus Login Success userId = " + userId);

                // Success is reported with the account id and ID token before the callback
                // receives the user's JSON.
                AccountEagle.socialAuth(AccountEagle.authInfo(ObterexAccountType.GooglePlus, userId, idToken), true, 0, "ok");
                loginCallback.onSuccess(user.toJson());

            } else {
                int errorCode = ObterexError.GooglePlusConnectionFailed.getIntValue();
                String errorMsg = ObterexError.GooglePlusConnectionFailed.getErrorMsg();
                AccountEagle.socialAuth(AccountEagle.authInfo(ObterexAccountType.GooglePlus, null, null), false, errorCode, errorMsg);
                loginCallback.onError(ObterexError.GooglePlusConnectionFailed);
                ObterexBi.getInstance().traceSDKLogEvent(ObterexBi.SDKLogLevel.error, "[ObterexGoogleplusHelper] onActivityResult GoogleSignInResult result error");
            }
        }
    }

    @Override
    public void onDestroy() {
        // Only a connected client is disconnected; user is left set, but isUserLoggedIn turns
        // false once the connection is gone.
        if (googleApiClient != null && googleApiClient.isConnected()) {
            googleApiClient.disconnect();
        }
    }

    @Override
    public String getPlatformName() {
        return "gp";
    }

}
