package com.lorlabex.tools.unity;

import com.lorlabex.tools.ThreadUtil;
import com.unity3d.player.UnityPlayer;

/**
 * The data bridge to Unity. Unity registers a key with the object and method that hear native data
 * (each payload names its key as "callback_key"); KGUnityHelper then sends that key's data, and
 * replays what came before.
 */
public final class UnityBridge {

    private static String sGameObject;
    private static String sMethod;

    /**
     * Called by Unity: data of key goes to gameObject.method, as do the keys registered before.
     * Posted to the UI thread, where KGUnityHelper keeps its maps.
     */
    public static void setUpdateNativeDataHandler(String gameObject, String method, String key) {
        ThreadUtil.runOnUI(() -> {
            sGameObject = gameObject;
            sMethod = method;
            KGUnityHelper.setUpdateNativeDataHandler(key);
        });
    }

    static void notifyUnityUpdateData(String data) {
        sendMsgToUnity(sGameObject, sMethod, data);
    }

    static void sendMsgToUnity(String gameObject, String method, String data) {
        UnityPlayer.UnitySendMessage(gameObject, method, data);
    }
}
