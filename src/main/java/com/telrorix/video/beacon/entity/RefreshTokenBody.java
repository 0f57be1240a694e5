/*
 * Gson writes it as a JSON object with the single member refreshToken.
 */
package com.telrorix.video.beacon.entity;

import com.google.gson.annotations.SerializedName;

/**
 * Gson payload of a token refresh: the refresh token, without its "Bearer " prefix.
 */
public class RefreshTokenBody {

    @SerializedName("refreshToken")
    private String refreshToken;

    public RefreshTokenBody(String refreshToken) {
        this.refreshToken = refreshToken;
    }
}
