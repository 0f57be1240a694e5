/*
 * Gson maps the JS beacon object onto these three fields by their serialized names. Unknown keys
 * are ignored and absent ones stay null.
 */
package com.telrorix.video.beacon.entity;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.util.Map;

/**
 * The source's config.beacon from JS: the heartbeat URL, the token refresh URL and extra headers.
 */
public class BeaconConfig {

    @SerializedName("url")
    private String url;
    @SerializedName("authUrl")
    private String authUrl;
    @SerializedName("headers")
    private Map<String, String> headers;

    public static BeaconConfig fromJson(String json) {
        return new Gson().fromJson(json, BeaconConfig.class);
    }

    public String getUrl() {
        return url;
    }

    public String getAuthUrl() {
        return authUrl;
    }

    /**
     * Null when the JS object has no headers key.
     */
    public Map<String, String> getHeaders() {
        return headers;
    }
}
