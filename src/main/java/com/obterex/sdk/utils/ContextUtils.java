/*
 * Static holder of SDK-wide state: the game id and key set at install, one shared User record
 * changed in place, and the current activity taken from KGTools. The game values stay null until
 * setGame runs.
 */
package com.obterex.sdk.utils;

import android.app.Activity;

import com.lorlabex.tools.KGTools;

public final class ContextUtils {

    /**
     * One instance for the whole process. Every caller gets this same object, so an update is seen
     * by all of them.
     */
    private static final User CURRENT_USER = new User();
    private static String gameId;
    private static String gameKey;

    /**
     * The user of the last login, as the passport server describes it.
     */
    public static final class User {
        private String socialType;
        private String snsId;
        private String email;
        private String createdTs;

        /**
         * Overwrites all four fields together, nulls included, so a value that is not passed
         * clears the old one.
         */
        public void update(String socialType, String snsId, String email, String createdTs) {
            this.socialType = socialType;
            this.snsId = snsId;
            this.email = email;
            this.createdTs = createdTs;
        }
    }

    /**
     * Set by ObterexSdk.install.
     */
    public static void setGame(String id, String key) {
        gameId = id;
        gameKey = key;
    }

    public static Activity getCurrentActivity() {
        return KGTools.getActivity();
    }

    public static User getCurrentUser() {
        return CURRENT_USER;
    }

    public static String getGameId() {
        return gameId;
    }

    public static String getGameKey() {
        return gameKey;
    }
}
