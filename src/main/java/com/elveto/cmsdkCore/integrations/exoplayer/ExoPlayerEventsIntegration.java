/*
 * Bridges an ExoPlayer to the shared PlayerContextController: player callbacks and the stop and
 * seekTo wrappers look up the PlayerContextHolder for the current media id and kind, then forward
 * state, seek, stop, error and repeat events together with the player's position. A TimeHandler
 * ticks on the looper of the constructing thread. Each tick pushes the position to the holder
 * through update and queues the next tick, so progress is reported between events. The player is
 * held weakly, and paths that need it return quietly once it is gone, which also ends the tick
 * loop. changeMedia hands new media to the controller and restarts the loop.
 */
package com.elveto.cmsdkCore.integrations.exoplayer;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.elveto.cmsdkCore.CMSDKTypes;
import com.elveto.cmsdkCore.integrations.BaseIntegration;
import com.elveto.cmsdkCore.integrations.PlayerContextController;
import com.elveto.cmsdkCore.integrations.PlayerContextHolder;
import com.elveto.cmsdkCore.util.Logger;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;

import java.lang.ref.WeakReference;
import java.util.HashMap;

public class ExoPlayerEventsIntegration extends BaseIntegration implements Player.EventListener {
    /**
     * Seeded from the player in the constructor and kept current by onRepeatModeChanged;
     * onPositionDiscontinuity reads it to decide whether an automatic transition counts as a
     * repeat.
     */
    private int mLastRepeatMode = ExoPlayer.REPEAT_MODE_OFF;

    /**
     * Given at construction; changeMedia falls back to it when called with a null configuration.
     */
    private ExoPlayerEventsIntegrationConfiguration configuration;
    private TimeHandler mTimeHandler;
    private String logHeader;

    /**
     * Held weakly so this listener does not keep the player alive; each use calls get() and treats
     * null as a detached player.
     */
    private WeakReference<ExoPlayer> exoPlayer;

    public ExoPlayerEventsIntegration(Context context, WeakReference<ExoPlayer> exoPlayer, String mediaId, CMSDKTypes.ContentType mediaKind, HashMap<String, String> extraData, ExoPlayerEventsIntegrationConfiguration configuration) {
        this(context, exoPlayer, mediaId, mediaKind, extraData, configuration, null);
    }

    /**
     * The player reference and the TimeHandler must be assigned before changeMedia, because
     * changeMedia ends in queueNextRefresh, which reads both. The Handler's no-arg constructor
     * binds to the current thread's Looper, so this must run on a looper thread.
     */
    public ExoPlayerEventsIntegration(Context context, WeakReference<ExoPlayer> exoPlayer, String mediaId, CMSDKTypes.ContentType mediaKind, HashMap<String, String> extraData, ExoPlayerEventsIntegrationConfiguration configuration, String subPlayerId) {
        this.context = context;
        this.exoPlayer = exoPlayer;
        ExoPlayer player = exoPlayer.get();
        if (player != null) {
            mLastRepeatMode = player.getRepeatMode();
        }
        this.configuration = configuration;
        mTimeHandler = new TimeHandler(this);
        changeMedia(mediaId, mediaKind, extraData, configuration, subPlayerId);
    }

    public void changeMedia(String mediaId, CMSDKTypes.ContentType mediaKind, HashMap<String, String> extraData, ExoPlayerEventsIntegrationConfiguration configuration) {
        changeMedia(mediaId, mediaKind, extraData, configuration, null);
    }

    public void changeMedia(String mediaId, CMSDKTypes.ContentType mediaKind, HashMap<String, String> extraData, ExoPlayerEventsIntegrationConfiguration configuration, String subPlayerId) {
        // checkIfRequiresFinish sees the new id and kind before the controller is switched to
        // them; after the switch the log header is rebuilt and the tick loop restarts with a full
        // delay.
        checkIfRequiresFinish(mediaId, mediaKind);

        extraData = addDebugExtraData(extraData);

        PlayerContextController.getInstance().changeMedia(this, mediaId, mediaKind, extraData, configuration == null ? this.configuration : configuration, subPlayerId);
        this.logHeader = mediaId + "/" + mediaKind;
        queueNextRefresh(REFRESH_DELAY);
    }

    private String getLogHeader() {
        // For media id m1 this reads "EPEI [m1/" followed by the kind's string form and a closing
        // bracket.
        return "EPEI" + " [" + logHeader + "]";
    }

    public void stop() {
        ExoPlayer exoPlayer = this.exoPlayer.get();
        if (exoPlayer != null) {
            Logger.log(getLogHeader(), "stop: " + exoPlayer.getCurrentPosition());

            // The position is read and reported to the holder before the player is stopped.
            PlayerContextHolder playerContextHolder = PlayerContextController.getInstance().getPlayerContextHolder(this.currentMediaId, this.currentMediaKind);
            if (playerContextHolder != null) {
                playerContextHolder.onStop(this, exoPlayer.getCurrentPosition());
            }

            exoPlayer.stop();
        }
        // Removed even when the player is gone, so no tick fires after stop; in this class only
        // changeMedia starts the loop again.
        mTimeHandler.removeMessages(REFRESH_TIME_MESSAGE_ID);
    }

    public void seekTo(long timeMs) {
        ExoPlayer exoPlayer = this.exoPlayer.get();
        if (exoPlayer != null) {
            Logger.log(getLogHeader(), "seekTo: " + exoPlayer.getCurrentPosition() + "->" + timeMs);

            // onSeek gets the pre-seek position and the target, both captured before the seek is
            // issued; with no player nothing is reported.
            PlayerContextHolder playerContextHolder = PlayerContextController.getInstance().getPlayerContextHolder(this.currentMediaId, this.currentMediaKind);
            if (playerContextHolder != null) {
                playerContextHolder.onSeek(this, exoPlayer.getCurrentPosition(), timeMs);
            }

            exoPlayer.seekTo(timeMs);
        }
    }


    // Player.EventListener implementation
    public void onTimelineChanged(Timeline timeline, Object manifest) {

    }

    @Override
    public void onTimelineChanged(Timeline timeline, Object manifest, int reason) {

    }

    @Override
    public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {

    }

    @Override
    public void onLoadingChanged(boolean isLoading) {
        Logger.log(getLogHeader(), "onLoadingChanged: " + isLoading);
    }

    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        Logger.log(getLogHeader(), "onPlayerStateChanged: " + playWhenReady + "/" + playbackState);

        // playbackState is forwarded as the player's raw code, with playWhenReady and the
        // position; the event is dropped when no holder exists for the current media or the player
        // is gone.
        PlayerContextHolder playerContextHolder = PlayerContextController.getInstance().getPlayerContextHolder(this.currentMediaId, this.currentMediaKind);
        if (playerContextHolder != null) {
            ExoPlayer exoPlayer = this.exoPlayer.get();
            if (exoPlayer != null) {
                playerContextHolder.onPlayerStateChanged(this, playWhenReady, playbackState, exoPlayer.getCurrentPosition());
            }
        }
    }

    @Override
    public void onRepeatModeChanged(int repeatMode) {
        Logger.log(getLogHeader(), "onRepeatModeChanged: " + repeatMode);

        mLastRepeatMode = repeatMode;
    }

    @Override
    public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {

    }

    @Override
    public void onPlayerError(ExoPlaybackException error) {
        Logger.log(getLogHeader(), "onPlayerError", error);

        // The holder learns only that an error occurred, and only while the player is still
        // reachable.
        ExoPlayer exoPlayer = this.exoPlayer.get();
        if (exoPlayer == null) {
            return;
        }

        PlayerContextHolder playerContextHolder = PlayerContextController.getInstance().getPlayerContextHolder(this.currentMediaId, this.currentMediaKind);
        if (playerContextHolder != null) {
            playerContextHolder.onError(this);
        }
    }

    public void onPositionDiscontinuity() {

    }

    @Override
    public void onPositionDiscontinuity(int reason) {
        Logger.log(getLogHeader(), "onPositionDiscontinuity: " + reason);

        // With repeat off nothing is reported; otherwise only automatic transitions, not seeks or
        // other reasons, trigger onAboutToRepeatAgain with the position read in this callback.
        if (mLastRepeatMode == ExoPlayer.REPEAT_MODE_OFF) {
            return;
        }

        if (reason == Player.DISCONTINUITY_REASON_AUTO_TRANSITION) {
            PlayerContextHolder playerContextHolder = PlayerContextController.getInstance().getPlayerContextHolder(this.currentMediaId, this.currentMediaKind);
            if (playerContextHolder != null) {
                ExoPlayer exoPlayer = this.exoPlayer.get();
                if (exoPlayer != null) {
                    Logger.log(getLogHeader(), "onPositionDiscontinuity: " + reason + "; position=" + exoPlayer.getCurrentPosition() );
                    playerContextHolder.onAboutToRepeatAgain(this, exoPlayer.getCurrentPosition());
                }
            }
        }
    }

    @Override
    public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {

    }

    @Override
    public void onSeekProcessed() {
        // Only logs; holders hear of seeks through seekTo, not here.
        ExoPlayer exoPlayer = this.exoPlayer.get();
        if (exoPlayer != null) {
            Logger.log(getLogHeader(), "onSeekProcessed: " + exoPlayer.getCurrentPosition());
        }
    }
    // end of Player.EventListener implementation


    private static final class TimeHandler extends Handler {
        /**
         * Weak so queued messages do not keep the integration alive; once it is collected,
         * handleMessage returns without re-queueing and the loop ends.
         */
        private final WeakReference<ExoPlayerEventsIntegration> mContainer;

        TimeHandler(ExoPlayerEventsIntegration container) {
            mContainer = new WeakReference<>(container);
        }

        @Override
        public void handleMessage(Message msg) {
            ExoPlayerEventsIntegration container = mContainer.get();
            if (container == null) {
                return;
            }

            switch (msg.what) {
                case REFRESH_TIME_MESSAGE_ID:
                    // refreshCurrentTime always returns REFRESH_DELAY, so ticks run at a fixed
                    // period.
                    container.queueNextRefresh(container.refreshCurrentTime());
                    break;
            }
        }
    }

    private long refreshCurrentTime() {
        ExoPlayer exoPlayer = this.exoPlayer.get();
        if (exoPlayer != null) {
            PlayerContextHolder playerContextHolder = PlayerContextController.getInstance().getPlayerContextHolder(this.currentMediaId, this.currentMediaKind);
            if (playerContextHolder != null) {
                playerContextHolder.update(this, exoPlayer.getCurrentPosition());
            }
        }

        return REFRESH_DELAY;
    }

    private void queueNextRefresh(long delay) {
        ExoPlayer exoPlayer = this.exoPlayer.get();
        if (exoPlayer != null) {
            // The message is obtained before pending refreshes are removed. removeMessages only
            // drops messages already queued, so this one survives and at most one refresh is ever
            // pending, however often changeMedia re-queues.
            Message message = mTimeHandler.obtainMessage(REFRESH_TIME_MESSAGE_ID);

            mTimeHandler.removeMessages(REFRESH_TIME_MESSAGE_ID);
            mTimeHandler.sendMessageDelayed(message, delay);
        }
    }

    /**
     * Adds nothing; it gives this integration its own configuration type over the update and
     * play-event intervals of PlayerIntegrationConfiguration.
     */
    public static class ExoPlayerEventsIntegrationConfiguration extends PlayerIntegrationConfiguration {
        public ExoPlayerEventsIntegrationConfiguration() {
            super();
        }

        public ExoPlayerEventsIntegrationConfiguration(int updateInterval, int playEventInterval) {
            super(updateInterval, playEventInterval);
        }
    }
    
}
