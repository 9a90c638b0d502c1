/*
 * Opens and closes a web window from static calls, moving each call onto the UI thread before it
 * reaches WebSdk. openUrl can forward each data string returned by the page to the Unity object
 * and method named by go and func.
 */
package com.lorlabex.tools.webview.bridge;

import android.text.TextUtils;

import com.lorlabex.tools.KGLog;
import com.lorlabex.tools.ThreadUtil;
import com.lorlabex.tools.unity.KGUnityHelper;
import com.lorlabex.tools.webview.DataCallback;
import com.lorlabex.tools.webview.WebSdk;

public final class WebViewBridge {
    public static void openUrl(String url, String ext, String go, String func) {
        KGLog.d_F("sdk-log-WebView", "WebViewBridge.openUrl -> go:{0}, func:{1}", go, func);
        ThreadUtil.runOnUI(() -> {
            // If either go or func is empty, a null callback is passed and nothing is sent to
            // Unity.
            DataCallback callback = (TextUtils.isEmpty(go) || TextUtils.isEmpty(func)) ? null : dataStr -> KGUnityHelper.sendToUnity(go, func, dataStr);
            KGLog.d_F("sdk-log-WebView", "WebViewBridge.openUrl -> {0}, ext:{1}", url, ext);
            WebSdk.openUrl(url, ext, callback);
        });
    }

    public static void closeWindow() {
        KGLog.d("sdk-log-WebView", "WebViewBridge.closeWindow");
        ThreadUtil.runOnUI(WebSdk::closeWindow);
    }
}
