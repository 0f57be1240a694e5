/*
 * Reports playback of an android.media.MediaPlayer to the shared PlayerContextController. Callers
 * drive playback through start, pause, stop and seekTo, and each of these forwards the change to
 * the PlayerContextHolder for the current media id and kind. Only completion arrives as a player
 * callback, through LocalOnCompletionListener. State changes reuse ExoPlayer's numeric playback
 * states, 3 for ready and 4 for ended. A TimeHandler pushes the guarded position to the holder
 * every REFRESH_DELAY until stop, or until the player or the integration is collected.
 */
package com.elveto.cmsdkCore.integrations.mediaplayer;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;

import com.elveto.cmsdkCore.CMSDKTypes;
import com.elveto.cmsdkCore.integrations.BaseIntegration;
import com.elveto.cmsdkCore.integrations.PlayerContextController;
import com.elveto.cmsdkCore.integrations.PlayerContextHolder;
import com.elveto.cmsdkCore.util.Logger;

import java.lang.ref.WeakReference;
import java.util.HashMap;

public class MediaPlayerEventsIntegration extends BaseIntegration {

    private MediaPlayerEventsIntegrationConfiguration configuration;
    private TimeHandler mTimeHandler;
    private String logHeader;

    private WeakReference<MediaPlayer> mediaPlayer;

    public MediaPlayerEventsIntegration(Context context, WeakReference<MediaPlayer> mediaPlayer, String mediaId, CMSDKTypes.ContentType mediaKind, HashMap<String, String> extraData, MediaPlayerEventsIntegrationConfiguration configuration) {
        this(context, mediaPlayer, mediaId, mediaKind, extraData, configuration, null);
    }

    /**
     * Fields are set before changeMedia because it queues a refresh and installs the completion
     * listener through them. The no-arg Handler constructor needs a Looper on this thread.
     */
    public MediaPlayerEventsIntegration(Context context, WeakReference<MediaPlayer> mediaPlayer, String mediaId, CMSDKTypes.ContentType mediaKind, HashMap<String, String> extraData, MediaPlayerEventsIntegrationConfiguration configuration, String subPlayerId) {
        this.context = context;
        this.mediaPlayer = mediaPlayer;
        this.configuration = configuration;
        mTimeHandler = new TimeHandler(this);
        changeMedia(mediaId, mediaKind, extraData, configuration, subPlayerId);
    }

    public void changeMedia(String mediaId, CMSDKTypes.ContentType mediaKind, HashMap<String, String> extraData, MediaPlayerEventsIntegrationConfiguration configuration) {
        changeMedia(mediaId, mediaKind, extraData, configuration, null);
    }

    public void changeMedia(String mediaId, CMSDKTypes.ContentType mediaKind, HashMap<String, String> extraData, MediaPlayerEventsIntegrationConfiguration configuration, String subPlayerId) {
        // checkIfRequiresFinish runs with the new id and kind before the controller is switched;
        // the completion listener is installed last, on every media change.
        checkIfRequiresFinish(mediaId, mediaKind);

        extraData = addDebugExtraData(extraData);

        PlayerContextController.getInstance().changeMedia(this, mediaId, mediaKind, extraData, configuration == null ? this.configuration : configuration, subPlayerId);
        this.logHeader = mediaId + "/" + mediaKind;
        queueNextRefresh(REFRESH_DELAY);

        // This replaces any completion listener on the player, including one wrapped by
        // setOnCompletionListener, so an external listener has to be set again after each
        // changeMedia.
        mediaPlayer.get().setOnCompletionListener(new LocalOnCompletionListener(this));
    }

    private String getLogHeader() {
        return "MPEI" + " [" + logHeader + "]";
    }

    public void setOnCompletionListener(MediaPlayer.OnCompletionListener listener) {
        MediaPlayer mediaPlayer = this.mediaPlayer.get();
        if (mediaPlayer != null) {
            // The caller's listener is wrapped rather than set directly, so the holder is notified
            // of completion before the caller's callback runs.
            MediaPlayer.OnCompletionListener onCompletionListenerParam = new LocalOnCompletionListener(this, listener);
            mediaPlayer.setOnCompletionListener(onCompletionListenerParam);
        }
    }

    public void start() {
        MediaPlayer mediaPlayer = this.mediaPlayer.get();
        if (mediaPlayer != null) {
            mediaPlayer.start();
            // Restarted here because stop cancels the loop; the holder then gets playWhenReady
            // true in the ready state.
            queueNextRefresh(REFRESH_DELAY);

            PlayerContextHolder playerContextHolder = PlayerContextController.getInstance().getPlayerContextHolder(this.currentMediaId, this.currentMediaKind);
            if (playerContextHolder != null) {
                // 3: ready state
                playerContextHolder.onPlayerStateChanged(this, true, 3, this.getCurrentPosition());
            }
        }
    }

    public void pause() {
        MediaPlayer mediaPlayer = this.mediaPlayer.get();
        if (mediaPlayer != null) {
            // The tick loop is not cancelled on pause, so update calls keep arriving while paused.
            mediaPlayer.pause();

            PlayerContextHolder playerContextHolder = PlayerContextController.getInstance().getPlayerContextHolder(this.currentMediaId, this.currentMediaKind);
            if (playerContextHolder != null) {
                // 3: ready state
                playerContextHolder.onPlayerStateChanged(this, false, 3, this.getCurrentPosition());
            }
        }
    }

    public void stop() {
        MediaPlayer mediaPlayer = this.mediaPlayer.get();
        if (mediaPlayer != null) {
            Logger.log(getLogHeader(), "stop: " + getCurrentPosition());

            PlayerContextHolder playerContextHolder = PlayerContextController.getInstance().getPlayerContextHolder(this.currentMediaId, this.currentMediaKind);
            if (playerContextHolder != null) {
                // The stop is reported with the position read before the player is stopped.
                playerContextHolder.onStop(this, getCurrentPosition());
            }

            mediaPlayer.stop();
        }
        // Cancels the tick loop even when the player is gone; start or changeMedia restarts it.
        mTimeHandler.removeMessages(REFRESH_TIME_MESSAGE_ID);
    }

    public void seekTo(int msec) {
        MediaPlayer mediaPlayer = this.mediaPlayer.get();
        if (mediaPlayer != null) {
            Logger.log(getLogHeader(), "seekTo: " + getCurrentPosition() + "->" + msec);

            PlayerContextHolder playerContextHolder = PlayerContextController.getInstance().getPlayerContextHolder(this.currentMediaId, this.currentMediaKind);
            if (playerContextHolder != null) {
                // onSeek gets the pre-seek position and the target, captured before the seek is
                // issued.
                playerContextHolder.onSeek(this, getCurrentPosition(), msec);
            }

            mediaPlayer.seekTo(msec);
        }
    }


    private static final class LocalOnCompletionListener implements MediaPlayer.OnCompletionListener {
        private final WeakReference<MediaPlayerEventsIntegration> mContainer;
        /**
         * Null when installed by changeMedia; when set it is invoked after the holder, even if the
         * integration has been collected.
         */
        private MediaPlayer.OnCompletionListener onCompletionListenerExternal;

        LocalOnCompletionListener(MediaPlayerEventsIntegration container) {
            this.mContainer = new WeakReference<>(container);
            this.onCompletionListenerExternal = null;
        }

        LocalOnCompletionListener(MediaPlayerEventsIntegration container, MediaPlayer.OnCompletionListener onCompletionListenerExternal) {
            this.mContainer = new WeakReference<>(container);
            this.onCompletionListenerExternal = onCompletionListenerExternal;
        }

        @Override
        public void onCompletion(MediaPlayer mp) {
            // The ended state goes out with playWhenReady true and the position taken straight
            // from the completing player, not from the guarded getCurrentPosition.
            MediaPlayerEventsIntegration container = mContainer.get();
            if (container != null) {
                PlayerContextHolder playerContextHolder = PlayerContextController.getInstance().getPlayerContextHolder(container.currentMediaId, container.currentMediaKind);
                if (playerContextHolder != null) {
                    // 4: ended state
                    playerContextHolder.onPlayerStateChanged(container, true, 4, mp.getCurrentPosition());
                }
            }

            if (onCompletionListenerExternal != null) {
                onCompletionListenerExternal.onCompletion(mp);
            }
        }
    }

    private static final class TimeHandler extends Handler {
        /**
         * Weak so pending ticks do not keep the integration alive; once it is collected the loop
         * ends.
         */
        private final WeakReference<MediaPlayerEventsIntegration> mContainer;

        TimeHandler(MediaPlayerEventsIntegration container) {
            mContainer = new WeakReference<>(container);
        }

        @Override
        public void handleMessage(Message msg) {
            MediaPlayerEventsIntegration container = mContainer.get();
            if (container == null) {
                return;
            }

            switch (msg.what) {
                case REFRESH_TIME_MESSAGE_ID:
                    // Each tick reports the position and re-queues itself after the delay
                    // refreshCurrentTime returns, always REFRESH_DELAY.
                    container.queueNextRefresh(container.refreshCurrentTime());
                    break;
            }
        }
    }

    private int getCurrentPosition() {
        // Stays 0 when the player is gone or refuses to report, so callers send 0 instead of
        // failing.
        int currentPosition = 0;

        MediaPlayer mediaPlayer = this.mediaPlayer.get();
        if (mediaPlayer != null) {
            try {
                currentPosition = mediaPlayer.getCurrentPosition();
            } catch (IllegalStateException e) {
                // seems you get this from MediaPlayer if not in a valid state
            }
        }

        return currentPosition;
    }

    private long refreshCurrentTime() {
        MediaPlayer mediaPlayer = this.mediaPlayer.get();
        if (mediaPlayer != null) {
            PlayerContextHolder playerContextHolder = PlayerContextController.getInstance().getPlayerContextHolder(this.currentMediaId, this.currentMediaKind);
            if (playerContextHolder != null) {
                playerContextHolder.update(this, getCurrentPosition());
            }
        }

        return REFRESH_DELAY;
    }

    private void queueNextRefresh(long delay) {
        MediaPlayer mediaPlayer = this.mediaPlayer.get();
        if (mediaPlayer != null) {
            // Obtained before pending refreshes are removed, so the new message survives and at
            // most one refresh stays queued across repeated start and changeMedia calls.
            Message message = mTimeHandler.obtainMessage(REFRESH_TIME_MESSAGE_ID);

            mTimeHandler.removeMessages(REFRESH_TIME_MESSAGE_ID);
            mTimeHandler.sendMessageDelayed(message, delay);
        }
    }

    /**
     * Adds nothing; it gives this integration its own configuration type over the update and
     * play-event intervals of PlayerIntegrationConfiguration.
     */
    public static class MediaPlayerEventsIntegrationConfiguration extends PlayerIntegrationConfiguration {

        public MediaPlayerEventsIntegrationConfiguration() {
            super();
        }

        public MediaPlayerEventsIntegrationConfiguration(int updateInterval, int playEventInterval) {
            super(updateInterval, playEventInterval);
        }
    }
    
}
