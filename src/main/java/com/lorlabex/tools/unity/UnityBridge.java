package com.lorlabex.tools.unity;

import com.unity3d.player.UnityPlayer;

/**
 * The data bridge to Unity. Unity registers, for a key, the object and method that hear that key's
 * data; KGUnityHelper then sends the key's data, and replays what came before.
 */
public final class UnityBridge {

    private static String sGameObject;
    private static String sMethod;

    /**
     * Called by Unity: data of key goes to gameObject.method.
     */
    public static void setUpdateNativeDataHandler(String gameObject, String method, String key) {
        sGameObject = gameObject;
        sMethod = method;
        KGUnityHelper.setUpdateNativeDataHandler(key);
    }

    static void notifyUnityUpdateData(String data) {
        sendMsgToUnity(sGameObject, sMethod, data);
    }

    static void sendMsgToUnity(String gameObject, String method, String data) {
        UnityPlayer.UnitySendMessage(gameObject, method, data);
    }
}
