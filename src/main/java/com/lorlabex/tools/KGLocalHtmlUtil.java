package com.lorlabex.tools;

import android.webkit.WebView;

public final class KGLocalHtmlUtil {

    /**
     * The default error page, from the assets; its refresh link is
     * local://sdk.default.html/error/refresh.
     */
    public static String defErrorHtmlPath(WebView webView) {
        return "file:///android_asset/kg-sdk-webview/error.html";
    }
}
