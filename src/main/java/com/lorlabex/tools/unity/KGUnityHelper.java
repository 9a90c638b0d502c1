/*
 * Routes keyed string data from native code to Unity, holding it back until Unity has registered a
 * handler for that key. updateData hands the work to ThreadUtil.runOnUI; data for a key with a
 * registered handler is wrapped in JSON and sent at once through UnityBridge, while other data is
 * cached, a later value replacing an earlier one. setUpdateNativeDataHandler marks a key as
 * listened to and immediately sends any cached value for it. sendToUnity is a separate direct
 * pass-through to a named Unity object and method.
 */
package com.lorlabex.tools.unity;

import androidx.collection.ArrayMap;

import com.lorlabex.tools.JsonUtil;
import com.lorlabex.tools.KGLog;
import com.lorlabex.tools.ThreadUtil;

import org.json.JSONObject;

public final class KGUnityHelper {

    /**
     * Keys for which a Unity handler has been registered; created on the first registration, so
     * null means none yet.
     */
    private static ArrayMap<String, Boolean> LISTENERS_STATE;
    /**
     * Latest undelivered value per key; created on first use, and put replaces any earlier value
     * for the same key.
     */
    private static ArrayMap<String, String> CACHE_DATA;

    public static void updateData(final String key, final String data) {
        // The work is handed to ThreadUtil.runOnUI instead of running directly on the caller's
        // thread.
        ThreadUtil.runOnUI(new Runnable() {
            @Override
            public void run() {
                updateDataImpl(key, data);
            }
        });
    }

    private static void updateDataImpl(String key, String data) {
        if (hasUpdateDataListener(key)) {
            KGLog.i("[sdk-log-tools]", "[KGUnityHelper|updateDataImpl]==> hasUpdateDataListener is true");
            // The key appears twice: key "login" with data "x" gives
            // {"callback_key":"login","login":"x"}, so the receiver reads callback_key to find
            // which field holds the data.
            JSONObject json = new JSONObject();
            JsonUtil.put(json, "callback_key", key);
            JsonUtil.put(json, key, data);
            UnityBridge.notifyUnityUpdateData(json.toString());
        } else {
            if (CACHE_DATA == null) {
                KGLog.i("[sdk-log-tools]", "[KGUnityHelper|updateDataImpl]==> CACHE_DATA is null");
                CACHE_DATA = new ArrayMap<>();
            }
            CACHE_DATA.put(key, data);
        }
    }

    private static boolean hasUpdateDataListener(String key) {
        if (LISTENERS_STATE == null) {
            return false;
        }
        Boolean result = LISTENERS_STATE.get(key);
        // A key that was never registered gives null from the map and so counts as having no
        // listener.
        return result == null ? false : result;
    }

    static void setUpdateNativeDataHandler(String key) {
        KGLog.i("[sdk-log-tools]", "[KGUnityHelper|setUpdateNativeDataHandler] key: ", key);
        if (LISTENERS_STATE == null) {
            LISTENERS_STATE = new ArrayMap<>();
        }
        // Nothing in this class sets a key back to false, so once registered, later updateData
        // calls for this key skip the cache.
        LISTENERS_STATE.put(key, true);
        // Delivers a value that arrived before the handler was registered, in the same JSON shape
        // that updateDataImpl uses.
        if (CACHE_DATA != null && CACHE_DATA.containsKey(key)) {
            JSONObject json = new JSONObject();
            JsonUtil.put(json, "callback_key", key);
            JsonUtil.put(json, key, CACHE_DATA.get(key));
            UnityBridge.notifyUnityUpdateData(json.toString());
        }
    }

    public static void sendToUnity(String objName, String func, String data) {
        // Any failure in the bridge is logged together with the data and swallowed, so callers
        // never get an exception from here.
        try {
            KGLog.d_F("[sdk-log]", "KGUnityHelper.sendToUnity -> func:{0}, data:{1}", func, data);
            UnityBridge.sendMsgToUnity(objName, func, data);
        } catch (Throwable e) {
            KGLog.w("[sdk-log]", "[KGUnityHelper|sendToUnity] send to unity failed:" + data, e);
        }
    }

}
