/*
 * Declares the offline download API. Configuration calls return nothing, each download action
 * returns an RxJava Observable of Ok, and each query returns an Observable of asset data. A String
 * id picks the asset for pause, resume, removal, licence renewal, expiry refresh and offline
 * action tokens.
 */
package com.telrorix.shield.downloads;

import com.telrorix.shield.downloads.entity.AssetData;
import com.telrorix.shield.downloads.entity.AssetSpec;
import com.telrorix.shield.downloads.entity.DownloadState;
import com.telrorix.shield.downloads.entity.DownloadUpdateInfo;
import com.telrorix.shield.downloads.entity.Ok;
import com.telrorix.shield.drm.entity.ActionToken;
import com.google.android.exoplayer2.drm.HttpMediaDrmCallback;
import com.google.android.exoplayer2.upstream.TransferListener;

import io.reactivex.Observable;

import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Offline downloads of assets with their images, subtitles and DRM licences.
 */
public interface DownloadProvider {

    /**
     * Told when the API has rejected the token set with setToken.
     */
    interface Callback {
        void onTokenExpired();
    }

    void setup(String apiUrl, String realm, String apiKey, String deviceId, Map<String, String> headers);

    void reset();

    /**
     * The callback comes with the token, so each new token brings its own expiry handler.
     */
    void setToken(String token, Callback callback);

    void setWiFiOnlyDownloads(boolean enabled);

    void setHeaders(Map<String, String> headers);

    void addHeaders(Map<String, String> headers);

    /**
     * This overload takes the asset's fields one by one; the AssetSpec overload takes them
     * bundled.
     */
    Observable<Ok> addDownload(String id, VideoQuality quality, Locale language, String drmScheme, String title, String extraData, Map<String, String> images, String subtitleFormat);

    Observable<Ok> addDownload(AssetSpec spec);

    Observable<Ok> updateExtraData(String id, String extraData);

    Observable<Ok> pauseDownload(String id);

    Observable<Ok> pauseAllDownloads();

    Observable<Ok> resumeDownload(String id);

    Observable<Ok> resumeAllDownloads();

    Observable<Ok> removeDownload(String id);

    Observable<Ok> cancelAllDownloads();

    /**
     * Returns an ExoPlayer DRM callback for the licence URL that reports its transfers to the
     * listener.
     */
    HttpMediaDrmCallback createHttpMediaDrmCallback(String licenseUrl, TransferListener listener);

    Observable<Ok> renewLicense(AssetSpec spec);

    Observable<Ok> renewLicense(String id);

    Observable<Ok> refreshExpiryDate(String id);

    /**
     * Filters by state; getAllDownloads takes no filter.
     */
    Observable<List<AssetData>> getDownloads(DownloadState state);

    Observable<List<AssetData>> getAllDownloads();

    Observable<AssetData> getDownload(String id);

    /**
     * A stream of update info, separate from the list queries above.
     */
    Observable<DownloadUpdateInfo> getDownloadsObservable();

    Observable<ActionToken> getOfflineActionToken(String id);
}
