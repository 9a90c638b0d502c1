// Stand-in for the Unity engine's UnityPlayer (not served by any registry): the SDK's messages to
// Unity are handed on to whatever listens (the example host prints them, tests read them).
package com.unity3d.player;

import java.util.ArrayList;
import java.util.List;

public class UnityPlayer {

    /**
     * Hears each message that the SDK sends to Unity.
     */
    public interface MessageListener {
        void onUnityMessage(String gameObject, String method, String message);
    }

    private static final List<MessageListener> LISTENERS = new ArrayList<>();

    public static void addMessageListener(MessageListener listener) {
        LISTENERS.add(listener);
    }

    public static void UnitySendMessage(String gameObject, String method, String message) {
        for (MessageListener listener : new ArrayList<>(LISTENERS)) {
            listener.onUnityMessage(gameObject, method, message);
        }
    }
}
