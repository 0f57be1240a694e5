/*
 * Receives ExoPlayer analytics callbacks, accumulates download and dropped-frame counters along
 * with surface and video sizes, and serves them as a PlayerStats snapshot. Every callback goes
 * through onEvent, which keeps the latest EventTime and stamps the wall-clock time of the event.
 * onPrepareMedia is called when new media is set and clears the counters and sizes. Playing time
 * is tracked across state changes: each finished playing interval is added to a total, and while
 * playing, the running interval is added when the stats are read.
 */
package com.telrorix.player.statistics;

import android.graphics.Rect;
import android.util.Log;

import com.telrorix.player.entity.PlayerStats;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.analytics.AnalyticsListener;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;

public class DicePlayerAnalytics implements AnalyticsListener, StatsProvider {

    private static final String TAG = DicePlayerAnalytics.class.getSimpleName();

    // Members
    // Const meta data
    private String url;

    // Simple data
    private long lastEventTime;
    /**
     * Wall-clock time when the player reached READY after a reset; 0 means the media has not
     * loaded yet.
     */
    private long videoLoadTime;
    private long totalBytes;
    private long bitrateEstimate;
    private int droppedFrames;

    // Complex data
    private AnalyticsListener.EventTime eventTime;
    private Rect surfaceSize;
    private Rect videoSize;

    private boolean isPlaying;
    /**
     * Wall-clock start of the current playing interval.
     */
    private long playbackStartTime;
    /**
     * Sum of the finished playing intervals in milliseconds.
     */
    private int playbackTotalTime;

    // Calls handler

    public void onPrepareMedia(String path) {

        url = path;

        // Passing null clears the stored EventTime, so position and buffered duration read as -1
        // until the next callback.
        onEvent(null);

        surfaceSize = null;
        videoSize = null;

        videoLoadTime = 0;
        totalBytes = 0;
        bitrateEstimate = 0;
        droppedFrames = 0;
        playbackTotalTime = 0;
    }

    // Player event handler

    private void onEvent(EventTime eventTime) {
        this.eventTime = eventTime;
        lastEventTime = System.currentTimeMillis();
    }

    // Player event consumers

    @Override
    public void onBandwidthEstimate(EventTime eventTime, int totalLoadTimeMs, long totalBytesLoaded, long bitrateEstimate) {
        onEvent(eventTime);

        // Bytes add up across callbacks, while the bitrate is replaced by the latest estimate.
        totalBytes += totalBytesLoaded;
        this.bitrateEstimate = bitrateEstimate;
    }

    @Override
    public void onDroppedVideoFrames(EventTime eventTime, int droppedFrames, long elapsedMs) {
        onEvent(eventTime);

        this.droppedFrames += droppedFrames;
    }

    @Override
    public void onVideoSizeChanged(EventTime eventTime, int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio) {
        onEvent(eventTime);

        videoSize = new Rect(0, 0, width, height);
    }

    @Override
    public void onSurfaceSizeChanged(EventTime eventTime, int width, int height) {
        onEvent(eventTime);

        surfaceSize = new Rect(0, 0, width, height);
    }

    @Override
    public void onPlayerStateChanged(EventTime eventTime, boolean playWhenReady, @Player.State int playbackState) {
        Log.d(TAG, "onPlayerStateChanged() playWhenReady = " + playWhenReady + " state = " + playbackState);

        onEvent(eventTime);

        // IDLE resets the load time and the playing totals, so the next READY counts as a fresh
        // load.
        if (playbackState == Player.STATE_IDLE)
        {
            videoLoadTime = 0;
            playbackTotalTime = 0;
            playbackStartTime = 0;
        }

        // Runs only for the first READY after a reset; later READY states keep the original load
        // time.
        if (videoLoadTime == 0 && playbackState == Player.STATE_READY)
        {
            videoLoadTime = System.currentTimeMillis();
            playbackTotalTime = 0;

            if (playWhenReady)
            {
                playbackStartTime = System.currentTimeMillis();
            }
        }

        boolean isPlaying = (playbackState == Player.STATE_READY && playWhenReady);

        // Intervals are counted only after load and only when the playing state flips. For
        // example, playing from 10,000 to 13,500 adds 3,500 ms on pause.
        if (videoLoadTime > 0 && isPlaying != this.isPlaying)
        {
            if (isPlaying)
            {
                playbackStartTime = System.currentTimeMillis();
            }
            else
            {
                playbackTotalTime += (int)(System.currentTimeMillis() - playbackStartTime);
            }
        }

        // The stored flag is what the next state change compares against.
        this.isPlaying = isPlaying;

        Log.d(TAG, "onPlayerStateChanged() isPlaying = " + isPlaying);
    }

    @Override
    public void onLoadingChanged(EventTime eventTime, boolean isLoading) {
        onEvent(eventTime);
    }

    @Override
    public void onTimelineChanged(EventTime eventTime, int reason) {
        onEvent(eventTime);
    }

    @Override
    public void onSeekStarted(EventTime eventTime) {
        onEvent(eventTime);
    }

    @Override
    public void onSeekProcessed(EventTime eventTime) {
        onEvent(eventTime);
    }

    @Override
    public void onTracksChanged(EventTime eventTime, TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {
        onEvent(eventTime);
    }

    @Override
    public void onPlaybackParametersChanged(EventTime eventTime, PlaybackParameters playbackParameters) {
        onEvent(eventTime);
    }

    // Provider for stats

    @Override
    public PlayerStats getPlayerStats() {

        // Missing EventTime or sizes are reported as -1. While playing, the playback time includes
        // the interval still running.
        return new PlayerStats(
                url,
                eventTime != null ? eventTime.currentPlaybackPositionMs : -1,
                eventTime != null ? eventTime.totalBufferedDurationMs : -1,
                surfaceSize != null ? surfaceSize.width() : -1,
                surfaceSize != null ? surfaceSize.height() : -1,
                videoSize != null ? videoSize.width() : -1,
                videoSize != null ? videoSize.height() : -1,
                videoLoadTime,
                isPlaying ? (playbackTotalTime + (int)(System.currentTimeMillis() - playbackStartTime)) : playbackTotalTime,
                lastEventTime,
                totalBytes,
                bitrateEstimate,
                droppedFrames
        );
    }
}
