package com.lorlabex.tools;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public final class JsonUtil {

    /**
     * An empty or unparseable string gives an empty object, never null.
     */
    public static JSONObject buildJSONObject(String json) {
        if (!TextUtils.isEmpty(json)) {
            try {
                return new JSONObject(json);
            } catch (JSONException e) {
                KGLog.w("[sdk-log-tools]", "[JsonUtil|buildJSONObject] bad json: " + json, e);
            }
        }
        return new JSONObject();
    }

    /**
     * Puts the value into json, creating the object when json is null, and returns it.
     */
    public static JSONObject put(JSONObject json, String key, Object value) {
        if (json == null) {
            json = new JSONObject();
        }
        try {
            json.put(key, value);
        } catch (JSONException e) {
            KGLog.w("[sdk-log-tools]", "[JsonUtil|put] key: " + key, e);
        }
        return json;
    }

    /**
     * Each value becomes its string form.
     */
    public static Map<String, String> toMap(JSONObject json) {
        Map<String, String> map = new HashMap<>();
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            map.put(key, json.optString(key));
        }
        return map;
    }
}
