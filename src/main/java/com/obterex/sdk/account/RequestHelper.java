/*
 * Sends one passport request and turns its reply into a single listener call. The caller's map is
 * copied and the shared base parameters are added to the copy. The V3 signature is computed over
 * that full copy and set as the request's auth, and the request is queued with a 20-second
 * timeout.
 */
package com.obterex.sdk.account;

import com.lorlabex.tools.KGLog;
import com.obterex.sdk.ObterexError;
import com.obterex.sdk.internal.ObterexJsonRequest;
import com.obterex.sdk.unity3d.ObterexAccountWrapper;
import com.obterex.sdk.utils.NetworkUtils;
import com.obterex.sdk.utils.RuntimeConstantsUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * Posts a request to the passport server as loginWithU8 does: base parameters, signature, 20 s.
 */
public final class RequestHelper {

    private static final String LOG_TAG = "sdk-log-Account";

    public interface OnRequestListener {
        void onSuccess(JSONObject data);

        void onError(ObterexError error);
    }

    /**
     * The reply's "data" when its status is 1; else its "error" code, FailedToParseAccountResponse
     * for a reply that does not read, or FailedToConnectToAccountServer for no reply.
     */
    static void request(Map<String, String> params, final OnRequestListener listener) {
        final String method = params.get("method");
        KGLog.i(LOG_TAG, "[RequestHelper|request] method: ", method);
        // The copy keeps base parameters out of the caller's map, and the signature below covers
        // exactly the parameters that are sent.
        Map<String, String> parameters = new HashMap<>(params);
        ObterexAccountWrapper.buildBaseParameters(parameters);
        ObterexJsonRequest request = new ObterexJsonRequest(RuntimeConstantsUtils.getPassportClientEndpoint(), parameters,
                response -> {
                    JSONObject data;
                    try {
                        // Any status other than 1 is a failure; a reply that lacks status, or
                        // lacks error on failure, throws and is reported as unreadable.
                        if (response.getInt("status") != 1) {
                            KGLog.w(LOG_TAG, "[RequestHelper|request] " + method + " error: " + response.opt("error"));
                            listener.onError(ObterexError.fromCode(response.getInt("error")));
                            return;
                        }
                        data = response.getJSONObject("data");
                    } catch (JSONException e) {
                        KGLog.w(LOG_TAG, "[RequestHelper|request] " + method + " reply unreadable: " + response, e);
                        listener.onError(ObterexError.FailedToParseAccountResponse);
                        return;
                    }
                    // Called outside the try, so the listener runs only after parsing has
                    // finished.
                    listener.onSuccess(data);
                },
                error -> {
                    KGLog.w(LOG_TAG, "[RequestHelper|request] " + method + " failed to connect", error);
                    listener.onError(ObterexError.FailedToConnectToAccountServer);
                });
        // Signed after the base parameters are added, so the signature covers them too.
        request.setAuth(ObterexAccountWrapper.makeSignatureV3(parameters));
        request.setTimeoutMillis(20000);
        NetworkUtils.add(request);
    }
}
