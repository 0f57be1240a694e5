/*
 * Retrofit interface for the playback heartbeat. Each call posts the body with the same four
 * headers as a token refresh.
 */
package com.telrorix.video.beacon.api;

import com.telrorix.video.beacon.entity.BeaconRequestBody;
import com.telrorix.video.beacon.entity.BeaconResponse;

import io.reactivex.Observable;

import retrofit2.http.Body;
import retrofit2.http.Header;
import retrofit2.http.POST;

/**
 * Heartbeat service; the base URL is the beacon URL itself.
 */
public interface BeaconAPI {

    /**
     * "." resolves to the base URL itself, so the beacon URL needs a trailing slash or its last
     * path segment is dropped.
     */
    @POST(".")
    Observable<BeaconResponse> heartbeat(@Header("Authorization") String authorization,
                                         @Header("Realm") String realm,
                                         @Header("x-api-key") String apiKey,
                                         @Header("app") String app,
                                         @Body BeaconRequestBody body);
}
