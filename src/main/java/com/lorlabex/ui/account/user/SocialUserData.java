/*
 * Holds which social platform a user's data belongs to, fixed when constructed.
 */
package com.lorlabex.ui.account.user;

public class SocialUserData {

    private final SocialType type;

    public SocialUserData(SocialType type) {
        this.type = type;
    }

    public SocialType getType() {
        return type;
    }
}
