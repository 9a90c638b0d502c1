package com.obterex.sdk.account.utils;

import com.obterex.sdk.account.ObterexAccountType;

public final class SdkTool {

    /**
     * The tracking name of a type: its platform code for a social type ("twitter", "gp"), else
     * its lowercase name; "" for none.
     */
    public static String toBiName(ObterexAccountType type) {
        if (type == null) {
            return "";
        }
        return type.getGroup() == ObterexAccountType.Group.Social ? type.getSocialPlatform() : type.name().toLowerCase();
    }
}
