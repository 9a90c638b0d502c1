/*
 * Signs users in to Twitter through the share SDK, using a single shared helper. login registers a
 * callback keyed by the platform name, then asks the share SDK to authorize with that social_type.
 * The callback unregisters itself and reads the response code: code 0 with type "auth" becomes a
 * SocialUser carrying a Base64 token, and codes 1001 and 1002 and parse errors become errors. Each
 * outcome is reported both to AccountEagle and to the caller's callback. The class keeps no
 * sign-in state, so logout does nothing and isUserLoggedIn always returns false.
 */
package com.obterex.sdk.social.twitter;

import android.util.Base64;
import android.util.Log;

import com.obterex.sdk.ObterexCallback;
import com.obterex.sdk.ObterexError;
import com.obterex.sdk.account.ObterexAccountType;
import com.obterex.sdk.account.eagle.AccountEagle;
import com.obterex.sdk.social.BaseSocialHelper;
import com.obterex.sdk.social.ObterexSocial;
import com.obterex.sdk.social.SocialUser;
import com.lorlabex.sharesdk.KGShareSDK;
import com.lorlabex.sharesdk.OnShareSDKCallback;
import com.lorlabex.tools.JsonUtil;
import com.lorlabex.tools.KGLog;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ObterexTwitterHelper extends BaseSocialHelper {

    // Logs the library build info.
    static {
        Log.d("CI_Version", "DW SDK lib:com.obterex.sdk.social.twitter,Version:local-build,commitId:a58c3adbd36e7e7ddb615bcf4d5a8d63fd2e02b4,buildTime:2023.09.04-14:51:18");
    }

    /**
     * Created lazily on the first getInstance call.
     */
    private static ObterexTwitterHelper instance;
    public static ObterexTwitterHelper getInstance() {
        if (instance == null) {
            instance = new ObterexTwitterHelper();
        }
        return instance;
    }

    @Override
    public void initialize(JSONObject helperConfig) throws Exception {
        // Only the first config is kept; no client or connection is set up here.
        if (isHelperInitialized()) {
            return;
        }

        super.helperConfig = helperConfig;
        helperInitialized = true;
    }

    @Override
    public void login(final ObterexCallback loginCallback) {
        // The callback is registered before auth is started so the response has a receiver; it is
        // keyed by "twitter", the name also sent as social_type.
        ObterexSocial.getInstance().registerShareSDKCallback(getPlatformName(), new OnShareSDKCallback() {
            @Override
            public void onShareSDKCallback(JSONObject jobj) {
                KGLog.i("[sdk-log]", "[ObterexTwitterHelper|login|onShareSDKCallback]==> code: ", jobj == null ? null : jobj.opt("code"));
                // Removing the callback first means each registration handles one response; every
                // login registers again.
                ObterexSocial.getInstance().unregisterShareSDKCallback(getPlatformName());
                try {
                    // getInt throws JSONException when code is missing, which the catch below
                    // reports as a user-data failure.
                    int code = jobj.getInt("code");
                    if (code == 0) {
                        JSONObject data = jobj.getJSONObject("data");
                        if ("auth".equals(data.getString("type"))) {

                            JSONObject socialVerifyInfo = data.getJSONObject("social_verify_info");

                            // The token object carries only the OAuth token and secret.
                            JSONObject jsonObject = new JSONObject();
                            JsonUtil.put(jsonObject, "oauth_token", socialVerifyInfo.getString("oauth_token"));
                            JsonUtil.put(jsonObject, "oauth_token_secret", socialVerifyInfo.getString("oauth_token_secret"));

                            // For {"oauth_token":"a","oauth_token_secret":"b"} the JSON text is
                            // Base64-encoded without line breaks, and this string serves as the
                            // token for AccountEagle and SocialUser.
                            String token = Base64.encodeToString(jsonObject.toString().getBytes(), Base64.NO_WRAP);
                            JSONObject socialInfo = data.getJSONObject("social_info");
                            // optString yields an empty string for a missing user_id or
                            // screen_name, while the getString calls above throw.
                            String userId = socialInfo.optString("user_id");
                            String userName = socialInfo.optString("screen_name");

                            AccountEagle.socialAuth(AccountEagle.authInfo(ObterexAccountType.Twitter, userId, token), true, 0, "ok");

                            SocialUser user = new SocialUser(userId, null, userName, null, null, token);
                            loginCallback.onSuccess(user.toJson());
                        }
                    } else if (code == 1002) {
                        int errorCode = ObterexError.TwitterUserCanceledAction.getIntValue();
                        String errorMsg = ObterexError.TwitterUserCanceledAction.getErrorMsg();
                        AccountEagle.socialAuth(AccountEagle.authInfo(ObterexAccountType.Twitter, null, null), false, errorCode, errorMsg);
                        loginCallback.onError(ObterexError.TwitterUserCanceledAction);
                    } else if (code == 1001) {
                        int errorCode = ObterexError.TwitterGetUserDataFailed.getIntValue();
                        String errorMsg = ObterexError.TwitterGetUserDataFailed.getErrorMsg();
                        AccountEagle.socialAuth(AccountEagle.authInfo(ObterexAccountType.Twitter, null, null), false, errorCode, errorMsg);
                        loginCallback.onError(ObterexError.TwitterGetUserDataFailed);
                    }
                } catch (JSONException e) {
                    KGLog.w("[sdk-log]", "[ObterexTwitterHelper|onShareSDKCallback]==> shareSDK callback data parse failed", e);
                    int errorCode = ObterexError.TwitterGetUserDataFailed.getIntValue();
                    String errorMsg = ObterexError.TwitterGetUserDataFailed.getErrorMsg();
                    AccountEagle.socialAuth(AccountEagle.authInfo(ObterexAccountType.Twitter, null, null), false, errorCode, errorMsg);
                    loginCallback.onError(ObterexError.TwitterGetUserDataFailed);
                }

            }
        });

        Map<String, String> params = new HashMap<>();
        params.put("social_type", getPlatformName());
        // Only social_type is sent; the result comes back through the callback registered above.
        KGShareSDK.getInstance().auth(params);
    }

    @Override
    public void logout() {

    }

    @Override
    public boolean isUserLoggedIn() {
        return false;
    }

    @Override
    public String getPlatformName() {
        return "twitter";
    }
}
