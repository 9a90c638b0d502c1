package com.obterex.sdk;

import android.app.Activity;
import android.content.Intent;

import com.lorlabex.tools.JsonUtil;
import com.lorlabex.tools.KGLog;
import com.lorlabex.tools.KGTools;
import com.obterex.sdk.account.ObterexAccount;
import com.obterex.sdk.account.ObterexLoginHelp;
import com.obterex.sdk.social.ObterexSocial;
import com.obterex.sdk.utils.ContextUtils;
import com.obterex.sdk.utils.RuntimeConstantsUtils;

import org.json.JSONObject;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

/**
 * The SDK's start: Unity calls install first, with the game's activity, id, key and settings.
 */
public final class ObterexSdk {

    private static final String LOG_TAG = "sdk-log-ObterexSdk";

    public static boolean accountSessionRefreshable;
    public static JSONObject googleClientIdJobj;

    private static String packageChannel;
    private static final Map<String, Object> API_MODULES = new HashMap<>();

    /**
     * settings is a JSON object: "passport_endpoint" (required), "package_channel",
     * "session_refreshable", "use_ui_account", "use_old_lorlabex", "google_client_ids" (package
     * channel -> Google client id) and "social" (platform code -> that helper's config, e.g.
     * "gp", "twitter").
     */
    public static void install(Activity activity, String gameId, String gameKey, String settings) {
        JSONObject settingsObj = JsonUtil.buildJSONObject(settings);
        KGTools.setActivity(activity);
        ContextUtils.setGame(gameId, gameKey);
        RuntimeConstantsUtils.setPassportClientEndpoint(settingsObj.optString("passport_endpoint"));
        packageChannel = settingsObj.optString("package_channel", null);
        accountSessionRefreshable = settingsObj.optBoolean("session_refreshable");
        googleClientIdJobj = settingsObj.optJSONObject("google_client_ids");
        ObterexAccount.getInstance().isUseUIAccount = settingsObj.optBoolean("use_ui_account");
        ObterexLoginHelp.getInstance().setUseOldLorlaBex(settingsObj.optBoolean("use_old_lorlabex"));

        ObterexSocial social = ObterexSocial.getInstance();
        social.initialize(settingsObj.optJSONObject("social"));
        API_MODULES.put("Social", social);
        KGLog.i(LOG_TAG, "[ObterexSdk|install] game: ", gameId, ", channel: ", packageChannel);
    }

    /**
     * The Unity activity hands its results on here.
     */
    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
        ObterexSocial.getInstance().onActivityResult(requestCode, resultCode, data);
    }

    public static String getPackageChannel() {
        return packageChannel;
    }

    /**
     * Calls "Module.method" on the module that install registered, for example "Social.logout"
     * with a Bundle. An unknown module or method is logged and skipped.
     */
    public static void callApi(String api, Class<?>[] parameterTypes, Object... args) {
        String[] parts = api.split("\\.", 2);
        Object module = API_MODULES.get(parts[0]);
        try {
            Method method = module.getClass().getMethod(parts[1], parameterTypes);
            method.invoke(module, args);
        } catch (Exception e) {
            KGLog.w(LOG_TAG, "[ObterexSdk|callApi] failed: " + api, e);
        }
    }

    public static void logUserLogin(String fpid) {
        KGLog.i(LOG_TAG, "[ObterexSdk|logUserLogin] fpid: ", fpid);
    }

    public static void logNewUser(String fpid) {
        KGLog.i(LOG_TAG, "[ObterexSdk|logNewUser] fpid: ", fpid);
    }
}
