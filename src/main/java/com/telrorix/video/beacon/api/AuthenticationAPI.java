/*
 * Retrofit interface for refreshing the beacon's auth token. Retrofit builds the request from the
 * annotations, and the Observable emits the parsed answer.
 */
package com.telrorix.video.beacon.api;

import com.telrorix.video.beacon.entity.RefreshTokenBody;
import com.telrorix.video.beacon.entity.RefreshTokenResponse;

import io.reactivex.Observable;

import retrofit2.http.Body;
import retrofit2.http.Header;
import retrofit2.http.POST;

/**
 * Token service under the beacon's auth URL.
 */
public interface AuthenticationAPI {

    /**
     * The relative path is joined to the base URL, so authUrl must end with a slash for
     * "token/refresh" to land under it.
     */
    @POST("token/refresh")
    Observable<RefreshTokenResponse> refreshToken(@Header("Authorization") String authorization,
                                                  @Header("Realm") String realm,
                                                  @Header("x-api-key") String apiKey,
                                                  @Header("app") String app,
                                                  @Body RefreshTokenBody body);
}
