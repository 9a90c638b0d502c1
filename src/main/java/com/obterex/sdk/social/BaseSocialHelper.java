package com.obterex.sdk.social;

import android.content.Intent;

import com.obterex.sdk.ObterexCallback;

import org.json.JSONObject;

/**
 * A social platform's sign-in, created and initialised by ObterexSocial from the settings.
 */
public abstract class BaseSocialHelper {

    protected JSONObject helperConfig;
    protected boolean helperInitialized;

    protected boolean isHelperInitialized() {
        return helperInitialized;
    }

    public void setInitialized(boolean initialized) {
        helperInitialized = initialized;
    }

    public abstract void initialize(JSONObject helperConfig) throws Exception;

    /**
     * Signs a user in; the callback gets the user's JSON (SocialUser.toJson) or the error.
     */
    public abstract void login(ObterexCallback callback);

    public abstract void logout();

    public abstract boolean isUserLoggedIn();

    /**
     * The platform code, as ObterexAccountType.getSocialPlatform gives it.
     */
    public abstract String getPlatformName();

    /**
     * A result that the host activity hands on; helpers that start an activity override it.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public void onDestroy() {
    }
}
