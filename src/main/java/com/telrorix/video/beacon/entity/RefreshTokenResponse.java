/*
 * Gson fills the token field from the answer's authorisationToken member, and leaves it null if
 * that member is absent.
 */
package com.telrorix.video.beacon.entity;

import com.google.gson.annotations.SerializedName;

/**
 * Gson answer of a token refresh: the new auth token.
 */
public class RefreshTokenResponse {

    @SerializedName("authorisationToken")
    private String token;

    public String getToken() {
        return token;
    }
}
