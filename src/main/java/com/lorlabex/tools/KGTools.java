package com.lorlabex.tools;

import android.app.Activity;
import android.view.ViewGroup;
import android.webkit.WebView;

public final class KGTools {

    private static Activity sActivity;

    /**
     * Set by the SDK's start with the game's activity.
     */
    public static void setActivity(Activity activity) {
        sActivity = activity;
    }

    public static Activity getActivity() {
        return sActivity;
    }

    /**
     * Removes the web view from parent and destroys it; returns null, for the caller's field.
     */
    public static <T extends WebView> T destroyWebView(ViewGroup parent, T webView) {
        if (webView != null) {
            parent.removeView(webView);
            webView.stopLoading();
            webView.destroy();
        }
        return null;
    }
}
