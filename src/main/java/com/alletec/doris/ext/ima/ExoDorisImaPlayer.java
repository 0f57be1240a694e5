package com.alletec.doris.ext.ima;

import android.content.Context;
import android.util.Log;

import com.telrorix.shield.drm.entity.ActionToken;
import com.alletec.doris.ExoDoris;
import com.alletec.doris.ExoDorisBuilder;
import com.alletec.doris.entity.Source;
import com.alletec.doris.ui.DorisPlayerView;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.DefaultControlDispatcher;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.drm.UnsupportedDrmException;
import com.google.android.exoplayer2.metadata.Metadata;
import com.google.android.exoplayer2.metadata.MetadataOutput;
import com.google.android.exoplayer2.metadata.emsg.EventMessage;
import com.google.android.exoplayer2.metadata.id3.TextInformationFrame;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.util.Util;

/**
 * Wraps an exo doris player for IMA playback. ExoDorisImaPlayer listens to user seek gestures and
 * timed metadata and forwards them to the registered callback, when applicable.
 */
public class ExoDorisImaPlayer {

    private static final String TAG = ExoDorisImaPlayer.class.getName();

    private final Context context;
    private final DorisPlayerView playerView;
    private ExoDorisImaPlayerCallback playerCallback;
    private ExoDoris player;
    /**
     * Set from the source URI on each load; DASH is checked when computing live offsets.
     */
    private int currentlyPlayingStreamType;
    private boolean isStreamRequested;
    private boolean canSeek;

    /**
     * Constructs an ExoDorisImaPlayer.
     */
    public ExoDorisImaPlayer(Context context, DorisPlayerView playerView) {
        this.context = context;
        this.playerView = playerView;
        currentlyPlayingStreamType = C.TYPE_OTHER;
        isStreamRequested = false;
        canSeek = true;
        // The player view's dispatcher is replaced here so every seek from its controls goes
        // through canSeek and the callback.
        initPlayer();
    }

    /**
     * Initializes the exo doris player and the control dispatcher of the player view.
     */
    private void initPlayer() {
        player = new ExoDorisBuilder(context).build();
        // One metadata output serves every load of this player.
        player.addMetadataOutput(buildMetadataOutput());
        playerView.setControlDispatcher(new ExoDorisControlDispatcher(playerView.getFastForwardIncrementMs(),
                playerView.getRewindIncrementMs()));
    }

    /**
     * Loads content using the specified source {@code source} with autoplay enabled.
     *
     * @param source The source content to play.
     */
    public void load(Source source) {
        load(source, true);
    }

    /**
     * Loads content using the specified source {@code source}.
     *
     * @param source The source content to play.
     * @param autoplay Whether to start playing immediately.
     */
    public void load(Source source, boolean autoplay) {
        currentlyPlayingStreamType = Util.inferContentType(source.getUri());

        player.load(source, autoplay);
        isStreamRequested = true;
    }

    /**
     * Loads DRM content using the specified source {@code source} with autoplay enabled.
     *
     * @param source The source content to play.
     */
    public void load(Source source, ActionToken actionToken) throws UnsupportedDrmException {
        load(source, true, actionToken);
    }

    /**
     * Loads DRM content using the specified source {@code source}.
     *
     * @param source The source content to play.
     * @param autoplay Whether to start playing immediately.
     */
    public void load(Source source, boolean autoplay, ActionToken actionToken)
            throws UnsupportedDrmException {
        currentlyPlayingStreamType = Util.inferContentType(source.getUri());

        player.load(source, autoplay, actionToken);
        isStreamRequested = true;
    }

    /**
     * Creates and returns the MetadataOutput for handling timed metadata.
     */
    private MetadataOutput buildMetadataOutput() {
        return new MetadataOutput() {
            @Override
            public void onMetadata(Metadata metadata) {
                for (int i = 0; i < metadata.length(); i++) {
                    Metadata.Entry entry = metadata.get(i);
                    if (entry instanceof TextInformationFrame) {
                        processTextInformationFrame((TextInformationFrame) entry);
                    } else if (entry instanceof EventMessage) {
                        processEventMessage((EventMessage) entry);
                    }
                }
            }

            /**
             * Dispatches ID3 text messages found in metadata to the user text listener.
             */
            private void processTextInformationFrame(TextInformationFrame textInformationFrame) {
                // Only user-defined TXXX frames are forwarded; other ID3 text frames are ignored.
                if (!textInformationFrame.id.equals("TXXX")) {
                    return;
                }
                Log.d(TAG, "Received user text: " + textInformationFrame.value);
                if (playerCallback != null) {
                    playerCallback.onUserTextReceived(textInformationFrame.value);
                }
            }

            /**
             * Dispatches emsg messages found in DASH metadata to the user text listener.
             */
            private void processEventMessage(EventMessage em) {
                // Decoded with the platform default charset.
                String value = new String(em.messageData);
                Log.d(TAG, "Received user text: " + value);
                if (playerCallback != null) {
                    playerCallback.onUserTextReceived(value);
                }
            }
        };
    }

    /**
     * Causes the player to begin playing.
     */
    public void play() {
        player.play();
    }

    /**
     * Forces the player to pause.
     */
    public void pause() {
        player.pause();
    }

    /**
     * Seeks to the specified time position in the current content.
     *
     * @param positionMs The seek position.
     */
    public void seekTo(long positionMs) {
        player.seekTo(positionMs);
    }

    /**
     * Seeks to the specified time position in the specified window.
     *
     * @param windowIndex The index of the window.
     * @param positionMs The seek position in the specified window, or {@link C#TIME_UNSET} to seek
     * to the window's default position.
     */
    public void seekTo(int windowIndex, long positionMs) {
        player.seekTo(windowIndex, positionMs);
    }

    /**
     * Release the player and its underlying resources. Once released, the instance can no longer be
     * used.
     */
    public void release() {
        if (player != null) {
            player.release();
            player = null;
            // After release, calls that use the player will throw, since player is null.
            isStreamRequested = false;
        }
    }

    /**
     * Shows or hides the player's controls and enables or disables seeking accordingly.
     *
     * @param canSeek Whether seeking should be enabled.
     */
    public void enableControls(boolean canSeek) {
        // Showing or hiding controls is combined with enabling or disabling seeks through the
        // dispatcher.
        if (canSeek) {
            playerView.showController();
        } else {
            playerView.hideController();
        }
        this.canSeek = canSeek;
    }

    /**
     * Enables or disables seek functionality in the player when content is playing.
     *
     * @param canSeek Whether seeking should be enabled.
     */
    public void setCanSeek(boolean canSeek) {
        this.canSeek = canSeek;
    }

    public boolean getCanSeek() {
        return canSeek;
    }

    /**
     * Checks if the player is playing content.
     *
     * @return True if the player is playing, false otherwise.
     */
    public boolean isPlaying() {
        // Reports the play-when-ready flag, so this is true while buffering too.
        return player.getPlayWhenReady();
    }

    /**
     * Checks if the player has already requested the stream.
     *
     * @return True if a stream has been requested, false otherwise.
     */
    public boolean isStreamRequested() {
        return isStreamRequested;
    }

    /**
     * Sets the callback notified of user text messages and seek events, or null to clear the
     * listener.
     */
    public void setExoDorisImaPlayerCallback(ExoDorisImaPlayerCallback exoDorisImaPlayerCallback) {
        this.playerCallback = exoDorisImaPlayerCallback;
    }

    /**
     * Returns the current playback position in milliseconds: for live DASH streams relative to the
     * presentation start when known, otherwise relative to the start of the current period.
     */
    public long getCurrentOffsetPositionMs() {
        Timeline timeline = player.getCurrentTimeline();
        // With no timeline yet there is no window or period to offset from.
        if (timeline.isEmpty()) {
            return player.getCurrentPosition();
        }

        Timeline.Window exoDorisWindow = new Timeline.Window();
        timeline.getWindow(player.getCurrentWindowIndex(), exoDorisWindow);

        // For live DASH the result is measured from presentation start; example: position 5000,
        // window start 120000, presentation start 100000 gives 25000.
        if (exoDorisWindow.isLive() && currentlyPlayingStreamType == C.TYPE_DASH) {
            return exoDorisWindow.presentationStartTimeMs == C.TIME_UNSET
                    || exoDorisWindow.windowStartTimeMs == C.TIME_UNSET
                    ? player.getCurrentPosition()
                    : player.getCurrentPosition() + exoDorisWindow.windowStartTimeMs
                            - exoDorisWindow.presentationStartTimeMs;
        }

        // For other content the period's position in the window is subtracted, giving a position
        // relative to the current period start.
        Timeline.Period exoDorisPeriod = timeline.getPeriod(player.getCurrentPeriodIndex(), new Timeline.Period());
        return player.getCurrentPosition() - exoDorisPeriod.getPositionInWindowMs();
    }

    /**
     * Gets the duration of the current content, or {@link C#TIME_UNSET} if the duration is not
     * known.
     *
     * @return The duration in milliseconds.
     */
    public long getDuration() {
        return player.getDuration();
    }

    /**
     * Gets exo doris.
     */
    public ExoDoris getExoDoris() {
        return player;
    }

    /**
     * Gets doris track selector.
     *
     * @return The track selector currently being used.
     */
    public DefaultTrackSelector getTrackSelector() {
        return player.getTrackSelector();
    }

    /**
     * Sets metadata and played state for ad group positions not in the timeline's original ad group
     * array.
     *
     * @param adGroupTimesMs metadata positions (ms)
     *
     * @param adGroupPlayedMask mask of metadata group played state.
     */
    public void setExtraAdGroupMarkers(long[] adGroupTimesMs, boolean[] adGroupPlayedMask) {
        playerView.setExtraAdGroupMarkers(adGroupTimesMs, adGroupPlayedMask);
    }

    /**
     * ExoPlayer control dispatcher for use with the IMA extension.
     */
    private class ExoDorisControlDispatcher extends DefaultControlDispatcher {

        /**
         * Kept locally because seekToOffset needs the increments.
         */
        private final long fastForwardIncrementMs;
        private final long rewindIncrementMs;

        public ExoDorisControlDispatcher(long fastForwardMs, long rewindMs) {
            super(fastForwardMs, rewindMs);
            this.fastForwardIncrementMs = fastForwardMs;
            this.rewindIncrementMs = rewindMs;
        }

        @Override
        public boolean dispatchSeekTo(Player player, int windowIndex, long positionMs) {
            // Block seeking if seek functionality has been disabled
            if (!ExoDorisImaPlayer.this.canSeek) {
                return true;
            }

            // With a callback set the seek is left to the callback, and the player is not moved
            // here.
            if (ExoDorisImaPlayer.this.playerCallback != null) {
                ExoDorisImaPlayer.this.playerCallback.onSeek(windowIndex, positionMs);
            } else {
                player.seekTo(windowIndex, positionMs);
            }
            return true;
        }

        @Override
        public boolean dispatchFastForward(Player player) {
            // Route through dispatchSeekTo so seek blocking and the callback apply.
            if (isFastForwardEnabled() && player.isCurrentWindowSeekable()) {
                seekToOffset(player, fastForwardIncrementMs);
            }
            return true;
        }

        @Override
        public boolean dispatchRewind(Player player) {
            // Route through dispatchSeekTo so seek blocking and the callback apply.
            if (isRewindEnabled() && player.isCurrentWindowSeekable()) {
                seekToOffset(player, -rewindIncrementMs);
            }
            return true;
        }

        private void seekToOffset(Player player, long offsetMs) {
            long positionMs = player.getCurrentPosition() + offsetMs;
            long durationMs = player.getDuration();
            if (durationMs != C.TIME_UNSET) {
                // Clamped to duration when known, then to zero; example: position 3000 with a 5000
                // rewind gives 0.
                positionMs = Math.min(positionMs, durationMs);
            }
            positionMs = Math.max(positionMs, 0);
            dispatchSeekTo(player, player.getCurrentWindowIndex(), positionMs);
        }
    }
}
