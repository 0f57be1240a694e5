/*
 * Exposes offline download management and DRM action tokens to React Native JavaScript under the
 * module name "RNDiceShield". Each bridged method forwards to one DownloadProvider obtained at
 * construction, turning ReadableMap arguments into string maps and bridging Rx results to a
 * Promise: success resolves with JSON strings or null, and errors reject. Download changes are
 * pushed as "downloadUpdate" events only while the subscription made by
 * startDownloadsNotifications is held, and token expiry is pushed as a "tokenExpired" event
 * carrying the token that was set.
 */
package com.telrorix.shield;

import android.text.TextUtils;
import android.util.Log;

import com.telrorix.shield.downloads.DownloadProvider;
import com.telrorix.shield.downloads.DownloadProviderImpl;
import com.telrorix.shield.downloads.VideoQuality;
import com.telrorix.shield.downloads.entity.AssetData;
import com.telrorix.shield.downloads.entity.DownloadState;
import com.telrorix.shield.drm.entity.ActionToken;
import com.telrorix.shield.events.EventEmitter;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableArray;

import io.reactivex.disposables.Disposable;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

@SuppressWarnings("unused")
public class RNDiceShieldModule extends ReactContextBaseJavaModule {

    private DownloadProvider downloadProvider;

    private Disposable downloadsObservable;

    public RNDiceShieldModule(ReactApplicationContext reactContext) {
        super(reactContext);
        // Every bridged method below works through this one provider instance.
        downloadProvider = DownloadProviderImpl.getInstance(getReactApplicationContext());
    }

    @Override
    public String getName() {
        // JavaScript finds the module in NativeModules by this name.
        return "RNDiceShield";
    }

    @ReactMethod
    public void setup(String apiUrl, String realm, String apiKey, String deviceId, ReadableMap options) {
        // Option values are flattened to strings; a JavaScript number arrives as a Double, so 3
        // becomes "3.0".
        HashMap<String, String> opts = convertToHashMap(options);
        downloadProvider.setup(apiUrl, realm, apiKey, deviceId, opts);
    }

    @ReactMethod
    public void reset() {
        downloadProvider.reset();
    }

    @ReactMethod
    public void setToken(String token) {
        // The expiry callback captures the token passed here, so the event tells JavaScript which
        // token expired.
        downloadProvider.setToken(
                token,
                () -> new EventEmitter().dispatch(getReactApplicationContext(), "tokenExpired", token)
        );
    }

    @ReactMethod
    public void setWiFiOnlyDownloads(Boolean wifiOnly) {
        downloadProvider.setWiFiOnlyDownloads(wifiOnly);
    }

    @ReactMethod
    public void setHeaders(ReadableMap headers) {
        downloadProvider.setHeaders(convertToHashMap(headers));
    }

    @ReactMethod
    public void addHeaders(ReadableMap headers) {
        downloadProvider.addHeaders(convertToHashMap(headers));
    }

    @ReactMethod
    public void getDownload(String downloadId, Promise promise) {
        // Resolves with the download's JSON string; any error from the provider rejects the
        // promise.
        downloadProvider.getDownload(downloadId).subscribe(result -> {
            promise.resolve(result.toJson());
        }, promise::reject);
    }

    @ReactMethod
    public void getDownloads(String downloadState, Promise promise) {
        DownloadState state;

        // Upper-casing with Locale.ROOT lets "downloaded" or "Downloading" match; any other value
        // falls through to NOT_DOWNLOADED.
        switch (downloadState.toUpperCase(Locale.ROOT)) {
            case "DOWNLOADING":
                state = DownloadState.DOWNLOADING;
                break;
            case "DOWNLOADED":
                state = DownloadState.DOWNLOADED;
                break;
            default:
                state = DownloadState.NOT_DOWNLOADED;
        }

        downloadProvider.getDownloads(state).subscribe(scopes -> {
            // Each AssetData is pushed as its own JSON string, so JavaScript receives an array of
            // strings to parse one by one.
            WritableArray downloads = Arguments.createArray();

            for (AssetData scope : scopes) {
                downloads.pushString(scope.toJson());
            }

            promise.resolve(downloads);
        }, promise::reject);
    }

    @ReactMethod
    public void getAllDownloads(Promise promise) {
        downloadProvider.getAllDownloads().subscribe(scopes -> {
            WritableArray downloads = Arguments.createArray();
            for (AssetData scope : scopes) {
                downloads.pushString(scope.toJson());
            }
            promise.resolve(downloads);
        }, promise::reject);
    }

    @ReactMethod
    public void startDownloadsNotifications() {
        // The null check keeps a single subscription, so repeated calls do not emit each update
        // twice.
        if (downloadsObservable == null) {
            downloadsObservable = downloadProvider.getDownloadsObservable().subscribe(downloadUpdate -> {
                ReactApplicationContext context = getReactApplicationContext();
                new EventEmitter().dispatch(context, "downloadUpdate", downloadUpdate.toJson());
            });
        }
    }

    @ReactMethod
    public void stopDownloadsNotifications() {
        if (downloadsObservable != null) {
            // Disposing and then nulling lets a later startDownloadsNotifications subscribe again.
            downloadsObservable.dispose();
        }
        downloadsObservable = null;
    }

    @ReactMethod
    public void addDownload(String id,
                            String drmScheme,
                            String qualityString,
                            String languageTag,
                            String title,
                            String extraData,
                            ReadableMap images,
                            String subtitleFormat,
                            Promise promise) {

        HashMap<String, String> imageMap = convertToHashMap(images);

        try {
            // valueOf is case-sensitive and throws IllegalArgumentException for any name that is
            // not a VideoQuality constant.
            VideoQuality quality = VideoQuality.valueOf(qualityString);
            downloadProvider.addDownload(id, quality, new Locale(languageTag), drmScheme, title, extraData, imageMap, subtitleFormat)
                    .subscribe(ok -> promise.resolve(null), promise::reject);
        } catch (IllegalArgumentException e) {
            // Only the synchronous valueOf failure lands here; errors emitted later by the
            // provider reach promise::reject instead.
            promise.reject(e);
        }
    }

    @ReactMethod
    public void updateExtraData(String downloadId, String extraData, Promise promise) {
        downloadProvider.updateExtraData(downloadId, extraData)
                .subscribe(ok -> promise.resolve(null), promise::reject);
    }

    @ReactMethod
    public void renewLicense(String downloadId, Promise promise) {
        downloadProvider.renewLicense(downloadId)
                .subscribe(ok -> promise.resolve(null), promise::reject);
    }

    @ReactMethod
    public void refreshExpiryDate(String downloadId, Promise promise) {
        downloadProvider.refreshExpiryDate(downloadId)
                .subscribe(ok -> promise.resolve(null), promise::reject);
    }

    @ReactMethod
    public void removeDownload(String downloadId, Promise promise) {
        downloadProvider.removeDownload(downloadId)
                .subscribe(ok -> promise.resolve(null), promise::reject);
    }

    @ReactMethod
    public void getOnlineActionToken(String playback, String merchant, String user, String session, String device, Promise promise) {
        // TextUtils.isEmpty treats null as empty, so all five values must be non-null and
        // non-empty; the token is built locally without touching the provider.
        if (!TextUtils.isEmpty(playback) && !TextUtils.isEmpty(merchant) && !TextUtils.isEmpty(user) && !TextUtils.isEmpty(session) && !TextUtils.isEmpty(device)) {
            ActionToken token = new ActionToken(playback, merchant, user, session, device);
            promise.resolve(token.toJson());
        } else {
            promise.reject(new Throwable("Parameters cannot be empty"));
        }
    }

    @ReactMethod
    public void getOfflineActionToken(String downloadId, Promise promise) {
        // Unlike the online token, the offline one comes from the provider for a stored download.
        downloadProvider.getOfflineActionToken(downloadId)
                .subscribe(actionToken -> promise.resolve(actionToken.toJson()), promise::reject);
    }

    @ReactMethod
    public void pauseDownload(String downloadId, Promise promise) {
        downloadProvider.pauseDownload(downloadId).subscribe(ok -> {
            promise.resolve(null);
        }, promise::reject);
    }

    @ReactMethod
    public void resumeDownload(String downloadId, Promise promise) {
        downloadProvider.resumeDownload(downloadId).subscribe(ok ->
                promise.resolve(null), promise::reject);
    }

    @ReactMethod
    public void pauseAllDownloads(Promise promise) {
        downloadProvider.pauseAllDownloads().subscribe(ok -> promise.resolve(null), promise::reject);
    }

    @ReactMethod
    public void resumeAllDownloads(Promise promise) {
        downloadProvider.resumeAllDownloads().subscribe(ok -> promise.resolve(null), promise::reject);
    }

    @ReactMethod
    public void cancelAllDownloads(Promise promise) {
        // The third callback is onComplete, so the promise resolves whether the source emits a
        // value or only completes.
        downloadProvider.cancelAllDownloads().subscribe(ok -> promise.resolve(null), promise::reject, () -> promise.resolve(null));
    }

    private static Map<String, String> convertToMap(ReadableMap options) {
        return convertToHashMap(options);
    }

    /**
     * A null map yields an empty HashMap, and every value is stored through toString. If
     * conversion throws, the error is logged and the entries copied before it are returned.
     */
    private static HashMap<String, String> convertToHashMap(ReadableMap options) {
        HashMap<String, String> result = new HashMap<>();

        if (options != null) {
            try {
                for (Map.Entry<String, Object> entry : options.toHashMap().entrySet()) {
                    result.put(entry.getKey(), entry.getValue().toString());
                }
            } catch (Exception e) {
                Log.e(RNDiceShieldModule.class.getName(), e.getMessage(), e);
            }
        }

        return result;
    }
}
