package com.obterex.sdk.social;

import android.content.Intent;
import android.os.Bundle;

import com.lorlabex.sharesdk.KGShareSDK;
import com.lorlabex.sharesdk.OnShareSDKCallback;
import com.lorlabex.tools.KGLog;
import com.obterex.sdk.account.ObterexAccountType;
import com.obterex.sdk.social.googleplus.ObterexGoogleplusHelper;
import com.obterex.sdk.social.twitter.ObterexTwitterHelper;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The social helpers by platform code, and the share SDK's answers handed to the callback that
 * is registered for their platform.
 */
public final class ObterexSocial {

    private static final String LOG_TAG = "sdk-log-ObterexSocial";
    private static final ObterexSocial INSTANCE = new ObterexSocial();

    private final Map<String, BaseSocialHelper> helpers = new LinkedHashMap<>();
    private final Map<String, OnShareSDKCallback> shareSDKCallbacks = new HashMap<>();

    public static ObterexSocial getInstance() {
        return INSTANCE;
    }

    /**
     * config maps a platform code ("gp", "twitter") to its helper's config; a helper that fails
     * to initialise is left out.
     */
    public void initialize(JSONObject config) {
        helpers.clear();
        KGShareSDK.getInstance().setOnShareSDKCallback(this::onShareSDKCallback);
        if (config == null) {
            return;
        }
        Iterator<String> platforms = config.keys();
        while (platforms.hasNext()) {
            String platform = platforms.next();
            BaseSocialHelper helper = "gp".equals(platform) ? ObterexGoogleplusHelper.getInstance()
                    : "twitter".equals(platform) ? ObterexTwitterHelper.getInstance() : null;
            try {
                helper.initialize(config.optJSONObject(platform));
                helpers.put(platform, helper);
            } catch (Exception e) {
                KGLog.w(LOG_TAG, "[ObterexSocial|initialize] no helper for " + platform, e);
            }
        }
    }

    /**
     * The helper of a social type, or null when the SDK has none.
     */
    public BaseSocialHelper getHelper(ObterexAccountType type) {
        return type == null ? null : helpers.get(type.getSocialPlatform());
    }

    public Iterable<String> getPlatforms() {
        return helpers.keySet();
    }

    public void registerShareSDKCallback(String platform, OnShareSDKCallback callback) {
        shareSDKCallbacks.put(platform, callback);
    }

    public void unregisterShareSDKCallback(String platform) {
        shareSDKCallbacks.remove(platform);
    }

    private void onShareSDKCallback(JSONObject result) {
        OnShareSDKCallback callback = shareSDKCallbacks.get(result.optString("social_type"));
        if (callback != null) {
            callback.onShareSDKCallback(result);
        }
    }

    /**
     * The "Social.logout" route: bundle's "social_type" is an ObterexAccountType name.
     */
    public void logout(Bundle bundle) {
        BaseSocialHelper helper = getHelper(ObterexAccountType.fromString(bundle.getString("social_type")));
        if (helper != null) {
            helper.logout();
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        for (BaseSocialHelper helper : helpers.values()) {
            helper.onActivityResult(requestCode, resultCode, data);
        }
    }
}
