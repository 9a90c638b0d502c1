package com.obterex.sdk.social;

import com.lorlabex.tools.JsonUtil;

import org.json.JSONObject;

/**
 * A user that a social platform signed in; its JSON is what the account login params are built
 * from.
 */
public class SocialUser {

    private final String userId;
    private final String imageUrl;
    private final String name;
    private final String gender;
    private final String email;
    private final String token;

    public SocialUser(String userId, String imageUrl, String name, String gender, String email, String token) {
        this.userId = userId;
        this.imageUrl = imageUrl;
        this.name = name;
        this.gender = gender;
        this.email = email;
        this.token = token;
    }

    /**
     * {"user_id", "image_url", "name", "gender", "email", "token"}; null values are left out.
     */
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        JsonUtil.put(json, "user_id", userId);
        JsonUtil.put(json, "image_url", imageUrl);
        JsonUtil.put(json, "name", name);
        JsonUtil.put(json, "gender", gender);
        JsonUtil.put(json, "email", email);
        return JsonUtil.put(json, "token", token);
    }
}
