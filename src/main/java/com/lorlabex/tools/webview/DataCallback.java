/*
 * Receives a string of posted data; WebSdk.openUrl accepts one or null.
 */
package com.lorlabex.tools.webview;

public interface DataCallback {

    void onPostData(String data);
}
