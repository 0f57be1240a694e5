package com.alletec.doris.ext.ima;

import android.content.Context;
import android.net.Uri;
import android.util.Log;
import android.view.ViewGroup;

import com.alletec.doris.ExoDorisLibraryInfo;
import com.alletec.doris.entity.Source;
import com.alletec.doris.entity.SourceBuilder;
import com.alletec.doris.ext.ima.entity.AdInfo;
import com.alletec.doris.ext.ima.entity.AdTagParameters;
import com.alletec.doris.ext.ima.entity.ImaLanguage;
import com.alletec.doris.ext.ima.entity.ImaSource;
import com.google.ads.interactivemedia.v3.api.AdErrorEvent;
import com.google.ads.interactivemedia.v3.api.AdEvent;
import com.google.ads.interactivemedia.v3.api.AdsLoader;
import com.google.ads.interactivemedia.v3.api.AdsManagerLoadedEvent;
import com.google.ads.interactivemedia.v3.api.CuePoint;
import com.google.ads.interactivemedia.v3.api.ImaSdkFactory;
import com.google.ads.interactivemedia.v3.api.ImaSdkSettings;
import com.google.ads.interactivemedia.v3.api.StreamDisplayContainer;
import com.google.ads.interactivemedia.v3.api.StreamManager;
import com.google.ads.interactivemedia.v3.api.StreamRequest;
import com.google.ads.interactivemedia.v3.api.player.VideoProgressUpdate;
import com.google.ads.interactivemedia.v3.api.player.VideoStreamPlayer;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.drm.UnsupportedDrmException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Connects the IMA stream SDK to an ExoDorisImaPlayer.
 */
public class ExoDorisImaWrapper implements
        AdEvent.AdEventListener,
        AdErrorEvent.AdErrorListener,
        AdsLoader.AdsLoadedListener {
    private static final String TAG = ExoDorisImaWrapper.class.getName();
    private final Context context;
    private ExoDorisImaPlayer videoPlayer;
    private ViewGroup adUiContainer;
    private StreamDisplayContainer displayContainer;
    private VideoStreamPlayer videoStreamPlayer;
    private AdsLoader adsLoader;
    private ImaSdkFactory sdkFactory;
    private StreamManager streamManager;
    private ImaSource imaSource;
    private List<VideoStreamPlayer.VideoStreamPlayerCallback> playerCallbacks;
    private ExoDorisImaWrapperListener listener;
    /**
     * Stream time in seconds to seek back to once the current ad break ends; 0 means no snap-back
     * is pending.
     */
    private double snapBackTime;
    private Uri fallbackUri;
    /**
     * Seek position held back until ad tag parameters valid for it arrive; C.TIME_UNSET when none
     * is waiting.
     */
    private long pendingSeekPositionMs;

    /**
     * @param videoPlayer  An instance of the ExoDorisPlayer to use.
     * @param adUiContainer  The viewgroup to use for ads.
     * @param context  The context to use.
     * @param language The UI language of the IMA SDK.
     */
    public ExoDorisImaWrapper(Context context,
                              ExoDorisImaPlayer videoPlayer,
                              ViewGroup adUiContainer,
                              ImaLanguage language) {
        this.context = context;
        this.videoPlayer = videoPlayer;
        this.adUiContainer = adUiContainer;
        imaSource = null;
        listener = null;
        sdkFactory = ImaSdkFactory.getInstance();
        playerCallbacks = new ArrayList<>();
        snapBackTime = 0;
        fallbackUri = null;
        pendingSeekPositionMs = C.TIME_UNSET;

        createAdsLoader(language);
    }

    /**
     * Create the AdsLoader.
     *
     * @param language  The UI language of the IMA SDK (or null for default).
     */
    private void createAdsLoader(ImaLanguage language) {
        ImaSdkSettings settings = sdkFactory.createImaSdkSettings();
        settings.setPlayerType("ExoDoris");
        ExoDorisLibraryInfo exoDorisLibraryInfo = new ExoDorisLibraryInfo(context);
        String version = exoDorisLibraryInfo.getVersion();
        settings.setPlayerVersion(version);
        if (language != null) {
            settings.setLanguage(language.getIsoCode());
        }

        videoStreamPlayer = createVideoStreamPlayer();
        displayContainer = ImaSdkFactory.createStreamDisplayContainer(adUiContainer, videoStreamPlayer);

        videoPlayer.setExoDorisImaPlayerCallback(new ExoDorisImaPlayerCallback() {
            @Override
            public void onUserTextReceived(String userText) {
                for (VideoStreamPlayer.VideoStreamPlayerCallback callback : playerCallbacks) {
                    callback.onUserTextReceived(userText);
                }
            }

            @Override
            public void onSeek(int windowIndex, long positionMs) {
                if (videoPlayer == null) {
                    return;
                }

                // A seek outside the window where the current ad tag parameters are valid asks the
                // listener for new ones and remembers the position. With a listener the seek is
                // held back, so replaceAdTagParameters runs it once valid parameters are set.
                if (imaSource != null && !areAdTagParametersValidForSeek(positionMs)) {
                    pendingSeekPositionMs = positionMs;
                    if (listener != null) {
                        listener.onRequireAdTagParameters(positionMs);
                        return;
                    }
                } else {
                    pendingSeekPositionMs = C.TIME_UNSET;
                }

                videoPlayer.seekTo(
                        windowIndex,
                        calculateSeekPosition(positionMs));
            }

            private long calculateSeekPosition(long posMs) {
                return isStreamManagerLoaded() ? calculateSeekPositionWithAds(posMs) : posMs;
            }

            private boolean isStreamManagerLoaded() {
                return streamManager != null;
            }

            // Seeking past an unplayed ad break lands on that break's start instead. If the target
            // lies beyond the break's end, it is stored as snapBackTime so onAdBreakEnded can
            // continue there. Example: target 95000 ms with an unplayed break from 60 s to 90 s
            // seeks to 60000 ms and snaps back to 95 s.
            private long calculateSeekPositionWithAds(long posMs) {
                // The position stays in milliseconds despite the name; it is divided by 1000 only
                // where IMA expects seconds.
                double posSeconds = posMs;
                CuePoint previousCuePoint =
                        streamManager.getPreviousCuePointForStreamTime(posSeconds / 1000d);

                if (isCuePointEligibleForDisplay(previousCuePoint)) {
                    if (isEligibleForSnapBack(previousCuePoint, posSeconds)) {
                        snapBackTime = posSeconds / 1000d;
                    }

                    posSeconds = previousCuePoint.getStartTime() * 1000d;
                    Log.i(TAG, "SnapBack to " + posSeconds);
                    // Seeking stays blocked until onAdBreakEnded turns it back on.
                    videoPlayer.setCanSeek(false);
                }
                return Math.round(posSeconds);
            }

            private boolean isCuePointEligibleForDisplay(CuePoint cuePoint) {
                return cuePoint != null && !cuePoint.isPlayed();
            }

            private boolean isEligibleForSnapBack(
                    CuePoint previousCuePoint, double posSeconds) {
                // Compares milliseconds with milliseconds: the cue point end time is in seconds,
                // so it is scaled by 1000.
                return posSeconds > previousCuePoint.getEndTime() * 1000;
            }
        });

        adsLoader = sdkFactory.createAdsLoader(context, settings, displayContainer);
    }

    /**
     * Check if the AdTagParameters is valid for position to seek to.
     *
     * @param position  The position to seek to.
     *
     * @return  true if AdTagParameters is valid for position to seek to, false otherwise.
     */
    private boolean areAdTagParametersValidForSeek(long position) {
        long validFrom = imaSource.getAdTagParametersValidFrom();
        long validUntil = imaSource.getAdTagParametersValidUntil();

        // Equal bounds, such as both 0, mean no validity window, so any position is accepted.
        if (validFrom == validUntil) {
            return true;
        }

        Timeline timeline = videoPlayer.getExoDoris().getCurrentTimeline();
        if (timeline.isEmpty()) {
            return true;
        }

        Timeline.Window currentWindow = new Timeline.Window();
        int currentWindowIndex = videoPlayer.getExoDoris().getCurrentWindowIndex();
        timeline.getWindow(currentWindowIndex, currentWindow);

        // The validity bounds are absolute timestamps, so the window-relative seek position is
        // shifted by the window start. For a window starting at 1,700,000,000,000 ms, a 5000 ms
        // seek checks 1,700,000,005,000.
        long absolutePosition = currentWindow.windowStartTimeMs + position;

        // Both bounds are inclusive.
        return absolutePosition >= imaSource.getAdTagParametersValidFrom() &&
                absolutePosition <= imaSource.getAdTagParametersValidUntil();
    }

    /**
     * Register the AdErrorListener and AdsLoadedListener and request the stream for the source.
     *
     * @param imaSource  The source to be used.
     */
    public void requestAndPlayAds(ImaSource imaSource) {
        this.imaSource = imaSource;

        // Add listeners for when ads are loaded and there is an error loading ads.
        adsLoader.addAdErrorListener(this);
        adsLoader.addAdsLoadedListener(this);

        // Build the ads request.
        StreamRequest request = buildStreamRequest();
        if (null != request) {
            adsLoader.requestStream(request);
        }
    }

    /**
     * Build the stream request.
     *
     * @return The stream request.
     */
    private StreamRequest buildStreamRequest() {
        StreamRequest request;

        // Create a new request for VOD or Live stream.
        if (imaSource.isVod()) {
            request = sdkFactory.createVodStreamRequest(
                    imaSource.getContentSourceId(),
                    imaSource.getVideoId(),
                    imaSource.getApiKey());
        } else {
            request = sdkFactory.createLiveStreamRequest(
                    imaSource.getAssetKey(),
                    imaSource.getApiKey());
        }

        // The auth token and stream format are set whether the source is VOD or live.
        request.setAuthToken(imaSource.getAuthToken());
        request.setFormat(imaSource.getStreamFormat());

        // Set the ad tag parameters object.
        if (imaSource.getAdTagParameters() != null) {
            request.setAdTagParameters(AdTagParametersHelper.toMap(
                    imaSource.getAdTagParameters()));
        }

        return request;
    }

    private VideoStreamPlayer createVideoStreamPlayer() {
        return new VideoStreamPlayer() {
            @Override
            public void loadUrl(String url, List<HashMap<String, String>> subtitles) {
                // IMA supplies the stitched stream URL; the rest of the source, such as DRM and
                // metadata, comes from the ImaSource.
                Source source = new SourceBuilder(imaSource.getSource())
                        .setUrl(url)
                        .build();

                if (imaSource.getDrmParams() != null) {
                    try {
                        videoPlayer.load(source, imaSource.getDrmParams());
                    } catch (UnsupportedDrmException exception) {
                        // If DRM is unsupported, the error is logged and nothing is loaded.
                        Log.e(TAG, exception.getMessage());
                    }
                } else {
                    videoPlayer.load(source);
                }
            }

            @Override
            public void pause() {
                videoPlayer.pause();
            }

            @Override
            public void resume() {
                videoPlayer.play();
            }

            @Override
            public void addCallback(VideoStreamPlayerCallback callback) {
                playerCallbacks.add(callback);
            }

            @Override
            public void removeCallback(VideoStreamPlayerCallback callback) {
                playerCallbacks.remove(callback);
            }

            @Override
            public void onAdBreakStarted() {
                videoPlayer.setCanSeek(false);
                videoPlayer.enableControls(false);
                Log.i(TAG, "Ad Break Started");
            }

            @Override
            public void onAdBreakEnded() {
                videoPlayer.setCanSeek(true);
                videoPlayer.enableControls(true);
                AdInfo adInfo = getAdInfo();
                // Refreshes the ad markers so the break that just played shows as played.
                videoPlayer.setExtraAdGroupMarkers(
                        adInfo.getAdGroupTimesMs(),
                        adInfo.getPlayedAdGroups());

                // A snap-back time of 0 or less means no seek; it is cleared afterwards either way
                // so it applies only once.
                if (snapBackTime > 0) {
                    Log.i(TAG, "ExoDorisAdsWrapper seeking " + snapBackTime);
                    videoPlayer.seekTo(Math.round(snapBackTime * 1000));
                }

                snapBackTime = 0;
                Log.i(TAG, "Ad Break Ended");
            }

            @Override
            public void onAdPeriodStarted() {
                Log.i(TAG, "Ad Period Started");
            }

            @Override
            public void onAdPeriodEnded() {
                Log.i(TAG, "Ad Period Ended");
            }

            @Override
            public void seek(long timeMs) {
                videoPlayer.seekTo(timeMs);
            }

            @Override
            public VideoProgressUpdate getContentProgress() {
                if (videoPlayer == null) {
                    return VideoProgressUpdate.VIDEO_TIME_NOT_READY;
                }

                return new VideoProgressUpdate(
                        videoPlayer.getCurrentOffsetPositionMs(),
                        videoPlayer.getDuration());
            }

            @Override
            public int getVolume() {
                // A fixed full volume is always reported to IMA.
                return 100;
            }
        };
    }

    /**
     * Returns the content time in seconds corresponding to the current stream time, taking into
     * account inserted ad cue points.
     *
     * @return The corresponding content time.
     */
    public double getContentTime() {
        double value = 0;

        if (streamManager != null) {
            // IMA works in seconds; the player reports milliseconds.
            double playerTime = videoPlayer.getCurrentOffsetPositionMs() / 1000.0;
            value = streamManager.getContentTimeForStreamTime(playerTime);
        }
        return value;
    }

    /**
     * Returns the stream time in seconds corresponding to the given content time, taking into
     * account inserted ad cue points.
     *
     * @param contentTime  The content time to convert to stream time.
     * @return The corresponding stream time.
     */
    public double getStreamTimeForContentTime(double contentTime) {
        double value = 0;

        if (streamManager != null) {
            value = streamManager.getStreamTimeForContentTime(contentTime);
        }
        return value;
    }

    /**
     * Return the ad group start times and played states of the cue points.
     * @return The ad info built from the current cue points.
     */
    public AdInfo getAdInfo() {
        List<CuePoint> cuePoints = getAllCuePoints();
        long[] timesMs = new long[cuePoints.size()];
        boolean[] playedAdGroups = new boolean[cuePoints.size()];

        for (int i = 0; i < cuePoints.size(); i++) {
            // Cue point start times are seconds; markers need milliseconds. For example, 12.5 s
            // becomes 12500.
            timesMs[i] = Math.round(cuePoints.get(i).getStartTime() * 1000);
            playedAdGroups[i] = cuePoints.get(i).isPlayed();
        }

        return new AdInfo(timesMs, playedAdGroups);
    }

    /**
     * Return all cue points.
     * @return A list of cue points (will not return null).
     */
    private List<CuePoint> getAllCuePoints() {
        if (streamManager == null) {
            return new ArrayList<>();
        }

        return streamManager.getCuePoints();
    }

    /**
     * Force set snapBackTime, the time to seek to after the ad break ends.
     * @param value The new time to snap back to.
     */
    public void setSnapBackTime(double value) {
        snapBackTime = value;
    }

    /**
     * Replace the AdTagParameters.
     *
     * @param parameters      The ad tag parameters to replace the old ones with.
     * @param validFromMs  Timestamp from when the parameters are valid.
     * @param validUntilMs Timestamp until when the parameters are valid.
     */
    public void replaceAdTagParameters(AdTagParameters parameters, long validFromMs, long validUntilMs) {
        // Does nothing until the stream manager has loaded, so parameters passed earlier are
        // dropped and the source is left unchanged.
        if (streamManager == null) {
            return;
        }

        imaSource.setAdTagParameters(parameters);
        imaSource.setAdTagParametersValidFrom(validFromMs);
        imaSource.setAdTagParametersValidUntil(validUntilMs);

        streamManager.replaceAdTagParameters(AdTagParametersHelper.toMap(parameters));

        if (pendingSeekPositionMs != C.TIME_UNSET) {
            // Runs the seek held back in onSeek if the new window covers it; otherwise asks the
            // listener again for parameters for that position.
            if (areAdTagParametersValidForSeek(pendingSeekPositionMs)) {
                videoPlayer.seekTo(pendingSeekPositionMs);
                pendingSeekPositionMs = C.TIME_UNSET;
            } else {
                if (listener != null) {
                    listener.onRequireAdTagParameters(pendingSeekPositionMs);
                }
            }
        }
    }

    /**
     * Return the stream identifier.
     *
     * @return null if StreamManager is not yet loaded.
     */
    public String getStreamId() {
        if (streamManager == null) {
            return null;
        }

        return streamManager.getStreamId();
    }

    @Override
    public void onAdError(AdErrorEvent adErrorEvent) {
        if (listener != null) {
            listener.onAdError(adErrorEvent);
        }

        Log.e(TAG, adErrorEvent.getError().getMessage());

        // Without the ad stream the content plays: the fallback URI if one is set, else the
        // source's own URL.
        videoStreamPlayer.loadUrl(fallbackUri != null
                ? fallbackUri.toString() : imaSource.getSource().getUrl(), null);
    }

    @Override
    public void onAdEvent(AdEvent adEvent) {
        if (listener != null) {
            listener.onAdEvent(adEvent);
        }

        if (adEvent.getType() == AdEvent.AdEventType.AD_PROGRESS) {
            // do nothing
        } else {
            Log.i(TAG, "Ad Event: " + adEvent.getType());
        }
    }

    @Override
    public void onAdsManagerLoaded(AdsManagerLoadedEvent adsManagerLoadedEvent) {
        streamManager = adsManagerLoadedEvent.getStreamManager();
        streamManager.addAdEventListener(this);
        streamManager.addAdErrorListener(this);

        // Listeners are attached before init so events raised during initialisation reach this
        // wrapper.
        streamManager.init();
    }

    public void setFallbackUrl(String urlStr) {
        fallbackUri = Uri.parse(urlStr);
    }

    public void setFallbackUri(Uri fallbackUri) {
        this.fallbackUri = fallbackUri;
    }

    public void setExoDorisImaWrapperListener(ExoDorisImaWrapperListener listener) {
        this.listener = listener;
    }

    /**
     * Releases the stream manager, then the player, then the loader. Each field is nulled, so a
     * second call does nothing.
     */
    public void release() {
        if (streamManager != null) {
            streamManager.destroy();
            streamManager = null;
        }

        if (videoPlayer != null) {
            videoPlayer.release();
            videoPlayer = null;
        }

        if (adsLoader != null) {
            adsLoader.release();
            adsLoader = null;
        }
    }
}
