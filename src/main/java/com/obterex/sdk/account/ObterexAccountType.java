/*
 * Lists the account kinds a user can sign in with, each tied to a Group that names its API action
 * and to a short platform code. Kinds that are not social all share the code "fp". fromString maps
 * a name or a code to a kind. fromIntType and toIntType convert between a kind and its numeric
 * code through the same ordered table, which has gaps for unused codes.
 */
package com.obterex.sdk.account;

import com.lorlabex.tools.KGLog;

import java.util.Arrays;
import java.util.List;

public enum ObterexAccountType {
    Express(Group.Express),
    Email(Group.Email),
    Mobile(Group.Mobile),
    Facebook(Group.Social, "fb"),
    VK(Group.Social, "vk"),
    WeChat(Group.Social, "wx"),
    GooglePlus(Group.Social, "gp"),
    LorlaBex(Group.Social, "kg"),
    Twitter(Group.Social, "twitter"),
    HW(Group.Social, "hw"),
    ;

    public enum Group {
        Express("express_signin"),
        Email("signin"),
        Mobile("todo"),
        Social("login_with_sns"),
        ;
        /**
         * API action name read through getApi; every Social kind shares "login_with_sns".
         */
        private final String api;

        Group(String api) {
            this.api = api;
        }
    }

    private final Group group;
    private final String platform;

    ObterexAccountType(Group group) {
        this.group = group;
        // Kinds built without a platform report "fp" from getSocialPlatform.
        platform = "fp";
    }

    ObterexAccountType(Group group, String platform) {
        this.group = group;
        this.platform = platform;
    }

    public Group getGroup() {
        return group;
    }

    /**
     * Resolved through the group: Express gives "express_signin" and Twitter gives
     * "login_with_sns".
     */
    public String getApi() {
        return group.api;
    }

    public String getSocialType() {
        if (group.equals(Group.Social)) {
            // Returns the constant name itself, such as "GooglePlus", not its short code; other
            // groups give null.
            return name();
        } else {
            return null;
        }
    }

    public String getSocialPlatform() {
        return platform;
    }
    public static ObterexAccountType fromString(String value) {
        if (null == value) {
            KGLog.w("ObterexAccountType", "DebugAccountType ObterexAccountType fromString name = null");
            return null;
        }
        // Matching ignores case and accepts either the full name or the short code, so "FB" and
        // "facebook" both give Facebook; any other text gives null.
        switch (value.toLowerCase()) {
            case "express":
                return Express;
            case "email":
                return Email;
            case "mobile":
                return Mobile;
            case "facebook":
            case "fb":
                return Facebook;
            case "vk":
                return VK;
            case "wechat":
            case "wx":
                return WeChat;
            case "googleplus":
            case "gp":
                return GooglePlus;
            case "lorlabex":
            case "kg":
                return LorlaBex;
            case "twitter":
                return Twitter;
            case "hw":
                return HW;
        }
        return null;
    }


    /**
     * from int type
     *
     * @param index 下标
     * @return ObterexAccountType
     */
    public static ObterexAccountType fromIntType(int index) {
        // The array position is the numeric type code, for example 7 gives LorlaBex, 11 Twitter
        // and 13 HW. Null slots and Mobile have no type. An index outside 0 to 13 throws
        // ArrayIndexOutOfBoundsException.
        ObterexAccountType[] accountTypes = {
                Express,
                Email,
                Facebook,
                VK,
                WeChat,
                GooglePlus,
                null, // reserved
                LorlaBex,
                null, // reserved
                null, // reserved
                null, // reserved
                Twitter,
                null,
                HW
        };
        return accountTypes[index];
    }


    /**
     * to int type
     * @param type ObterexAccountType
     * @return int
     */
    public static int toIntType(ObterexAccountType type) {
        // Must keep the same order as the array in fromIntType so the two conversions invert each
        // other; the list is rebuilt on every call.
        List<ObterexAccountType> ACCOUNT_TYPES = Arrays.asList(
                Express,
                Email,
                Facebook,
                VK,
                WeChat,
                GooglePlus,
                null, // reserved
                LorlaBex,
                null, // reserved
                null, // reserved
                null, // reserved
                Twitter,
                null,
                HW
        );
        // indexOf returns the first match, so Mobile yields -1 and a null argument yields 6, the
        // first reserved slot.
        return ACCOUNT_TYPES.indexOf(type);
    }

}
