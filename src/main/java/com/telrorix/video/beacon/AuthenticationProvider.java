/*
 * Supplies a bearer token for beacon calls from the auth and refresh tokens saved in React Native
 * async storage, refreshing them through the auth service on request. getToken is the entry point:
 * it loads both tokens and fails with BeaconException when either is absent. Otherwise it returns
 * the stored auth token, or runs refreshToken, which reads the realm and API key from storage,
 * calls the refresh endpoint and writes the resulting token back. Every result is an RxJava
 * Observable, so nothing runs until it is subscribed.
 */
package com.telrorix.video.beacon;

import android.util.Pair;

import com.telrorix.video.RNDiceAppContext;
import com.telrorix.video.beacon.api.AuthenticationAPI;
import com.telrorix.video.beacon.entity.RefreshTokenBody;
import com.telrorix.video.beacon.entity.StoreKeys;
import com.telrorix.video.beacon.entity.VOID;

import io.reactivex.Observable;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.HttpException;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

public class AuthenticationProvider {

    private static final String TAG = AuthenticationProvider.class.getSimpleName();

    /**
     * Passed to the refresh endpoint as the app argument on each call.
     */
    private final String appHeader = "dice";
    private final String baseUrl;
    private final Storage storage;

    public AuthenticationProvider(RNDiceAppContext context, String baseUrl) {
        this.baseUrl = baseUrl;
        this.storage = new Storage(context);
    }

    /**
     * Builds a new Retrofit client on each call, with logging set to NONE so nothing about the
     * requests is printed. The trailing slash is appended because Retrofit rejects a base URL that
     * does not end in one.
     */
    private AuthenticationAPI getAuthAPI() {
        HttpLoggingInterceptor httpLoggingInterceptor = new HttpLoggingInterceptor();
        httpLoggingInterceptor.setLevel(HttpLoggingInterceptor.Level.NONE);
        OkHttpClient okHttpClient = new OkHttpClient.Builder()
                .addInterceptor(httpLoggingInterceptor)
                .build();

        return new Retrofit.Builder()
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .addConverterFactory(GsonConverterFactory.create())
                .baseUrl(baseUrl + "/")
                .client(okHttpClient)
                .build()
                .create(AuthenticationAPI.class);
    }

    public Observable<String> getToken(boolean forceRefresh) {
        return getTokens().flatMap(tokens -> {
            String authToken = tokens != null ? tokens.first : null;
            String refreshToken = tokens != null ? tokens.second : null;
            // Both tokens are required even when no refresh is asked for; forceRefresh only
            // decides whether the stored auth token is returned as-is or exchanged for a new one.
            if (authToken != null && refreshToken != null) {
                return forceRefresh ? refreshToken(authToken, refreshToken) : Observable.just(authToken);
            } else {
                return Observable.error(new BeaconException("Authentication error"));
            }
        });
    }

    private Observable<Pair<String, String>> getTokens() {
        List<String> keys = Arrays.asList(StoreKeys.authToken.name(), StoreKeys.refresh.name());
        return storage.getKeys(keys)
                .map(result -> new Pair<>(result.get(StoreKeys.authToken.name()), result.get(StoreKeys.refresh.name())));
    }

    private Observable<VOID> removeTokensFromDefaults() {
        List<String> keys = Arrays.asList(StoreKeys.authToken.name(), StoreKeys.refresh.name());
        return storage.removeKeys(keys);
    }

    private Observable<VOID> storeTokens(String authToken, String refresh) {
        HashMap<String, String> storeKeysMap = new HashMap<>();
        storeKeysMap.put(StoreKeys.authToken.name(), authToken);
        storeKeysMap.put(StoreKeys.refresh.name(), refresh);
        return storage.storeKeys(storeKeysMap);
    }

    private Observable<String> refreshToken(String authToken, String refresh) {
        List<String> keys = Arrays.asList(StoreKeys.realm.name(), StoreKeys.apiKey.name());
        return storage.getKeys(keys)
                .flatMap(result -> {
                    String realm = result.get(StoreKeys.realm.name());
                    String key = result.get(StoreKeys.apiKey.name());
                    // The old auth token goes in the Authorization header, and the refresh token
                    // goes in the body with any Bearer prefix removed, so a stored "Bearer abc" is
                    // sent as "abc".
                    return getAuthAPI()
                            .refreshToken("Bearer " + authToken, realm, key, appHeader, new RefreshTokenBody(refresh.replace("Bearer ", "")))
                            .map(response -> response.getToken())
                            .onErrorResumeNext(ex -> {
                                if (ex instanceof HttpException) {
                                    HttpException httpException = (HttpException) ex;
                                    // A 401 or 404 wipes both stored tokens and still fails, so
                                    // the next getToken ends in BeaconException. A 429 falls back
                                    // to the old auth token, and every other error passes through
                                    // unchanged.
                                    if (httpException.code() >= 400 && httpException.code() < 500) {
                                        if (httpException.code() == 401 || httpException.code() == 404) {
                                            return removeTokensFromDefaults().flatMap(v -> Observable.error(ex));
                                        } else if (httpException.code() == 429) {
                                            return Observable.just(authToken);
                                        }
                                    }
                                }
                                return Observable.error(ex);
                            })
                            .flatMap(token -> storeTokens(token, refresh).map(v -> token));
                });
    }
}
