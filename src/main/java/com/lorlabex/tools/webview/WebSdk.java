package com.lorlabex.tools.webview;

import com.lorlabex.tools.widget.KGViewGroup;

/**
 * Opens and closes the SDK's web window.
 */
public final class WebSdk {

    /**
     * ext is the window's JSON config (show_loading, show_close); callback may be null.
     */
    public static void openUrl(String url, String ext, DataCallback callback) {
        new SdkWebView(url, ext, callback).show();
    }

    public static void closeWindow() {
        KGViewGroup.closeWindow(SdkWebView.VID);
    }
}
