/*
 * Sends periodic heartbeat requests for one playback session and reports their outcome to a
 * BeaconListener. start stores the listener and makes the first call. Each successful response
 * sets the interval for the next call, which a Handler message triggers, so the loop keeps itself
 * going until stop. Each heartbeat reads the realm and API key from storage, gets a token from
 * AuthenticationProvider, and posts a body built from the content id, a per-instance session UUID
 * and, for VOD, the player position. Terminal failures notify the listener and stop the loop,
 * while other failures retry after the last interval.
 */
package com.telrorix.video.beacon;

import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.Pair;

import com.telrorix.video.RNDiceAppContext;
import com.telrorix.video.beacon.api.BeaconAPI;
import com.telrorix.video.beacon.entity.BeaconError;
import com.telrorix.video.beacon.entity.BeaconRequestBody;
import com.telrorix.video.beacon.entity.StoreKeys;
import com.google.android.exoplayer2.Player;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.HttpException;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

public class BeaconRequester {

    private static final String TAG = BeaconRequester.class.getSimpleName();

    private final String appHeader = "dice";

    private final Map<String, String> headers;
    private final Player player;
    private final PlaybackType playbackType;
    private final Integer contentId;
    private final String beaconServiceUrl;
    private final String authServiceUrl;
    /**
     * Random for each instance, so every heartbeat from one requester carries the same value.
     */
    private final UUID cid;
    private final AuthenticationProvider authProvider;
    private final Storage storage;
    private final Handler handler;

    private final BeaconAPI endpoint;

    /**
     * Delay between calls in milliseconds. It is 5000 until a response supplies an interval, and
     * the last value is kept for retries after errors.
     */
    private long beaconIntervalMs = 5000;

    private BeaconListener listener;
    private Disposable subscription;

    public interface BeaconListener {
        public void onBeaconOk();
        public void onBeaconError(BeaconError error);
    }

    public enum PlaybackType {
        VOD,
        LIVE
    }

    public BeaconRequester(RNDiceAppContext context, Player player, Integer contentId, PlaybackType playbackType, String beaconUrl, String authUrl, Map<String, String> headers) {
        this.player = player;
        this.contentId = contentId;
        this.playbackType = playbackType;
        this.beaconServiceUrl = beaconUrl;
        this.authServiceUrl = authUrl;
        this.headers = headers;
        this.authProvider = new AuthenticationProvider(context, authUrl);
        this.storage = new Storage(context);
        this.endpoint = createBeaconEndpoint();
        this.cid = UUID.randomUUID();
        // Created on the constructing thread, which must have a Looper. Any message triggers
        // makeCall, and returning false lets the Handler's own handleMessage run as well.
        this.handler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message message) {
                makeCall();
                return false;
            }
        });
    }

    private BeaconAPI createBeaconEndpoint() {
        HttpLoggingInterceptor httpLoggingInterceptor = new HttpLoggingInterceptor();
        httpLoggingInterceptor.setLevel(HttpLoggingInterceptor.Level.NONE);
        OkHttpClient okHttpClient = new OkHttpClient.Builder()
                .addInterceptor(httpLoggingInterceptor)
                .build();

        return new Retrofit.Builder()
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .addConverterFactory(GsonConverterFactory.create())
                .baseUrl(beaconServiceUrl + "/")
                .client(okHttpClient)
                .build()
                .create(BeaconAPI.class);
    }

    /**
     * Calling start while a request is in flight replaces the listener but sends nothing new,
     * because makeCall returns early.
     */
    public void start(BeaconListener listener) {
        this.listener = listener;

        makeCall();
    }

    private void makeCall() {
        Log.d(TAG, "makeCall()");

        // Keeps at most one request in flight: only the completion and error callbacks clear
        // subscription.
        if (subscription != null && !subscription.isDisposed()) {
            return;
        }

        // The position is read here on the calling thread, before the chain moves to the io
        // scheduler, since ExoPlayer is meant to be read from its application thread. It is whole
        // seconds, so 65400 ms becomes 65, and it is null for LIVE.
        final Integer currentPosition = playbackType == PlaybackType.VOD ? (int) (player.getCurrentPosition() / 1000) : null;
        // Drops any queued trigger so that this call does not get a duplicate follow-up.
        handler.removeCallbacksAndMessages(null);
        subscription = getKeys()
                .subscribeOn(Schedulers.io())
                .flatMap(result -> {
                            return authProvider.getToken(false)
                                    .flatMap(token -> {
                                        final BeaconRequestBody beaconRequestBody = new BeaconRequestBody(playbackType == PlaybackType.VOD ? 2 : 3, System.currentTimeMillis(), contentId, cid.toString(), currentPosition);
                                        return endpoint.heartbeat("Bearer " + token, result.first, result.second, appHeader, beaconRequestBody)
                                                .onErrorResumeNext(ex -> {
                                                    // A 401 on the heartbeat triggers one forced token
                                                    // refresh and one retry with the same body; a second
                                                    // 401 reaches the error callback and ends the loop.
                                                    if (ex instanceof HttpException && ((HttpException) ex).code() == 401) {
                                                        Log.d(TAG, "makeCall() refreshing token");
                                                        return authProvider.getToken(true)
                                                                .flatMap(refreshedToken -> {
                                                                    Log.d(TAG, "makeCall() token refreshed");
                                                                    return endpoint.heartbeat("Bearer " + refreshedToken, result.first, result.second, appHeader, beaconRequestBody);
                                                                });
                                                    }
                                                    return Observable.error(ex);
                                                });
                                    });
                        }
                )
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        response -> {
                            // The response interval is multiplied by 1000, so an interval of 10
                            // schedules the next call 10000 ms later, and later retries use the
                            // same delay.
                            beaconIntervalMs = response.getHeartbeatInterval() * 1000;

                            handler.sendEmptyMessageDelayed(0, beaconIntervalMs);

                            if (listener != null) {
                                listener.onBeaconOk();
                            }
                        },
                        error -> {
                            Log.w(TAG, "makeCall() ", error);

                            // Cleared before the error is classified, so a retry scheduled below
                            // can pass the in-flight check in makeCall.
                            if (subscription != null) {
                                subscription.dispose();
                                subscription = null;
                            }
                            if (error instanceof HttpException) {
                                HttpException httpException = (HttpException) error;
                                // A 401, 403, 404 or 409 ends the loop. Any other HTTP status, and
                                // any failure that is neither HTTP nor BeaconException, falls
                                // through to a retry after beaconIntervalMs.
                                boolean isTerminalError = httpException.code() == 401 || httpException.code() == 403 || httpException.code() == 404 || httpException.code() == 409;
                                if (isTerminalError) {
                                    if (listener != null) {
                                        listener.onBeaconError(BeaconError.error(httpException.code()));
                                    }
                                    stop();
                                    return;
                                }
                            } else if (error instanceof BeaconException) {
                                if (listener != null) {
                                    listener.onBeaconError(BeaconError.error(500));
                                }
                                stop();
                                return;
                            }
                            handler.sendEmptyMessageDelayed(0, beaconIntervalMs);
                        },
                        () -> {
                            // The heartbeat Observable completes after its response, and clearing
                            // subscription here is what lets the next scheduled makeCall pass the
                            // in-flight check.
                            if (subscription != null) {
                                subscription.dispose();
                                subscription = null;
                            }
                        }
                );
    }

    private Observable<Pair<String, String>> getKeys() {
        List<String> keys = Arrays.asList(StoreKeys.realm.name(), StoreKeys.apiKey.name());
        return storage.getKeys(keys)
                .map(result -> new Pair<>(result.get(StoreKeys.realm.name()), result.get(StoreKeys.apiKey.name())));
    }

    /**
     * Also used by the terminal error paths. It clears the listener, removes pending Handler
     * messages and disposes any request in flight, so no further heartbeats are sent.
     */
    public void stop() {
        Log.d(TAG, "stop()");

        listener = null;
        handler.removeCallbacksAndMessages(null);
        if (subscription != null && !subscription.isDisposed()) {
            subscription.dispose();
            subscription = null;
        }
    }
}
