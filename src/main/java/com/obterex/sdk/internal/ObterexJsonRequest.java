/*
 * A Volley request that POSTs params as a form body and adds an Authorization header when one is
 * set. The reply body is parsed as a UTF-8 JSON object. Volley reads getParams and getHeaders when
 * it sends, calls parseNetworkResponse on its network thread, and passes the parsed object to
 * deliverResponse. setAuth and setTimeoutMillis take effect only if called before the request is
 * queued.
 */
package com.obterex.sdk.internal;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * A form POST of params whose reply is a JSON object.
 */
public class ObterexJsonRequest extends Request<JSONObject> {

    private final Map<String, String> params;
    private final Response.Listener<JSONObject> listener;
    /**
     * Null until setAuth is called; read afresh on every getHeaders call.
     */
    private String auth;

    public ObterexJsonRequest(String url, Map<String, String> params, Response.Listener<JSONObject> listener,
                              Response.ErrorListener errorListener) {
        super(Method.POST, url, errorListener);
        this.params = params;
        this.listener = listener;
    }

    /**
     * The Authorization header; null sends none.
     */
    public void setAuth(String auth) {
        this.auth = auth;
    }

    /**
     * One try within this many milliseconds.
     */
    public void setTimeoutMillis(int timeoutMillis) {
        // DefaultRetryPolicy takes the timeout, 0 retries and a backoff multiplier of 1. For
        // example, 5000 gives a single 5-second try; the multiplier never applies because nothing
        // is retried.
        setRetryPolicy(new DefaultRetryPolicy(timeoutMillis, 0, 1f));
    }

    @Override
    protected Map<String, String> getParams() {
        // Volley form-encodes this map into the POST body.
        return params;
    }

    @Override
    public Map<String, String> getHeaders() {
        // A new map on every call, holding at most the Authorization header.
        Map<String, String> headers = new HashMap<>();
        if (auth != null) {
            headers.put("Authorization", auth);
        }
        return headers;
    }

    @Override
    protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
        try {
            // The body is always decoded as UTF-8, whatever charset the reply declares. It must be
            // one JSON object; an array or plain text throws here.
            JSONObject json = new JSONObject(new String(response.data, StandardCharsets.UTF_8));
            return Response.success(json, HttpHeaderParser.parseCacheHeaders(response));
        } catch (Exception e) {
            // Any failure, a non-object body included, becomes a ParseError. That error reaches
            // the error listener, never the listener.
            return Response.error(new ParseError(e));
        }
    }

    @Override
    protected void deliverResponse(JSONObject response) {
        listener.onResponse(response);
    }
}
