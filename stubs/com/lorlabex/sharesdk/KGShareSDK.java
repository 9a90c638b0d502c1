// Stand-in for the share SDK that signs in with Twitter (not served by any registry). auth answers,
// on the main looper, with the account that the host set for the platform, or with code 1002
// (cancelled) when none is set; the tokens are made fresh for each sign-in.
package com.lorlabex.sharesdk;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public final class KGShareSDK {

    private static final KGShareSDK INSTANCE = new KGShareSDK();

    private final Map<String, String[]> accounts = new HashMap<>();
    private OnShareSDKCallback callback;

    public static KGShareSDK getInstance() {
        return INSTANCE;
    }

    /**
     * Hears every answer; each carries its "social_type".
     */
    public void setOnShareSDKCallback(OnShareSDKCallback callback) {
        this.callback = callback;
    }

    /**
     * The host's part: the account that signs in on socialType from now on; a null userId signs
     * nobody in (the user cancels).
     */
    public void setSignInAccount(String socialType, String userId, String screenName) {
        if (userId == null) {
            accounts.remove(socialType);
        } else {
            accounts.put(socialType, new String[]{userId, screenName});
        }
    }

    public void auth(Map<String, String> params) {
        final String socialType = params.get("social_type");
        final String[] account = accounts.get(socialType);
        new Handler(Looper.getMainLooper()).post(() -> {
            try {
                JSONObject result = new JSONObject().put("social_type", socialType);
                if (account == null) {
                    result.put("code", 1002);
                } else {
                    JSONObject verify = new JSONObject().put("oauth_token", UUID.randomUUID().toString())
                            .put("oauth_token_secret", UUID.randomUUID().toString());
                    JSONObject info = new JSONObject().put("user_id", account[0]).put("screen_name", account[1]);
                    result.put("code", 0).put("data", new JSONObject().put("type", "auth")
                            .put("social_verify_info", verify).put("social_info", info));
                }
                if (callback != null) {
                    callback.onShareSDKCallback(result);
                }
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        });
    }
}
