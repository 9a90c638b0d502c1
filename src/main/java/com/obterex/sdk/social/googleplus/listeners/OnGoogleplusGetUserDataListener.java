/*
 * A callback for fetching a Google sign-in user's data: onSuccess receives the SocialUser, onError
 * the SDK error.
 */
package com.obterex.sdk.social.googleplus.listeners;

import com.obterex.sdk.ObterexError;
import com.obterex.sdk.social.SocialUser;

public interface OnGoogleplusGetUserDataListener {

    void onSuccess(SocialUser user);

    void onError(ObterexError error);
}
