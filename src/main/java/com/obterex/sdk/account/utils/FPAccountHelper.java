package com.obterex.sdk.account.utils;

import com.obterex.sdk.utils.LocalStorageUtils;

import org.json.JSONException;
import org.json.JSONObject;

public final class FPAccountHelper {

    private static final String KEY_PLATFORM_ID = "platform_id";

    /**
     * Keeps the platform id of the last login with its fpid; nulls drop it.
     */
    public static void savePlatformId(String platformId, String fpid) throws JSONException {
        if (platformId == null) {
            LocalStorageUtils.wipe(KEY_PLATFORM_ID);
            return;
        }
        LocalStorageUtils.save(KEY_PLATFORM_ID, new JSONObject().put("platform_id", platformId).put("fpid", fpid).toString());
    }
}
