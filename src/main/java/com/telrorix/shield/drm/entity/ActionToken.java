/*
 * Carries DRM licence details between JS and the player. The five-argument constructor fills the
 * online case and the two-argument one the offline case; every field the chosen constructor does
 * not set stays null. fromJson and toJson let a token cross the bridge as text. checkIsValid and
 * getHeaders are what a licence request reads.
 */
package com.telrorix.shield.drm.entity;

import android.text.TextUtils;

import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;

/**
 * What a DRM licence is got with: the scheme, the licence server and the token it is asked with
 * (online), or the key set id of a stored licence (offline). JSON round trips to and from JS.
 */
public class ActionToken {

    private String id;
    private String contentUrl;
    private String licensingServerUrl;
    private String token;
    private String drmScheme;
    private String offlineLicense;

    public ActionToken(String id, String contentUrl, String licensingServerUrl, String token, String drmScheme) {
        this.id = id;
        this.contentUrl = contentUrl;
        this.licensingServerUrl = licensingServerUrl;
        this.token = token;
        this.drmScheme = drmScheme;
    }

    public ActionToken(String drmScheme, String offlineLicense) {
        this.drmScheme = drmScheme;
        this.offlineLicense = offlineLicense;
    }

    /**
     * Gson fills fields by name and leaves absent ones null; a null argument gives a null token.
     */
    public static ActionToken fromJson(String json) {
        return new Gson().fromJson(json, ActionToken.class);
    }

    public String toJson() {
        return new Gson().toJson(this);
    }

    /**
     * Valid when it names a scheme and either a licence server to ask or a stored licence.
     */
    public boolean checkIsValid() {
        // For example, a token with scheme "widevine" and only an offline licence passes, while
        // one with a server URL but no scheme fails.
        return !TextUtils.isEmpty(drmScheme)
                && (!TextUtils.isEmpty(licensingServerUrl) || !TextUtils.isEmpty(offlineLicense));
    }

    /**
     * The request headers of a licence request: the token as a bearer authorisation.
     */
    public Map<String, String> getHeaders() {
        Map<String, String> headers = new HashMap<>();
        // With no token the map is empty, so the licence request carries no authorisation.
        if (!TextUtils.isEmpty(token)) {
            headers.put("Authorization", "Bearer " + token);
        }
        return headers;
    }

    public String getId() {
        return id;
    }

    public String getContentUrl() {
        return contentUrl;
    }

    public String getLicensingServerUrl() {
        return licensingServerUrl;
    }

    public String getToken() {
        return token;
    }

    public String getDrmScheme() {
        return drmScheme;
    }

    public String getOfflineLicense() {
        return offlineLicense;
    }
}
