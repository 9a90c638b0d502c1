// Stand-in for the share SDK (not served by any registry): see KGShareSDK.
package com.lorlabex.sharesdk;

import org.json.JSONObject;

public interface OnShareSDKCallback {

    void onShareSDKCallback(JSONObject result);
}
