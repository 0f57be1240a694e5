/*
 * Manages offline downloads of DASH video assets. It reserves an asset id, asks a remote API for
 * access or a playback URL using a bearer token, prepares the manifest, fetches an offline DRM
 * license, saves the asset record with its images and subtitles, and registers the media through
 * addDownloadRequest. The public methods build RxJava chains that move between the main thread, a
 * single-thread scheduler for API calls and the io pool. Requests that cannot run for lack of a
 * usable token are parked in two maps and replayed by setToken, and tracking events that could not
 * be sent are queued and replayed the same way. State changes reported by the base class are
 * stored and forwarded to one shared update emitter.
 */
package com.telrorix.shield.downloads;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.util.Pair;

import androidx.collection.ArrayMap;

import com.telrorix.shield.downloads.dash.DashManifestHelper;
import com.telrorix.shield.downloads.entity.AssetData;
import com.telrorix.shield.downloads.entity.AssetSpec;
import com.telrorix.shield.downloads.entity.DiceShieldError;
import com.telrorix.shield.downloads.entity.DownloadState;
import com.telrorix.shield.downloads.entity.DownloadUpdateInfo;
import com.telrorix.shield.downloads.entity.Ok;
import com.telrorix.shield.downloads.manager.DlmWrapper;
import com.telrorix.shield.drm.entity.ActionToken;
import com.telrorix.shield.drm.utils.Utils;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.drm.DrmSession;
import com.google.android.exoplayer2.drm.DrmSessionEventListener;
import com.google.android.exoplayer2.drm.HttpMediaDrmCallback;
import com.google.android.exoplayer2.drm.OfflineLicenseHelper;
import com.google.android.exoplayer2.offline.DownloadHelper;
import com.google.android.exoplayer2.source.dash.manifest.DashManifest;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.upstream.TransferListener;
import com.google.android.exoplayer2.util.Util;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableSource;
import io.reactivex.Scheduler;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executors;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import okio.Buffer;
import okio.BufferedSink;
import okio.BufferedSource;
import okio.Okio;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Used as a process-wide singleton: all the maps, token fields and the update emitter below live
 * on the one instance returned by getInstance.
 */
public class DownloadProviderImpl extends BaseDownloadProvider {

    private static final String TAG = "DownloadProviderImpl";

    /**
     * Created lazily by getInstance and kept for the rest of the process.
     */
    private static DownloadProvider instance;

    /**
     * Holds the asset records (url, language, quality, progress, offline license, expiry, images,
     * subtitles, download id); findDownloadById reads it and most flows update it.
     */
    private final AssetRealmStore downloadStorage;
    /**
     * Built once in the constructor and shared by every ManifestFetcher created in prepareHelper
     * and prepareHelperFromUrl.
     */
    private final DataSource.Factory dataSourceFactory;

    /**
     * One client serves the API calls (access check, playback URL, DASH info, tracking) and the
     * plain image and subtitle downloads in downloadToFile.
     */
    private final OkHttpClient httpClient = new OkHttpClient();

    /**
     * Cached by getDownloadsObservable, so every caller gets the same observable.
     */
    private Observable<DownloadUpdateInfo> downloadsObservable;

    /**
     * Emitter of the current subscriber to downloadsObservable, or null when nobody is subscribed;
     * set in setEmitter and cleared in onDownloadsDisposed. Several emitting paths copy it into a
     * local before the null check so that the check and the onNext use the same reference.
     */
    private ObservableEmitter<DownloadUpdateInfo> downloadsEmitter;

    /**
     * The base URL, realm and API key are all required by isConfigured; the device id is optional
     * and only sent when buildRequest is asked to add it.
     */
    private String apiBaseUrl;
    private String realm;
    private String apiKey;
    private String deviceId;

    /**
     * True only while a non-empty token is held and has not been reported expired; checkAccess,
     * loadMediaInfo and trackDownloadAction make API calls only while it is true.
     */
    private boolean tokenSet;
    /**
     * checkConfigured, hasToken and logDownloadAction test this value rather than tokenSet, so
     * they still pass after notifyTokenExpired has cleared tokenSet but before a new token
     * arrives.
     */
    private String token;
    /**
     * Told on the main thread, through mainHandler, when the server rejects the current token with
     * 401.
     */
    private DownloadProvider.Callback tokenCallback;

    /**
     * Asset ids whose add is currently running; every access synchronizes on the set itself. A
     * second add for an id in this set is rejected with -101.
     */
    private final Set<String> processingIds = new HashSet<>();
    /**
     * Access-check requests that could not run with the current token, keyed by asset id, so
     * parking the same id again replaces the older entry. restoreRequestsSource replays them and
     * finishRenewLicense removes them.
     */
    private final Map<String, DownloadRequest> downloadRequests = new ConcurrentHashMap<>();
    /**
     * Media-info requests parked for the same reason, keyed by asset id; onMediaInfoFinished
     * removes the entry when its chain ends.
     */
    private final Map<String, MediaInfoRequest> mediaInfoRequests = new ConcurrentHashMap<>();
    /**
     * Tracking events that trackDownloadAction could not deliver; replayPendingLogs retries them
     * when a new token is set.
     */
    private final Queue<PendingLog> pendingLogs = new ConcurrentLinkedQueue<>();

    /**
     * A pool of one thread, so the API work routed here (media info, access checks, reset and
     * token restore) runs one task at a time in the order it was submitted.
     */
    private final Scheduler scheduler = Schedulers.from(Executors.newFixedThreadPool(1));
    /**
     * Used only to post the token-expiry callback onto the main thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Extra headers added to every API request, to DRM license requests and to
     * HttpMediaDrmCallback key requests; setHeaders replaces them and addHeaders merges into them.
     */
    private final Map<String, String> headers = new ArrayMap<>(10);

    /**
     * Maps an asset id to its current tracking session id; guarded by synchronizing on the map and
     * emptied by reset through clearSessionIds.
     */
    private final Map<String, String> sessionIds = new HashMap<>();

    /**
     * startService runs last, after the storage and the shared data source factory are ready.
     */
    private DownloadProviderImpl(Context context) {
        super(context);
        this.downloadStorage = new AssetRealmStore(context);
        this.dataSourceFactory = DlmWrapper.getInstance(context).buildDataSourceFactory(null);

        startService();
    }

    /**
     * The context passed on the first call builds the instance; contexts passed on later calls are
     * ignored.
     */
    public static DownloadProvider getInstance(Context context) {
        if (instance == null) {
            instance = new DownloadProviderImpl(context);
        }
        return instance;
    }

//    ===============================================================
//    Public methods section
//    ===============================================================

    @Override
    public Observable<Ok> addDownload(String id, VideoQuality quality, Locale language, String drmScheme, String title, String extraData, Map<String, String> images, String subtitleFormat) {
        // renew = true forces a fresh session id for every add attempt; onDownloadStateChanged
        // later reads the same id when it reports DOWNLOADED.
        final String sessionId = getSessionId(id, true);
        // Steps in order: reserve the id (configuration, token, pause state and duplicates are
        // checked), fetch playback info on the API scheduler, then build the spec and run
        // addDownloadFlow. doFinally releases the reservation whatever the outcome, and
        // addDownloadFlow releases it again when its own chain ends.
        return Observable.just("")
                .observeOn(AndroidSchedulers.mainThread())
                .flatMap(empty -> createDownloadSource(id, empty))
                .flatMap(ok -> startDownloadSource(id, quality, language, subtitleFormat, sessionId, ok))
                .flatMap(playback -> buildDownloadSource(drmScheme, title, extraData, images, quality, language, playback))
                .doFinally(() -> finishAddDownload(id));
    }

    @Override
    public Observable<Ok> addDownload(AssetSpec spec) {
        // Unlike the id-based variant, this path checks only the pause state and duplicates, not
        // API configuration or token, and then runs addDownloadFlow with no quality, language or
        // download id.
        return Observable.just("")
                .observeOn(AndroidSchedulers.mainThread())
                .flatMap(empty -> reserveSpecSource(spec, empty))
                .flatMap(prepared -> addDownloadSimple(spec, prepared));
    }

    @Override
    public void addHeaders(Map<String, String> headers) {
        // Entries with a name that is already present override the stored value; other stored
        // headers stay.
        this.headers.putAll(headers);
    }

    @Override
    public Observable<Ok> cancelAllDownloads() {
        // One session id is shared by every cancellation in this call, so the DELETED events of
        // all cancelled assets carry the same session.
        String sessionId = newSessionId();
        // Only assets in DOWNLOADING or PAUSED state are cancelled; completed downloads are left
        // alone. The list is read when this method is called, not on subscription.
        return Observable.fromIterable(downloadStorage.queryAssets(Arrays.asList(DownloadState.DOWNLOADING, DownloadState.PAUSED), true))
                .flatMap(data -> cancelDownloadSource(sessionId, data))
                .subscribeOn(Schedulers.io());
    }

    @Override
    public HttpMediaDrmCallback createHttpMediaDrmCallback(String licenseUrl, TransferListener listener) {
        // The callback posts key requests to licenseUrl through a data source that reports to the
        // given listener; every stored header with a non-null value is set as a key request
        // property.
        HttpDataSource.Factory dataSourceFactory = DlmWrapper.getInstance(context)
                .buildHttpDataSourceFactory(listener);
        HttpMediaDrmCallback callback = new HttpMediaDrmCallback(licenseUrl, dataSourceFactory);
        if (headers.isEmpty() == false) {
            for (String name: headers.keySet()) {
                String value = headers.get(name);
                if (value != null) {
                    callback.setKeyRequestProperty(name, value);
                }
            }
        }
        return callback;
    }

    @Override
    public Observable<List<AssetData>> getAllDownloads() {
        // Observable.just takes its value eagerly, so the query runs on the calling thread when
        // this method is called; subscribeOn only moves the delivery.
        return Observable.just(downloadStorage.queryAssets(null, true))
                .subscribeOn(AndroidSchedulers.mainThread());
    }

    @Override
    public Observable<AssetData> getDownload(String id) {
        // Observable.create defers the lookup until subscription, which runs on the main thread;
        // an unknown id ends with error -100.
        return Observable.<AssetData>create(emitter -> emitDownloadData(id, emitter))
                .subscribeOn(AndroidSchedulers.mainThread());
    }

    @Override
    public Observable<List<AssetData>> getDownloads(DownloadState state) {
        // As with getAllDownloads, the state query runs when this method is called, not when the
        // result is subscribed.
        return Observable.just(downloadStorage.queryAssets(Collections.singletonList(state), true))
                .subscribeOn(AndroidSchedulers.mainThread());
    }

    @Override
    public Observable<DownloadUpdateInfo> getDownloadsObservable() {
        // Each subscription runs setEmitter, so a later subscriber replaces the emitter of an
        // earlier one; when the subscription is disposed or terminates, onDownloadsDisposed sets
        // the shared emitter back to null.
        return downloadsObservable != null ? downloadsObservable
                :(downloadsObservable = Observable.<DownloadUpdateInfo>create(emitter -> setEmitter(emitter))
                .doFinally(() -> onDownloadsDisposed()));
    }

    @Override
    public Observable<ActionToken> getOfflineActionToken(String assetId) {
        // The token carries the stored offline license of the asset; an unknown id ends with error
        // -100 from getDownload.
        return getDownload(assetId).map(assetData -> {
            return buildOfflineToken(assetData);
        });
    }

    @Override
    public Observable<Ok> pauseAllDownloads() {
        // pauseService acts on every download at once; failures of type DiceShieldError arrive as
        // the error of the returned observable.
        return Observable.just("")
                .observeOn(AndroidSchedulers.mainThread())
                .flatMap(empty -> pauseAllSource(empty))
                .subscribeOn(Schedulers.io());
    }

    @Override
    public Observable<Ok> pauseDownload(String id) {
        // An unknown id ends with -100; otherwise stopDownload is called for that id.
        return Observable.just("")
                .observeOn(AndroidSchedulers.mainThread())
                .flatMap(empty -> pauseDownloadSource(id, empty))
                .subscribeOn(Schedulers.io());
    }

    @Override
    public Observable<Ok> refreshExpiryDate(String assetId) {
        // Always emits Ok for a known asset, even when the remaining duration could not be read,
        // because applyOfflineLicenseOk then returns without changing anything.
        return getDownload(assetId)
                .map(assetData -> {
                    applyOfflineLicenseOk(assetData);

                    return new Ok();
                });
    }

    @Override
    public Observable<Ok> removeDownload(String id) {
        // A fresh session id is used for the DELETED tracking event of this removal.
        String sessionId = newSessionId();
        return Observable.just("")
                .observeOn(AndroidSchedulers.mainThread())
                .flatMap(empty -> removeDownloadSource(id, sessionId, empty))
                .subscribeOn(Schedulers.io());
    }

    @Override
    public Observable<Ok> renewLicense(AssetSpec spec) {
        // The access check uses the network, so it runs on the single API scheduler; manifest
        // preparation and the license request then run on the main thread. doFinally drops any
        // parked DownloadRequest for this id whatever the outcome.
        return Observable.just("")
                .observeOn(scheduler)
                .flatMap(empty -> checkAccessSource(spec, empty))
                .observeOn(AndroidSchedulers.mainThread())
                .flatMap(prepared -> renewLicenseSource(spec, prepared))
                .doFinally(() -> finishRenewLicense(spec));
    }

    @Override
    public Observable<Ok> renewLicense(String id) {
        // For an asset that is already stored: fresh playback info is fetched with the stored
        // quality, language and download id, and turned into a spec that uses the default DRM
        // scheme before the license is fetched again.
        String sessionId = newSessionId();
        return Observable.just("")
                .observeOn(AndroidSchedulers.mainThread())
                .flatMap(empty -> renewMediaInfoSource(id, sessionId, empty))
                .map(playback -> specFromPlayback(playback))
                .flatMap(spec -> renewLicenseSourceFor(spec));
    }

    @Override
    public void reset() {
        // The token is cleared first, so no parked request can be restarted while the cancellation
        // error below is delivered.
        setToken(null, null);
        final DiceShieldError error = new DiceShieldError(-110, "The operation has been canceled.");
        // Every parked request whose emitter is still live receives error -110; the session ids
        // are cleared only after all of them have been signalled. Entries are not removed from the
        // maps here.
        Observable.just("")
                .observeOn(scheduler)
                .flatMap(empty -> emitAllErrors(error, empty))
                .doOnComplete(() -> clearSessionIds())
                .subscribe(DownloadProviderImpl::ignoreEmitter, e -> logQueueRestoreFailure(e));
    }

    @Override
    public Observable<Ok> resumeAllDownloads() {
        // Resuming is refused with -112 when the base class does not allow downloads on the
        // current network.
        return Observable.just("")
                .observeOn(AndroidSchedulers.mainThread())
                .flatMap(empty -> resumeAllSource(empty))
                .subscribeOn(Schedulers.io());
    }

    @Override
    public Observable<Ok> resumeDownload(String id) {
        return Observable.just("")
                .observeOn(AndroidSchedulers.mainThread())
                .flatMap(empty -> resumeDownloadSource(id, empty))
                .subscribeOn(Schedulers.io());
    }

    @Override
    public void setHeaders(Map<String, String> headers) {
        // Unlike addHeaders, headers not present in the new map are removed.
        this.headers.clear();
        this.headers.putAll(headers);
    }

    @Override
    public void setToken(String token, DownloadProvider.Callback callback) {
        // The token fields are written under the lock on this, the same lock notifyTokenExpired
        // takes, so an expiry report for an older token cannot clear tokenSet after a newer token
        // has been set.
        final boolean tokenUpdated;
        synchronized (this) {
            this.token = token;
            this.tokenCallback = callback;
            this.tokenSet = !TextUtils.isEmpty(token);
            tokenUpdated = this.tokenSet;
        }
        // A null or empty token only clears the state; a non-empty one replays parked requests and
        // retries queued tracking events, both on the single API scheduler and so in that order.
        if (tokenUpdated) {
            Observable.just("")
                    .observeOn(scheduler)
                    .flatMap(empty -> restoreRequestsSource(empty))
                    .subscribe(DownloadProviderImpl::ignoreRequest, e -> logQueueRestoreError(e));
            // The new token is passed along explicitly, so the retries use it even if the field
            // changes again in between.
            Observable.just("")
                    .observeOn(scheduler)
                    .flatMap(empty -> replayPendingLogs(token, empty))
                    .subscribe(DownloadProviderImpl::ignoreRestoredLog, e -> logLoggingRestoreError(e));
        }
    }

    @Override
    public void setWiFiOnlyDownloads(boolean enabled) {
        // Stored by the base class; isDownloadAllowed reads it when a download is added or
        // resumed.
        setWiFiOnly(enabled);
    }

    @Override
    public void setup(String apiUrl, String realm, String apiKey, String deviceId, Map<String, String> headers) {
        // Called before any API work; isConfigured fails while the URL, realm or API key is empty.
        // Passing null headers keeps the headers already set.
        this.apiBaseUrl = apiUrl;
        this.realm = realm;
        this.apiKey = apiKey;
        this.deviceId = deviceId;
        if (headers != null) {
            setHeaders(headers);
        }
    }

    @Override
    public Observable<Ok> updateExtraData(String id, String extraData) {
        // An unknown id ends with -100; otherwise only the extra-data field of the stored record
        // changes.
        return Observable.just("")
                .observeOn(AndroidSchedulers.mainThread())
                .flatMap(empty -> updateExtraDataSource(id, extraData, empty));
    }

//    ===============================================================
//    BaseDownloadProvider methods section
//    ===============================================================

    @Override
    void onDownloadStateChanged(String id, DownloadState state, Double progress, Throwable throwable) {
        // A failure to store the progress is only logged, so listeners still get the update below.
        try {
            downloadStorage.updateProgress(id, progress, state);
        } catch (Exception e) {
            Log.e(TAG, "updateProgress() ", e);
        }
        // A finished download is tracked with the session id stored for the asset;
        // getSessionId(id, false) makes a new one when none is stored, for example after reset
        // cleared the map.
        if (state == DownloadState.DOWNLOADED) {
            AssetData assetData = findDownloadById(id);
            if (assetData != null) {
                logDownloadAction(assetData.getDownloadId(), getSessionId(id, false), LogAction.DOWNLOADED);
            }
        }
        final ObservableEmitter<DownloadUpdateInfo> updates = downloadsEmitter;
        if (updates != null) {
            // Only an ERROR update carries the throwable; other states send id, progress and state
            // alone.
            if (state == DownloadState.ERROR) {
                updates.onNext(new DownloadUpdateInfo(id, progress, state, null, throwable));
            } else {
                updates.onNext(new DownloadUpdateInfo(id, progress, state));
            }
        }
    }

//    ===============================================================
//    Private methods section
//    ===============================================================

    private ObservableSource<ObservableEmitter> emitAllErrors(DiceShieldError error, String empty) throws Exception {
        // Both maps are walked in turn and only emitters that are not disposed receive the error;
        // the map entries themselves are left in place.
        return Observable.<PendingRequest>fromIterable(downloadRequests.values())
                .concatWith(Observable.fromIterable(mediaInfoRequests.values()))
                .filter(DownloadProviderImpl::isActiveRequest)
                .map(DownloadProviderImpl::emitterOf)
                .doOnNext(emitter -> emitError(error, emitter));
    }

    /**
     * Checks the same condition as isNotDisposed; used by the reset path.
     */
    private static boolean isActiveRequest(PendingRequest request) throws Exception {
        return !request.emitter.isDisposed();
    }

    private static ObservableEmitter emitterOf(PendingRequest request) throws Exception {
        return request.emitter;
    }

    private static void emitError(DiceShieldError error, ObservableEmitter emitter) throws Exception {
        emitter.onError(error);
    }

    /**
     * Runs when a spec-based license renewal ends, by success, error or disposal, so its parked
     * access check cannot be replayed later.
     */
    private void finishRenewLicense(AssetSpec spec) throws Exception {
        Log.d(TAG, "renewLicense() finished id: " + spec.getId());

        downloadRequests.remove(spec.getId());
    }

    /**
     * Each live parked request is run again with the new token: a DownloadRequest repeats the
     * access check and a MediaInfoRequest repeats loadMediaInfo with its stored arguments. Entries
     * stay in the maps, so a request that still cannot run remains parked.
     */
    private ObservableSource<PendingRequest> restoreRequestsSource(String empty) throws Exception {
        return Observable.<PendingRequest>fromIterable(downloadRequests.values())
                .concatWith(Observable.fromIterable(mediaInfoRequests.values()))
                .filter(request -> isNotDisposed(request))
                .doOnNext(request -> resumeRequest(request));
    }

    private static boolean isNotDisposed(PendingRequest request) throws Exception {
        return !request.emitter.isDisposed();
    }

    /**
     * The queue is iterated while retryLogEntry removes from it; ConcurrentLinkedQueue iterators
     * are weakly consistent, so removal during iteration does not throw.
     */
    private ObservableSource<PendingLog> replayPendingLogs(String token, String empty) throws Exception {
        return Observable.fromIterable(pendingLogs)
                .doOnNext(log -> retryLogEntry(token, log));
    }

    /**
     * The entry is dropped whenever trackDownloadAction returns true, which also happens after a
     * network error or a failure other than 401, so such an entry is removed without being
     * delivered.
     */
    private void retryLogEntry(String token, PendingLog log) throws Exception {
        boolean restored = trackDownloadAction(token, log.downloadId, log.sessionId, log.action);
        if (restored) {
            pendingLogs.remove(log);
        }
    }

    /**
     * The access check and the media-info load emit straight to the emitter stored with the
     * request, so the caller waiting on the original observable gets the result.
     */
    private void resumeRequest(PendingRequest request) throws Exception {
        if (request instanceof DownloadRequest) {
            DownloadRequest downloadRequest = (DownloadRequest)request;
            checkAccess(downloadRequest.spec, downloadRequest.emitter);
        } else if (request instanceof MediaInfoRequest) {
            MediaInfoRequest mediaInfoRequest = (MediaInfoRequest)request;
            loadMediaInfo(mediaInfoRequest.assetId, mediaInfoRequest.quality, mediaInfoRequest.locale, mediaInfoRequest.subtitleFormat, mediaInfoRequest.sessionId, mediaInfoRequest.downloadId, mediaInfoRequest.emitter);
        }
    }

    /**
     * The consumers below only log; a failure while replaying never reaches a caller.
     */
    private static void logQueueRestoreError(Throwable e) throws Exception {
        Log.d(TAG, "Error during queue restore", e);
    }

    private static void logQueueRestoreFailure(Throwable e) throws Exception {
        Log.d(TAG, "Error during queue restore", e);
    }

    private static void logLoggingRestoreError(Throwable e) throws Exception {
        Log.d(TAG, "Error during logging queue restore", e);
    }

    /**
     * Frees the id reserved by reserveDownloadId so a later add for it can proceed.
     */
    private void finishAddDownload(String id) throws Exception {
        removeProcessingId(id);
    }

    /**
     * The no-op consumers below exist only to satisfy subscribe; the useful work happens in
     * doOnNext and doOnComplete.
     */
    private static void ignoreEmitter(ObservableEmitter emitter) throws Exception {
    }

    private static void ignoreRequest(PendingRequest request) throws Exception {
    }

    private static void ignoreRestoredLog(PendingLog log) throws Exception {
    }

    /**
     * Locks the map because getSessionId may run on other threads at the same time.
     */
    private void clearSessionIds() {
        synchronized (sessionIds) {
            sessionIds.clear();
        }
    }

    /**
     * The device id is not required; only the values every API request needs are checked.
     */
    private boolean isConfigured() {
        return !TextUtils.isEmpty(apiBaseUrl) &&
                !TextUtils.isEmpty(realm) &&
                !TextUtils.isEmpty(apiKey);
    }

    /**
     * The checks run at subscription, on the main thread chosen by addDownload.
     */
    private ObservableSource<Ok> createDownloadSource(String id, String empty) throws Exception {
        return Observable.create(emitter -> addDownloadIfAllowed(id, emitter));
    }

    /**
     * A DRM token is built only when both the license URL and the JWT are non-empty; otherwise the
     * spec has no token and saveSpecToStorage stores the asset without a license. The download id
     * returned by the playback call is passed on to the stored record.
     */
    private ObservableSource<Ok> buildDownloadSource(String drmScheme, String title, String extraData, Map<String, String> images, VideoQuality quality, Locale language, PlaybackInfo playback) throws Exception {
        ActionToken actionToken = TextUtils.isEmpty(playback.licenseUrl) == false
                && TextUtils.isEmpty(playback.jwtToken) == false ?
                    new ActionToken(playback.id, playback.url, playback.licenseUrl, playback.jwtToken, drmScheme)
                    : null;

        AssetSpec finalSpec = new AssetSpec(playback.id, playback.url, title, extraData, images, playback.subtitles, actionToken);

        return addDownloadFlow(finalSpec, quality, language, playback.getDownloadId());
    }

    /**
     * Any exception from Uri.parse becomes error -103 with the offending URL in the message.
     */
    private Uri parseUri(String url) throws DiceShieldError {
        Uri uri = null;
        try {
            uri = Uri.parse(url);
        } catch (Exception e) {
            throw new DiceShieldError(-103, "Invalid url: " + url, e);
        }
        return uri;
    }

    /**
     * Runs when a fetchMediaInfo chain ends in any way, so a finished or disposed request is never
     * replayed.
     */
    private void onMediaInfoFinished(String id) throws Exception {
        Log.d(TAG, "Media info request finished id: " + id);
        mediaInfoRequests.remove(id);
    }

    /**
     * Called once per subscription to downloadsObservable.
     */
    private void setEmitter(ObservableEmitter<DownloadUpdateInfo> emitter) throws Exception {
        downloadsEmitter = emitter;
    }

    /**
     * Without this, updates would keep going to an emitter whose subscriber is gone.
     */
    private void onDownloadsDisposed() throws Exception {
        Log.d(DownloadProviderImpl.class.getSimpleName(), "doFinally()");
        downloadsEmitter = null;
    }

    /**
     * Emits exactly one value and completes, or fails with -100 when no record has this id.
     */
    private void emitDownloadData(String id, ObservableEmitter<AssetData> emitter) throws Exception {
        AssetData assetData = findDownloadById(id);
        if (assetData != null) {
            emitter.onNext(assetData);
            emitter.onComplete();
        } else {
            emitter.onError(new DiceShieldError(-100, "No download for id = " + id));
        }
    }

    /**
     * Steps in order: prepare the manifest and save the record plus license on the main thread,
     * download images and subtitles on the io pool, then store their local paths on the main
     * thread. Any error deletes the image and subtitle files unless it was a duplicate rejection,
     * and doFinally frees the reserved id.
     */
    private Observable<Ok> addDownloadFlow(AssetSpec spec, VideoQuality quality, Locale loc, String downloadId) {
        return Observable.just("")
                .observeOn(AndroidSchedulers.mainThread())
                .flatMap(empty -> prepareDownloadFlowSource(spec, quality, loc, downloadId, empty))
                .observeOn(Schedulers.io())
                .flatMap(ok -> saveImagesSource(spec, ok))
                .flatMap(images -> saveSubtitlesSource(spec, images))
                .observeOn(AndroidSchedulers.mainThread())
                .map(maps -> saveImagesAndSubtitles(spec, maps))
                .doOnError(throwable -> cleanupAfterError(spec, throwable))
                .doFinally(() -> releaseProcessingSpec(spec));
    }

    /**
     * Synchronized on the same set as reserveDownloadId, so a release cannot interleave with a
     * reservation check.
     */
    private void removeProcessingId(String id) {
        synchronized (processingIds) {
            Log.d(TAG, "addDownload() finished id: " + id);
            processingIds.remove(id);
        }
    }

    /**
     * Checks run in order: configuration and token, then pause and network state, then the
     * duplicate check; each failing check emits its own error and stops the rest.
     */
    private void addDownloadIfAllowed(String id, ObservableEmitter<Ok> emitter) throws Exception {
        if (checkConfigured(emitter) && isDownloadAllowed(emitter)) {
            reserveDownloadId(id, emitter);
        }
    }

    /**
     * Fails with -112 when downloads are paused or the base class does not allow them on the
     * current network.
     */
    private <T> boolean isDownloadAllowed(ObservableEmitter<T> emitter) {
        boolean allowed = !areDownloadsPaused() && isDownloadAllowed();
        if (allowed == false) {
            emitter.onError(new DiceShieldError(-112, "Downloads on pause"));
        }
        return allowed;
    }

    /**
     * The lock on processingIds makes the check and the add one step, so two parallel adds for the
     * same id cannot both pass. A stored record gives -102, an id in progress gives -101,
     * otherwise the id is reserved and Ok emitted. Example: a second add for an id while the first
     * is still preparing ends with -101.
     */
    private void reserveDownloadId(String id, ObservableEmitter<Ok> emitter) {
        synchronized (processingIds) {
            if (findDownloadById(id) != null) {
                emitter.onError(new DiceShieldError(-102, "Download with id = " + id + " already exists"));
            } else if (processingIds.contains(id)) {
                emitter.onError(new DiceShieldError(-101, "Download with id = " + id + " is being processed"));
            } else {
                processingIds.add(id);
                emitter.onNext(new Ok());
                emitter.onComplete();
            }
        }
    }

    /**
     * Quality, language and download id are unknown for a spec, so null is stored for each.
     */
    private ObservableSource<Ok> addDownloadSimple(AssetSpec spec, Object ok) throws Exception {
        return addDownloadFlow(spec, null, null, null);
    }

    private void releaseProcessingSpec(AssetSpec spec) throws Exception {
        removeProcessingId(spec.getId());
    }

    /**
     * With -102 or -101 another add owns the files of this id, so deleting them would break that
     * download; only other errors clean up.
     */
    private void cleanupAfterError(AssetSpec spec, Throwable throwable) throws Exception {
        if (DiceShieldError.isOfKinds(throwable, -102, -101) == false) {
            Log.d(TAG, "addDownload() cleaning...");
            deleteAssetFiles(spec);
        }
        Log.w(TAG, "addDownload() error id: " + spec.getId(), throwable);
    }

    /**
     * maps.first holds the image paths and maps.second the subtitle paths.
     */
    private Ok saveImagesAndSubtitles(AssetSpec spec, Pair<Map<String, String>, Map<String, String>> maps) throws Exception {
        downloadStorage.updateImagesAndSubtitles(spec.getId(), maps.first, maps.second);
        return new Ok();
    }

    /**
     * Runs on the io pool; subtitles are best-effort, so a failed subtitle never fails the add.
     */
    private ObservableSource<Pair<Map<String, String>, Map<String, String>>> saveSubtitlesSource(AssetSpec spec, Map<String, String> images) throws Exception {
        return Observable.just(fetchSubtitles(spec.getId(), spec.getSubtitles()))
                .map(subtitles -> pairOf(images, subtitles));
    }

    private static Pair<Map<String, String>, Map<String, String>> pairOf(Map<String, String> images, Map<String, String> subtitles) throws Exception {
        return new Pair<>(images, subtitles);
    }

    /**
     * Strict mode: the first image that fails to download fails the whole add with -105.
     */
    private ObservableSource<Map<String, String>> saveImagesSource(AssetSpec spec, Ok ok) throws Exception {
        return Observable.just(downloadFilesStrict(spec.getId(), spec.getImages()));
    }

    /**
     * The fetcher is released even when saving or fetching the license throws.
     */
    private Ok saveSpecResult(AssetSpec spec, VideoQuality quality, Locale locale, String downloadId, ManifestFetcher fetcher) throws Exception {
        try {
            saveSpecToStorage(spec, quality, locale, downloadId, fetcher);
        } finally {
            fetcher.release();
        }
        return new Ok();
    }

    /**
     * prepareHelper emits the fetcher once the manifest is ready; saving then happens in map on
     * the same thread that delivered it.
     */
    private ObservableSource<Ok> prepareDownloadFlowSource(AssetSpec spec, VideoQuality quality, Locale locale, String downloadId, String empty) throws Exception {
        return Observable.<ManifestFetcher>create(emitter -> prepareHelper(spec, emitter))
                .map(fetcher -> saveSpecResult(spec, quality, locale, downloadId, fetcher));
    }

    /**
     * Rebuilds the local paths from the keys and URL extensions of the spec, the same way
     * downloadFiles builds them, because the saved paths are not known when a flow fails.
     */
    private void deleteAssetFiles(AssetSpec spec) {
        List<String> paths = new ArrayList<>();
        Map<String, String> images = spec.getImages();
        if (images != null) {
            for (Map.Entry<String, String> image: images.entrySet()) {
                paths.add(buildImagePath(context, spec.getId(), image.getKey(), getFileExtension(image.getValue())));
            }
        }
        Map<String, String> subtitles = spec.getSubtitles();
        if (subtitles != null) {
            for (Map.Entry<String, String> subtitle: subtitles.entrySet()) {
                paths.add(buildImagePath(context, spec.getId(), subtitle.getKey(), getFileExtension(subtitle.getValue())));
            }
        }

        deleteFileList(paths);
    }
    
    /**
     * An IOException for any image becomes error -105.
     */
    private Map<String, String> downloadFilesStrict(String id, Map<String, String> urls) throws DiceShieldError {
        Map<String, String> files = null;
        try {
            files = downloadFiles(id, urls, true);
        } catch (IOException e) {
            throw new DiceShieldError(-105, e);
        }
        return files;
    }
    
    /**
     * Subtitles are fetched in non-strict mode; an IOException here is logged and replaced with an
     * empty map.
     */
    private Map<String, String> fetchSubtitles(String id, Map<String, String> urls) {
        Map<String, String> paths = null;
        try {
            paths = downloadFiles(id, urls, false);
        } catch (IOException e) {
            Log.d(TAG, "Failed to download subtitle: ", e);
            paths = Collections.emptyMap();
        }
        return paths;
    }
    
    /**
     * The local path is recorded for every key even when that file failed in non-strict mode, so
     * the returned map can point to files that were not written. Null urls give an empty map.
     */
    private Map<String, String> downloadFiles(String id, Map<String, String> urls, boolean failOnError) throws IOException {
        Map<String, String> filePaths = new HashMap<>();
        if (urls != null) {
            for (Map.Entry<String, String> entry: urls.entrySet()) {
                String path = buildImagePath(context, id, entry.getKey(), getFileExtension(entry.getValue()));
                try {
                    downloadToFile(entry.getValue(), new File(path));
                } catch (IOException e) {
                    Log.d(TAG, "Failed to download file: " + entry.getValue());
                    if (failOnError) {
                        throw e;
                    }
                }

                filePaths.put(entry.getKey(), path);
            }
        }
        return filePaths;
    }

    /**
     * Returns the extension with its dot from the last path segment only. Example: a URL ending in
     * /poster.jpg?w=300 gives ".jpg", because the query is not part of the path; a last segment
     * with no dot gives null.
     */
    private static String getFileExtension(String url) {
        if (url == null) {
            return null;
        }
        String extension = null;
        Uri uri = Uri.parse(url);
        if (uri != null) {
            String lastPathPart = uri.getLastPathSegment();
            if (lastPathPart != null) {
                int index = lastPathPart.lastIndexOf(".");
                if (index >= 0) {
                    extension = lastPathPart.substring(index);
                }
            }
        }
        return extension;
    }

    /**
     * Layout is <external files dir>/downloadsImages/<id>/<key><extension>; images and subtitles
     * share the folder of the asset. Example: id 42, key en, extension .vtt gives
     * .../downloadsImages/42/en.vtt. appendPath encodes each segment.
     */
    private static String buildImagePath(Context context, String id, String key, String extension) {
        return new Uri.Builder()
                .encodedPath(context.getExternalFilesDir(null).getAbsolutePath())
                .appendPath("downloadsImages")
                .appendPath(id)
                .appendPath(key + (TextUtils.isEmpty(extension) ? "" : extension))
                .build()
                .toString();
    }

    /**
     * Runs synchronously on the calling thread, so callers keep it off the main thread.
     */
    private void downloadToFile(String url, File file) throws IOException {
        Request request = new Request.Builder().url(url).build();
        Response response = null;
        BufferedSource source = null;
        BufferedSink sink = null;
        try {
            response = httpClient.newCall(request).execute();

            source = response.body().source();
            // Parent folders are created only when the target file does not exist yet.
            if (file.exists() == false) {
                file.getParentFile().mkdirs();
            }
            sink = Okio.buffer(Okio.sink(file));

            Buffer sinkBuffer = sink.buffer();

            // Each read moves at most 8192 bytes into the sink's buffer, and emit writes the
            // completed segments to the file so memory use stays bounded.
            long defaultSegmentSize = 8192;
            while (source.read(sinkBuffer, defaultSegmentSize) != -1) {
                sink.emit();
            }
        } finally {
            // Flush and close errors are swallowed so the source and the response are still
            // closed.
            try {
                if (sink != null) {
                    sink.flush();
                    sink.close();
                }
            } catch (IOException e) {
            }
            try {
                if (source != null) {
                    source.close();
                }
            } catch (IOException e) {
            }
            if (response != null) {
                response.close();
            }
        }
    }

    /**
     * Deletes the files at the stored paths, which are the map values.
     */
    private void deleteImageFiles(Map<String, String> images) {
        if (images != null) {
            deleteFileList(new ArrayList<>(images.values()));
        }
    }

    /**
     * Each file is deleted, then the parent folder of the first path; File.delete removes a folder
     * only when it is empty, so the folder stays while other files remain in it.
     */
    private void deleteFileList(List<String> filePaths) {
        if (filePaths != null && filePaths.size() > 0) {
            for (String path: filePaths) {
                new File(path).delete();
            }

            String dirPath = filePaths.get(0);
            new File(dirPath).getParentFile().delete();
        }
    }

    /**
     * Completion arrives through the DownloadHelper callback, which emits the ready fetcher or the
     * prepare error.
     */
    private void prepareHelper(AssetSpec spec, ObservableEmitter<ManifestFetcher> emitter) throws Exception {
        final ManifestFetcher fetcher = new ManifestFetcher(context, Uri.parse(spec.getUrl()), dataSourceFactory);
        fetcher.prepare(new DownloadHelper.Callback() {
            @Override
            public void onPrepared(DownloadHelper helper) {
                emitter.onNext(fetcher);
                emitter.onComplete();
            }

            @Override
            public void onPrepareError(DownloadHelper helper, IOException e) {
                emitter.onError(e);
            }
        });
    }

    /**
     * Runs under the lock on this, like clearAssetData, so saving and removing records cannot
     * interleave. The record is saved before the license is fetched, so it already exists when the
     * license step fails. The download is registered before the license is stored.
     */
    private void saveSpecToStorage(AssetSpec spec, VideoQuality quality, Locale locale, String downloadId, ManifestFetcher fetcher) throws DiceShieldError {
        synchronized (this) {
            String id = spec.getId();

            downloadStorage.saveAsset(id, spec.getTitle(), spec.getExtraData(), spec.getUrl(), spec.getUrl(), locale != null ? locale.getISO3Language() : null, quality != null ? quality.name() : null, 0d, null, downloadId);

            ActionToken actionToken = spec.getActionToken();
            byte[] keyId = null;
            // A license is fetched only for a valid action token; a null key set id then aborts
            // with -104.
            if (actionToken != null && actionToken.checkIsValid() == true) {
                keyId = downloadLicense(spec, fetcher);
                if (keyId == null) {
                    throw new DiceShieldError(-104, "Failed to download license");
                }
            }

            addDownloadRequest(id, parseUri(spec.getUrl()));

            if (keyId != null) {
                // The key set id is stored Base64-encoded; applyOfflineLicenseOk and
                // buildOfflineToken read it back.
                downloadStorage.updateOfflineLicense(id, Base64.encodeToString(keyId, Base64.DEFAULT));
            }
        }
    }

    /**
     * Asks the stored license for its remaining license and playback durations, in seconds, and
     * moves the expiry date to now plus the chosen duration. A DrmSessionException leaves the
     * record unchanged.
     */
    private void applyOfflineLicenseOk(AssetData data) {
        byte[] data1 = Base64.decode(data.getOfflineLicense(), Base64.DEFAULT);
        OfflineLicenseHelper offlineLicenseHelper = OfflineLicenseHelper.newWidevineInstance(
                "", new DefaultHttpDataSource.Factory()
                        .setUserAgent(buildUserAgent()),
                new DrmSessionEventListener.EventDispatcher());
        Pair<Long, Long> result = null;
        try {
            result = offlineLicenseHelper.getLicenseDurationRemainingSec(data1);
        } catch (DrmSession.DrmSessionException e) {
            return;
        }

        // The playback duration is chosen when present and different from the stored play time,
        // else the license duration. Example: stored play time 3600 and result (86400, 1800) gives
        // 1800; result (86400, 3600) gives 86400.
        Long newPlayTime = data.getPlayTime();
        Long time = result.second != null && newPlayTime != null && !newPlayTime.equals(result.second)
                ? result.second
                : result.first;


        // A time of zero is applied only when there is no expiry yet or it is still in the future
        // (compared in seconds), so an already expired date is not replaced with now.
        if (time != null && (time != 0 || data.getExpiryDate() == null || data.getExpiryDate() >= System.currentTimeMillis() / 1000)) {
            // Expiry is kept in seconds since the epoch. Example: now 1000 s and time 600 gives
            // 1600.
            Long updatedExpiryDate = System.currentTimeMillis() / 1000 + time;
            downloadStorage.updateExpiryDate(data.getId(), updatedExpiryDate);

            if (downloadsEmitter != null) {
                // The state is derived from the stored progress: below 1 means DOWNLOADING,
                // otherwise DOWNLOADED.
                DownloadState state = data.getDownloadProgress() < 1 ? DownloadState.DOWNLOADING : DownloadState.DOWNLOADED;
                downloadsEmitter.onNext(new DownloadUpdateInfo(data.getId(), data.getDownloadProgress(), state, updatedExpiryDate));
            }
        }
        Log.d(DownloadProviderImpl.class.getSimpleName(), "License duration = " + result);

        offlineLicenseHelper.release();
    }

    /**
     * Builds the license request from the stored headers, the token parameters and an X-DRM-INFO
     * header listing the default key ids of the manifest, downloads a license for the first
     * format, then stores expiry and play time and reports the new expiry. Returns the key set id;
     * DrmSessionException becomes -104, and the helper is released in every case.
     */
    private byte[] downloadLicense(AssetSpec spec, ManifestFetcher fetcher) throws DiceShieldError {
        final ActionToken actionToken = spec.getActionToken();
        if (actionToken == null || actionToken.checkIsValid() == false) {
            throw new DiceShieldError(-107, "Invalid or missing action token");
        }

        byte[] keyId = null;
        final DashManifest manifest = fetcher.getManifest();
        Format format = (Format) DashManifestHelper.getFormats(manifest).get(0);
        OfflineLicenseHelper offlineLicenseHelper = null;
        try {

            DefaultHttpDataSource.Factory factory = new DefaultHttpDataSource.Factory()
                    .setUserAgent(buildUserAgent());
            // Stored headers go in first, so token parameters and X-DRM-INFO override any stored
            // header with the same name.
            Map<String, String> args = new HashMap<>();
            if (headers.isEmpty() == false) {
                args.putAll(headers);
            }
            final HashMap params = Utils.getParams(actionToken);
            Log.d(TAG, "Arguments: " + params );
            if (params != null) {
                args.putAll(params);
            }
            List<String> kIds = DashManifestHelper.getDefaultKIds(manifest);
            args.put("X-DRM-INFO", Utils.createXDrmInfoHeader(Utils.getSystem(actionToken.getDrmScheme()), kIds));

            factory.setDefaultRequestProperties(args);
            /** Добавляем выдачу лицензии */
            offlineLicenseHelper = OfflineLicenseHelper.newWidevineInstance(
                    actionToken.getLicensingServerUrl(),
                    factory,
                    new DrmSessionEventListener.EventDispatcher());

            keyId = offlineLicenseHelper.downloadLicense(format);

            Pair<Long, Long> result = offlineLicenseHelper.getLicenseDurationRemainingSec(keyId);
            Log.d(TAG, "License duaration = " + result);
            Log.d(TAG, "License keyId: " + keyId);

            // The state for the update: no record gives NOT_DOWNLOADED, otherwise progress below 1
            // gives DOWNLOADING and 1 or more gives DOWNLOADED. Example: progress 0.4 gives
            // DOWNLOADING.
            AssetData assetData = findDownloadById(spec.getId());
            Double progress = assetData != null ? assetData.getDownloadProgress() : 0.0;
            DownloadState state = (assetData == null) ? DownloadState.NOT_DOWNLOADED :
                    (progress < 1 ? DownloadState.DOWNLOADING : DownloadState.DOWNLOADED);
            // Expiry is now plus the remaining license seconds, and the remaining playback seconds
            // are stored as play time.
            if (result != null && result.first != null) {
                Long updatedExpiryDate = System.currentTimeMillis() / 1000 + result.first;

                downloadStorage.updateExpiryAndPlayTime(spec.getId(), updatedExpiryDate, result.second);

                final ObservableEmitter<DownloadUpdateInfo> updates = downloadsEmitter;
                if (updates != null) {
                    updates.onNext(new DownloadUpdateInfo(spec.getId(), progress, state, updatedExpiryDate));
                }
            }
        } catch (DrmSession.DrmSessionException e) {
            throw new DiceShieldError(-104, "Failed to download license", e);
        } finally {
            if (offlineLicenseHelper != null) {
                offlineLicenseHelper.release();
            }
        }

        return keyId;
    }

    /**
     * Runs at subscription on the main thread chosen by addDownload(AssetSpec).
     */
    private ObservableSource<Ok> reserveSpecSource(AssetSpec spec, String empty) throws Exception {
        return Observable.create(emitter -> reserveSpecDownload(spec, emitter));
    }

    /**
     * Spec-based adds skip the configuration and token check and go straight to the pause check
     * and the reservation.
     */
    private void reserveSpecDownload(AssetSpec spec, ObservableEmitter<Ok> emitter) throws Exception {
        if (isDownloadAllowed(emitter)) {
            reserveDownloadId(spec.getId(), emitter);
        }
    }

    /**
     * The access result is only a go signal; the license flow depends on the spec alone.
     */
    private ObservableSource<Ok> renewLicenseSource(AssetSpec spec, Ok prepared) throws Exception {
        return downloadSpecFlow(spec);
    }

    private ObservableSource<Ok> renewLicenseSourceFor(AssetSpec spec) throws Exception {
        return downloadSpecFlow(spec);
    }

    /**
     * Runs at subscription on the single API scheduler, because checkAccess makes a blocking
     * network call.
     */
    private ObservableSource<Ok> checkAccessSource(AssetSpec spec, String empty) throws Exception {
        return Observable.create(emitter -> requestAccess(spec, emitter));
    }

    /**
     * A request is parked only when configuration passed and checkAccess returned false; parking
     * reuses the same emitter, so a replay finishes the original caller's observable.
     */
    private void requestAccess(AssetSpec spec, ObservableEmitter<Ok> emitter) throws Exception {
        if (checkConfigured(emitter) && checkAccess(spec, emitter) == false) {
            downloadRequests.put(spec.getId(), new DownloadRequest(spec, emitter));
        }
    }

    /**
     * Only the first report for the current token has an effect: it clears tokenSet and posts the
     * callback 100 ms later on the main thread. Example: two parallel requests both getting 401
     * with the same token post the callback once.
     */
    private void notifyTokenExpired(String token) {
        final DownloadProvider.Callback callback;
        synchronized (this) {
            if (tokenSet && TextUtils.equals(token, this.token)) {
                tokenSet = false;
                callback = this.tokenCallback;
            } else {
                callback = null;
            }
        }
        if (callback != null) {
            mainHandler.postDelayed(callback::onTokenExpired, 100);
        }
    }

    /**
     * Uses the quality, language and download id stored with the asset; a quality name that is not
     * a VideoQuality constant makes valueOf throw IllegalArgumentException, reported as -1.
     */
    private ObservableSource<PlaybackInfo> renewMediaInfoSource(String id, String sessionId, String empty) throws Exception {
        AssetData data = findDownloadById(id);
        if (data == null) {
            return Observable.error(new DiceShieldError(-100, "Download with id = " + id + " does not exist"));
        }
        try {
            return fetchMediaInfo(id, VideoQuality.valueOf(data.getQuality()), new Locale(data.getLanguage()), null, sessionId, data.getDownloadId());
        } catch (IllegalArgumentException e) {
            return Observable.error(new DiceShieldError(-1, e));
        }
    }

    /**
     * A spec made this way has no title, extra data, images or subtitles; it is only used to fetch
     * a license again.
     */
    private static AssetSpec specFromPlayback(PlaybackInfo playback) throws Exception {
        return new AssetSpec(playback.id, playback.url, null, null, null, null, new ActionToken(playback.id, playback.url, playback.licenseUrl, playback.jwtToken, Utils.DRM_SCHEME));
    }

    /**
     * Manifest preparation starts on the main thread; the license is then fetched in
     * licenseSourceFor.
     */
    private Observable<Ok> downloadSpecFlow(AssetSpec finalSpec) {
        return Observable.just("")
                .observeOn(AndroidSchedulers.mainThread())
                .flatMap(empty -> prepareDownloadSource(finalSpec, empty))
                .flatMap(fetcher -> licenseSourceFor(finalSpec, fetcher));
    }

    /**
     * The fetcher is released when the license chain terminates or is disposed.
     */
    private ObservableSource<Ok> licenseSourceFor(AssetSpec finalSpec, ManifestFetcher fetcher) throws Exception {
        return Observable.<Ok>create(emitter -> downloadLicenseEmit(finalSpec, fetcher, emitter))
                .doFinally(fetcher::release);
    }

    /**
     * Uses parseUri, so an unparsable URL surfaces as -103.
     */
    private ObservableSource<ManifestFetcher> prepareDownloadSource(AssetSpec finalSpec, String empty) throws Exception {
        return Observable.create(emitter -> prepareHelperFromUrl(finalSpec, emitter));
    }

    /**
     * Checks run in order: a valid action token (-107), an existing record (-100), then a non-null
     * key set id (-104). Only on success is the new license stored and Ok emitted.
     */
    private void downloadLicenseEmit(AssetSpec finalSpec, ManifestFetcher fetcher, ObservableEmitter<Ok> emitter) throws Exception {
        if (finalSpec.getActionToken() != null && finalSpec.getActionToken().checkIsValid() == true) {
            final AssetData download = findDownloadById(finalSpec.getId());
            if (download != null) {
                byte[] keyId = downloadLicense(finalSpec, fetcher);

                if (keyId != null) {
                    downloadStorage.updateOfflineLicense(finalSpec.getId(), Base64.encodeToString(keyId, Base64.DEFAULT));
                    emitter.onNext(new Ok());
                    emitter.onComplete();
                } else {
                    emitter.onError(new DiceShieldError(-104, "Failed to download license for item id = " + finalSpec.getId()));
                }
            } else {
                emitter.onError(new DiceShieldError(-100, "Download with id = " + finalSpec.getId() + " does not exist"));
            }
        } else {
            emitter.onError(new DiceShieldError(-107, "Invalid or missing action token"));
        }
    }

    /**
     * Events without a download id, configuration or token are dropped rather than queued. The
     * call runs on the io pool and its errors are only logged.
     */
    private void logDownloadAction(String downloadId, String sessionId, LogAction action) {
        if (downloadId != null && isConfigured() && hasToken()) {
            Observable.fromCallable(() -> logDownloadSource(downloadId, sessionId, action))
                    .subscribeOn(Schedulers.io())
                    .subscribe(DownloadProviderImpl::ignoreSource, throwable -> logDownloadError(action, downloadId, sessionId, throwable));
        } else {
            Log.d(TAG, "logDownload: skip action = " + action);
        }
    }

    /**
     * Runs on the io pool; an event is queued for replay only when trackDownloadAction reports
     * that no usable token was available.
     */
    private ObservableSource<Ok> logDownloadSource(String downloadId, String sessionId, LogAction action) throws Exception {
        boolean logged = trackDownloadAction(token, downloadId, sessionId, action);
        if (!logged) {
            pendingLogs.add(new PendingLog(downloadId, sessionId, action));
        }
        return Observable.just(new Ok());
    }

    private static void ignoreSource(ObservableSource source) throws Exception {
    }

    private static void logDownloadError(LogAction action, String downloadId, String sessionId, Throwable throwable) throws Exception {
        Log.d(TAG, "ERROR on logDownload: action = " + action.name() + ", downloadId = " + downloadId + ", sessionId = " + sessionId, throwable);
    }

    /**
     * Tests the token value, not tokenSet, so it stays true after the token has been reported
     * expired.
     */
    private boolean hasToken() {
        return !TextUtils.isEmpty(token);
    }

    // Returns false when the check could not be made with the current token, so the request is kept for later
    private boolean checkAccess(AssetSpec spec, ObservableEmitter<Ok> emitter) {
        // tokenSet is read once, so one check runs against a single token state. With no usable
        // token nothing is emitted and false tells the caller to park the request.
        boolean isSet = tokenSet;

        if(isSet) {
            final String token = this.token;
            try {
                final AccessLevel accessLevel = fetchAccessLevel(spec.getId(), token);
                // DENIED and UNKNOWN end with the same -108 error; only GRANTED lets the flow
                // continue.
                switch (accessLevel) {
                    case GRANTED:
                        emitter.onNext(new Ok());
                        emitter.onComplete();
                        break;
                    case DENIED:
                    case UNKNOWN:
                        emitter.onError(new DiceShieldError(-108, "Item with id = " + spec.getId() + " is unavailable"));
                        break;
                }
            } catch (DiceUnauthorizedException e) {
                // A 401 leaves the emitter open and returns false, so the request waits for a new
                // token; notifyTokenExpired has already cleared tokenSet.
                Log.d(TAG, "Error during access check", e);
                return false;
            } catch (IOException | JSONException e) {
                Log.d(TAG, "Error during access check", e);
                emitter.onError(new DiceShieldError(-108, e));
                return false;
            }
        }
        return isSet;
    }

    private ObservableSource<Ok> resumeDownloadSource(String id, String empty) throws Exception {
        return Observable.create(emitter -> resumeDownloadEmit(id, emitter));
    }

    /**
     * Resuming acts only on an asset that exists; the callback clears the stop reason of the
     * download.
     */
    private void resumeDownloadEmit(String id, ObservableEmitter<Ok> emitter) throws Exception {
        emitWithCallback(id, emitter, assetData -> {
            resumeDownloadFor(id, assetData);
        });
    }

    /**
     * Configuration is checked before the token, so a caller missing both sees -109.
     */
    private <T> boolean checkConfigured(ObservableEmitter<T> emitter) {
        if (!isConfigured()) {
            emitter.onError(new DiceShieldError(-109, "Dice Api params are not initialized"));
            return false;
        }

        if (!hasToken()) {
            emitter.onError(new DiceShieldError(-110, "Dice Api Token is not initialized"));
            return false;
        }
        return true;
    }

    private ObservableSource<Ok> pauseDownloadSource(String id, String empty) throws Exception {
        return Observable.create(emitter -> pauseDownloadEmit(id, emitter));
    }

    /**
     * Pausing acts only on an asset that exists; the callback stops that download.
     */
    private void pauseDownloadEmit(String id, ObservableEmitter<Ok> emitter) throws Exception {
        emitWithCallback(id, emitter, assetData -> {
            pauseDownloadFor(id, assetData);
        });
    }

    private void pauseDownloadFor(String id, AssetData assetData) throws DiceShieldError {
        stopDownload(id);
    }

    private void resumeDownloadFor(String id, AssetData assetData) throws DiceShieldError {
        clearStopReason(id);
    }

    private ObservableSource<Ok> updateExtraDataSource(String id, String extraData, String empty) throws Exception {
        return Observable.create(emitter -> updateExtraDataEmit(id, extraData, emitter));
    }

    /**
     * Only the extra-data field changes; the download itself is not touched.
     */
    private void updateExtraDataEmit(String id, String extraData, ObservableEmitter<Ok> emitter) throws Exception {
        if (findDownloadById(id) == null) {
            emitter.onError(new DiceShieldError(-100, "Download with id = " + id + " does not exist"));
        } else {
            downloadStorage.updateExtraData(id, extraData);
            emitter.onNext(new Ok());
            emitter.onComplete();
        }
    }

    private ObservableSource<Ok> pauseAllSource(String empty) throws Exception {
        return Observable.create(emitter -> pauseAllEmit(emitter));
    }

    private ObservableSource<Ok> resumeAllSource(String empty) throws Exception {
        return Observable.create(emitter -> resumeAllEmit(emitter));
    }

    /**
     * The network check comes first; resumeService is not called when downloads are not allowed on
     * the current network.
     */
    private void resumeAllEmit(ObservableEmitter<Ok> emitter) throws Exception {
        if (isDownloadAllowed()) {
            runAndEmit(emitter, () -> resumeService());
        } else {
            emitter.onError(new DiceShieldError(-112, "Download limited to WiFi network only"));
        }
    }

    private void pauseAllEmit(ObservableEmitter<Ok> emitter) throws Exception {
        runAndEmit(emitter, () -> pauseService());
    }

    /**
     * Same as prepareHelper except that the URL goes through parseUri.
     */
    private void prepareHelperFromUrl(AssetSpec spec, ObservableEmitter<ManifestFetcher> emitter) throws Exception {
        final ManifestFetcher fetcher = new ManifestFetcher(context, parseUri(spec.getUrl()), dataSourceFactory);
        fetcher.prepare(new DownloadHelper.Callback() {
            @Override
            public void onPrepared(DownloadHelper helper) {
                emitter.onNext(fetcher);
                emitter.onComplete();
            }

            @Override
            public void onPrepareError(DownloadHelper helper, IOException e) {
                emitter.onError(e);
            }
        });
    }

    private ObservableSource<PlaybackInfo> fetchMediaInfoSource(String id, VideoQuality quality, Locale locale, String subtitleFormat, String sessionId, String downloadId, String empty) throws Exception {
        return Observable.create(emitter -> requestMediaInfo(id, quality, locale, subtitleFormat, sessionId, downloadId, emitter));
    }

    /**
     * A request is parked only when configuration passed and loadMediaInfo returned false, that is
     * when no usable token was available.
     */
    private void requestMediaInfo(String id, VideoQuality quality, Locale locale, String subtitleFormat, String sessionId, String downloadId, ObservableEmitter<PlaybackInfo> emitter) throws Exception {
        if (checkConfigured(emitter) && loadMediaInfo(id, quality, locale, subtitleFormat, sessionId, downloadId, emitter) == false) {
            mediaInfoRequests.put(id, new MediaInfoRequest(id, quality, locale, subtitleFormat, sessionId, downloadId, emitter));
        }
    }

    // Returns false when no valid token was available, so the request is kept for later
    private boolean loadMediaInfo(String id, VideoQuality quality, Locale locale, String subtitleFormat, String sessionId, String downloadId, ObservableEmitter<PlaybackInfo> emitter) {
        // tokenSet is read once; two calls follow, first for the playback URL and download id,
        // then for the DASH info behind that URL. The download id from the first response is
        // attached to the result.
        boolean isSet = this.tokenSet;

        if (isSet) {
            final String token = this.token;
            try {
                final Pair<String, String> urlStringPair = fetchPlaybackUrl(id, quality, locale, token, sessionId, downloadId);
                if (urlStringPair != null && urlStringPair.first != null) {
                    final PlaybackInfo info = fetchDashInfo(id, urlStringPair.first, token, subtitleFormat);
                    if (info != null) {
                        info.setDownloadId(urlStringPair.second);
                        emitter.onNext(info);
                        emitter.onComplete();
                    } else {
                        emitter.onError(new DiceShieldError("Can't load media information."));
                    }
                } else {
                    emitter.onError(new DiceShieldError("Can't load media playback Url."));
                }
            }  catch (DiceUnauthorizedException e) {
                Log.d(TAG, "Error during loading media information", e);
                // A 401 turns the result to false so the caller parks the request; the emitter is
                // left open for the replay.
                isSet = false;
            } catch (IOException | JSONException e) {
                Log.d(TAG, "Error during loading media information", e);
                emitter.onError(new DiceShieldError(-111, e));
            }
        } else {
            emitter.onError(new DiceShieldError(-110, "Can't load media information"));
        }

        return isSet;
    }

    /**
     * The record is deleted and DELETED tracked before the image and subtitle files are removed.
     */
    private void clearAssetFiles(String sessionId, AssetData assetData) throws DiceShieldError {
        clearAssetData(assetData, sessionId);
        deleteImageFiles(assetData.getImagesMap());
        deleteImageFiles(assetData.getSubtitlesMap());
    }

    /**
     * After the removal, listeners get progress 0 with state NOT_DOWNLOADED.
     */
    private void removeDownloadEmit(String id, String sessionId, ObservableEmitter<Ok> emitter) throws Exception {
        emitWithCallbackState(id, emitter, assetData -> {
            clearAssetFiles(sessionId, assetData);
        }, 0d, DownloadState.NOT_DOWNLOADED);
    }

    private ObservableSource<Ok> removeDownloadSource(String id, String sessionId, String empty) throws Exception {
        return Observable.create(emitter -> removeDownloadEmit(id, sessionId, emitter));
    }

    private ObservableSource<Ok> cancelDownloadSource(String sessionId, AssetData assetData) throws Exception {
        return Observable.create(emitter -> cancelDownloadEmit(assetData, sessionId, emitter));
    }

    /**
     * The NOT_DOWNLOADED update is sent even when the cancellation itself failed, because
     * runAndEmit reports its failure only to the caller.
     */
    private void cancelDownloadEmit(AssetData assetData, String sessionId, ObservableEmitter<Ok> emitter) throws Exception {
        runAndEmit(emitter, () -> {
            cancelAssetFiles(assetData, sessionId);
        });

        final ObservableEmitter<DownloadUpdateInfo> updates = downloadsEmitter;
        if (updates != null) {
            updates.onNext(new DownloadUpdateInfo(assetData.getId(), 0d, DownloadState.NOT_DOWNLOADED));
        }
    }

    private void cancelAssetFiles(AssetData assetData, String sessionId) throws DiceShieldError {
        clearAssetData(assetData, sessionId);
        deleteImageFiles(assetData.getImagesMap());
        deleteImageFiles(assetData.getSubtitlesMap());
    }

    /**
     * A new add has no download id yet; the server returns one with the playback URL.
     */
    private ObservableSource<PlaybackInfo> startDownloadSource(String id, VideoQuality quality, Locale locale, String subtitleFormat, String sessionId, Object ok) throws Exception {
        return fetchMediaInfo(id, quality, locale, subtitleFormat, sessionId, null);
    }

    /**
     * Passing no state suppresses the update to download listeners.
     */
    private void emitWithCallback(String id, ObservableEmitter<Ok> emitter, AssetCallback callback) {
        emitWithCallbackState(id, emitter, callback, null, null);
    }

    /**
     * For a known asset the callback runs and its outcome goes to the emitter; the listener update
     * is then sent whenever a state was given, whether or not the callback succeeded. An unknown
     * id ends with -100.
     */
    private void emitWithCallbackState(String id, ObservableEmitter<Ok> emitter, AssetCallback callback, Double progress, DownloadState state) {
        AssetData assetData = findDownloadById(id);
        if (assetData != null) {
            runAndEmit(emitter, () -> {
                invokeCallback(callback, assetData);
            });

            final ObservableEmitter<DownloadUpdateInfo> updates = downloadsEmitter;
            if (updates != null && state != null) {
                updates.onNext(new DownloadUpdateInfo(id, progress, state));
            }
        } else {
            emitter.onError(new DiceShieldError(-100, "No download for id = " + id));
        }
    }

    /**
     * Runs under the lock on this, like saveSpecToStorage. The record is looked up again just
     * before deletion so the DELETED event carries its stored download id.
     */
    private void clearAssetData(AssetData assetData, String sessionId) throws DiceShieldError {
        synchronized (this) {
            String id = assetData.getId();
            String url = assetData.getUrl();
            if (url != null) {
                removeDownloadRequest(id, parseUri(url));
            }
            AssetData downloadForLog = findDownloadById(id);
            downloadStorage.deleteAsset(id);
            if (downloadForLog != null) {
                logDownloadAction(downloadForLog.getDownloadId(), sessionId, LogAction.DELETED);
            }
        }
    }

    private static void invokeCallback(AssetCallback callback, AssetData assetData) throws DiceShieldError {
        callback.accept(assetData);
    }

    /**
     * Only DiceShieldError is turned into an error emission; any other exception from the action
     * propagates to the caller.
     */
    private void runAndEmit(ObservableEmitter<Ok> emitter, ResultAction action) {
        try {
            action.run();

            emitter.onNext(new Ok());
            emitter.onComplete();
        } catch (DiceShieldError e) {
            emitter.onError(e);
        }
    }

    /**
     * The token carries only the DRM system name and the stored Base64 offline license.
     */
    private static ActionToken buildOfflineToken(AssetData data) throws Exception {
        return new ActionToken("widevine", data.getOfflineLicense());
    }

    /**
     * The network work runs on the single API scheduler and the result is delivered on the main
     * thread; the parked entry for the id is removed when the chain ends.
     */
    private Observable<PlaybackInfo> fetchMediaInfo(String id, VideoQuality quality, Locale locale, String subtitleFormat, String sessionId, String downloadId) {
        return Observable.just("")
                .observeOn(scheduler)
                .flatMap(empty -> fetchMediaInfoSource(id, quality, locale, subtitleFormat, sessionId, downloadId, empty))
                .observeOn(AndroidSchedulers.mainThread())
                .doOnError(throwable -> logMediaInfoError(id, throwable))
                .doFinally(() -> onMediaInfoFinished(id));
    }

    private static void logMediaInfoError(String id, Throwable throwable) throws Exception {
        Log.w(TAG, "Media info request error id: " + id, throwable);
    }

    private String newSessionId() {
        return UUID.randomUUID().toString();
    }

    /**
     * A failed response gives DENIED, after a 401 has been turned into DiceUnauthorizedException.
     * Otherwise the accessLevel of the first entry of accessLevels is parsed; a missing or empty
     * array gives DENIED and an unrecognised value gives UNKNOWN.
     */
    private AccessLevel fetchAccessLevel(String id, String token) throws IOException, JSONException {
        final Request.Builder supplier = buildRequest(String.format(Locale.US, "%s/api/v2/accesscheck?vodId=%s", apiBaseUrl, id), token, false);

        Response response = httpClient.newCall(supplier.build()).execute();
        try {
            if (response.isSuccessful() == false) {
                handleUnauthorized(response, token);
                return AccessLevel.DENIED;
            }

            final ResponseBody body = response.body();
            if (body != null) {
                final JSONObject object = new JSONObject(body.string());
                final JSONArray levelsArray = object.optJSONArray("accessLevels");
                return (levelsArray != null && levelsArray.length() > 0) ?
                        AccessLevel.fromString(levelsArray.getJSONObject(0).optString("accessLevel")) : AccessLevel.DENIED;

            }
        } finally {
            // The response is closed on every path, including exceptions thrown while parsing.
            if (response != null) {
                response.close();
            }
        }

        return AccessLevel.DENIED;
    }

    /**
     * Non-401 failures return normally and are handled by the caller.
     */
    private void handleUnauthorized(Response response, String token) throws DiceUnauthorizedException {
        if (response.code() == 401) {
            notifyTokenExpired(token);
            throw new DiceUnauthorizedException("Token expired.");
        }
    }

    /**
     * The dash object and its url are required, otherwise null is returned; the drm block is
     * optional. optString returns an empty string for a missing key, so a missing license URL or
     * JWT arrives as "" and buildDownloadSource treats it as absent.
     */
    private PlaybackInfo fetchDashInfo(String id, String url, String token, String subtitleFormat) throws IOException, JSONException {
        final Request.Builder supplier = buildRequest(url, token, false);

        Response response = httpClient.newCall(supplier.build()).execute();
        try {
            if (response.isSuccessful() == false) {
                handleUnauthorized(response, token);
                return null;
            }

            final ResponseBody body = response.body();
            if (body == null) {
                return null;
            }

            final JSONObject object = new JSONObject(body.string());
            final JSONObject dash = object.optJSONObject("dash");
            if (dash == null) {
                return null;
            }

            final String dashUrl = dash.optString("url");

            String widevineUrl = null;
            String widevineToken = null;
            JSONObject widevine = dash.optJSONObject("drm");
            if (widevine != null) {
                widevineUrl = widevine.optString("url");
                widevineToken = widevine.optString("jwtToken");
            }

            // With a subtitle format given, only tracks of that exact format with a non-empty
            // language and URL are kept, keyed by language, so a later track in the same language
            // overwrites an earlier one. Example: format vtt keeps the vtt tracks and skips srt
            // ones.
            Map<String, String> subtitles = new ArrayMap<>();
            if (TextUtils.isEmpty(subtitleFormat) == false) {
                JSONArray tracks = dash.optJSONArray("subtitles");
                if (tracks != null) {
                    for (int i = 0; i < tracks.length(); i++) {
                        JSONObject track = tracks.getJSONObject(i);
                        if (subtitleFormat.equals(track.optString("format"))) {
                            String lang = track.optString("language");
                            String url1 = track.optString("url");
                            if (TextUtils.isEmpty(lang) == false
                                    && TextUtils.isEmpty(url1) == false) {
                                subtitles.put(lang, url1);
                            }
                        }
                    }
                }
            }

            if (TextUtils.isEmpty(dashUrl)) {
                return null;
            }

            return new PlaybackInfo(id, dashUrl, widevineUrl, widevineToken, subtitles);
        } finally {
            if (response != null) {
                response.close();
            }
        }

    }

    /**
     * The request path is <base>/api/v2/download/vod/<id>/<QUALITY>/<ISO3
     * language>?sessionId=<session>, with &downloadId=<id> appended when a download id is known.
     * The result pairs the player callback URL with the returned download id, which is "" when the
     * response has none.
     */
    private Pair<String, String> fetchPlaybackUrl(String id, VideoQuality quality, Locale locale, String token, String sessionId, String downloadId) throws IOException, JSONException {
        String requestUrl = String.format(Locale.US, "%s/api/v2/download/vod/%s/%s/%s?sessionId=%s",
                apiBaseUrl, id, quality.name(), locale.getISO3Language(), sessionId);

        if (!TextUtils.isEmpty(downloadId)) {
            requestUrl = String.format(Locale.US, "%s&downloadId=%s", requestUrl, downloadId);
        }
        final Request.Builder requestBuilder = buildRequest(requestUrl, token, true);

        Response response = httpClient.newCall(requestBuilder.build()).execute();
        try {
            if (response.isSuccessful() == false) {
                handleUnauthorized(response, token);
                return null;
            }

            final ResponseBody body = response.body();
            if (body == null) {
                return null;
            }
            final JSONObject object = new JSONObject(body.string());
            final String callback = object.optString("playerUrlCallback");
            final String downloadKey = object.optString("downloadId");
            if (TextUtils.isEmpty(callback) == false) {
                return new Pair<>(callback, downloadKey);
            }

            return null;
        } finally {
            if (response != null) {
                response.close();
            }
        }


    }

    /**
     * Authorization, realm, API key and user agent go on every request; the device id only when
     * asked and set. Custom headers are added last with addHeader, so a name already present is
     * sent twice rather than replaced.
     */
    private Request.Builder buildRequest(String requestUrl, String token, boolean addDeviceId) {

        final Request.Builder requestBuilder = new Request.Builder()
                .url(requestUrl)
                .addHeader("Authorization", Utils.getAuthorisation(token))
                .addHeader("Realm", realm)
                .addHeader("x-api-key", apiKey)
                .addHeader("User-Agent", buildUserAgent());
        if (addDeviceId && TextUtils.isEmpty(deviceId) == false) {
            requestBuilder.addHeader("X-Device-Id", deviceId);
        }
        if (headers.isEmpty() == false) {
            for (String name: headers.keySet()) {
                String value = headers.get(name);
                if (value != null) {
                    requestBuilder.addHeader(name, value);
                }
            }
        }
        return requestBuilder;
    }

    /**
     * The application label is URL-encoded before it is put into the user agent; if the encoding
     * is unavailable, every non-word character is stripped instead.
     */
    private String buildUserAgent() {
        String applicationName = context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
        try {
            applicationName = URLEncoder.encode(applicationName, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            applicationName = applicationName.replaceAll("[^\\w]", "");
        }
        return Util.getUserAgent(context, applicationName);
    }

    /**
     * With renew a new id always replaces the stored one; otherwise the stored id is reused, or
     * one is created and stored when none exists.
     */
    private String getSessionId(String downloadId, boolean renew) {
        synchronized (sessionIds) {
            String sessionId = sessionIds.get(downloadId);
            if (renew || sessionId == null) {
                sessionId = newSessionId();
                sessionIds.put(downloadId, sessionId);
            }
            return sessionId;
        }
    }

    // Returns false only when the token is missing or was rejected, so the entry is kept for a retry
    private boolean trackDownloadAction(String token, String downloadId, String sessionId, LogAction action) {
        // tokenSet is read once. The event is posted as JSON with the action name and session id;
        // a network error or a non-401 failure still returns true, while a 401 returns false.
        boolean isSet = this.tokenSet;

        if (isSet) {
            JSONObject object = new JSONObject();
            try {
                object.put("action", action.name());
                object.put("sessionId", sessionId);

                String url = String.format(Locale.US, "%s/api/v2/download/track/%s",
                        apiBaseUrl, downloadId);

                final Request.Builder requestBuilder = buildRequest(url, token, true)
                        .post(RequestBody.create(MediaType.parse("application/json; charset=utf-8"), object.toString()));

                final Response response = httpClient.newCall(requestBuilder.build()).execute();
                try {
                    if (response.isSuccessful() == false) {
                        Log.d(TAG, "Can't log download: action = "+ action.name() + ", downloadId = " + downloadId + ", sessionId = " + sessionId);
                        handleUnauthorized(response, token);
                    }
                } finally {
                    if (response != null) {
                        response.close();
                    }
                }
            }  catch (DiceUnauthorizedException e) {
                e.printStackTrace();
                isSet = false;
            } catch (JSONException | IOException e) {
                e.printStackTrace();
            }

        }

        return isSet;
    }

    /**
     * Scans every stored asset for each lookup; a null id never matches and yields null.
     */
    private AssetData findDownloadById(String id) {
        Object data = downloadStorage.queryAssets(null, true);
        Log.d(TAG, "findForId() id = " + id + " data = " + data);
        for (AssetData download : (List<AssetData>) data) {
            if (id != null && id.equals(download.getId())) {
                return download;
            }
        }
        Log.w(DownloadProviderImpl.class.getSimpleName(), "findForId() no element for id = " + id);
        return null;
    }

    /**
     * The action names are sent as-is in the tracking request body.
     */
    private enum LogAction {
        DOWNLOADED, DELETED
    }

    /**
     * Holds everything needed to resend one tracking event with a new token.
     */
    private static class PendingLog {
        final String downloadId;
        final String sessionId;
        final LogAction action;
        public PendingLog(String downloadId, String sessionId, LogAction action) {
            this.downloadId = downloadId;
            this.sessionId = sessionId;
            this.action = action;
        }
    }

    /**
     * Access levels reported by the access-check endpoint.
     */
    private enum  AccessLevel {
        DENIED, GRANTED, UNKNOWN;

        /**
         * Matching is exact and case-sensitive: "GRANTED" gives GRANTED, while "granted", an empty
         * string or any unlisted name gives UNKNOWN.
         */
        static AccessLevel fromString(String name) {
            if(TextUtils.isEmpty(name) == false) {
                for (AccessLevel level: values()) {
                    if(level.name().equals(name)) {
                        return level;
                    }
                }
            }

            return UNKNOWN;
        }
    }



    /**
     * A parked access check for a spec-based renewal; the emitter belongs to that caller's
     * observable.
     */
    private static class DownloadRequest extends  PendingRequest<Ok> {

        final AssetSpec spec;

        DownloadRequest(AssetSpec spec, ObservableEmitter<Ok> emitter) {
            super(emitter);
            this.spec = spec;
        }
    }

    /**
     * Keeps every argument of loadMediaInfo so the same request can be repeated once a token is
     * set.
     */
    private static class MediaInfoRequest extends  PendingRequest<PlaybackInfo> {
        final String assetId;
        final VideoQuality quality;
        final Locale locale;
        final String subtitleFormat;
        final String sessionId;
        final String downloadId;

        MediaInfoRequest(String assetId, VideoQuality quality, Locale locale, String subtitleFormat, String sessionId, String downloadId, ObservableEmitter<PlaybackInfo> emitter) {
            super(emitter);
            this.assetId = assetId;
            this.quality = quality;
            this.locale = locale;
            this.subtitleFormat = subtitleFormat;
            this.sessionId = sessionId;
            this.downloadId = downloadId;
        }
    }

    /**
     * The emitter is the link back to the caller: replaying, or failing on reset, emits to it, and
     * a disposed emitter is skipped.
     */
    private static abstract class PendingRequest<T> {
        final ObservableEmitter<T> emitter;
        PendingRequest(ObservableEmitter<T> emitter) {
            this.emitter = emitter;
        }
    }

}
