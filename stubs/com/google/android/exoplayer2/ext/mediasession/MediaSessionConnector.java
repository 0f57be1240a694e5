// Stand-in for ExoPlayer's extension-mediasession MediaSessionConnector (2.14 is not served):
// the session's transport controls drive the player through a ControlDispatcher, and the player's
// state and the queue navigator's description of the current item reach the session.
package com.google.android.exoplayer2.ext.mediasession;

import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ControlDispatcher;
import com.google.android.exoplayer2.DefaultControlDispatcher;
import com.google.android.exoplayer2.Player;

public final class MediaSessionConnector {

    /** Publishes the player's items as the session's queue and describes each one. */
    public interface QueueNavigator {
        void onTimelineChanged(Player player);

        MediaDescriptionCompat getMediaDescription(Player player, int windowIndex);
    }

    public final MediaSessionCompat mediaSession;
    private ControlDispatcher controlDispatcher = new DefaultControlDispatcher();
    private QueueNavigator queueNavigator;
    private Player player;

    private final Player.EventListener playerListener = new Player.EventListener() {
        @Override
        public void onEvents(Player player, Player.Events events) {
            if (events.contains(Player.EVENT_TIMELINE_CHANGED) && queueNavigator != null) {
                queueNavigator.onTimelineChanged(player);
            }
            invalidateMediaSession();
        }
    };

    /**
     * Only play, pause, stop, seek, fast forward and rewind are handled; the library's connector
     * also forwards queue skips to its navigator and custom actions to action providers.
     */
    private final MediaSessionCompat.Callback sessionCallback = new MediaSessionCompat.Callback() {
        @Override
        public void onPlay() {
            if (player.getPlaybackState() == Player.STATE_IDLE) {
                controlDispatcher.dispatchPrepare(player);
            } else if (player.getPlaybackState() == Player.STATE_ENDED) {
                controlDispatcher.dispatchSeekTo(player, player.getCurrentWindowIndex(), C.TIME_UNSET);
            }
            controlDispatcher.dispatchSetPlayWhenReady(player, true);
        }

        @Override
        public void onPause() {
            controlDispatcher.dispatchSetPlayWhenReady(player, false);
        }

        @Override
        public void onStop() {
            controlDispatcher.dispatchStop(player, true);
        }

        @Override
        public void onSeekTo(long positionMs) {
            controlDispatcher.dispatchSeekTo(player, player.getCurrentWindowIndex(), positionMs);
        }

        @Override
        public void onFastForward() {
            controlDispatcher.dispatchFastForward(player);
        }

        @Override
        public void onRewind() {
            controlDispatcher.dispatchRewind(player);
        }
    };

    public MediaSessionConnector(MediaSessionCompat mediaSession) {
        this.mediaSession = mediaSession;
    }

    public void setQueueNavigator(QueueNavigator queueNavigator) {
        this.queueNavigator = queueNavigator;
    }

    public void setControlDispatcher(ControlDispatcher controlDispatcher) {
        this.controlDispatcher = controlDispatcher != null ? controlDispatcher : new DefaultControlDispatcher();
    }

    /** Connects the session to the player, or disconnects it with null. */
    public void setPlayer(Player player) {
        if (this.player != null) {
            this.player.removeListener(playerListener);
        }
        this.player = player;
        if (player == null) {
            mediaSession.setCallback(null);
            return;
        }
        player.addListener(playerListener);
        mediaSession.setCallback(sessionCallback);
        if (queueNavigator != null) {
            queueNavigator.onTimelineChanged(player);
        }
        invalidateMediaSession();
    }

    private void invalidateMediaSession() {
        // Skip, repeat and shuffle actions, which the library's connector can add, are never
        // offered here.
        long actions = PlaybackStateCompat.ACTION_PLAY_PAUSE | PlaybackStateCompat.ACTION_PLAY
                | PlaybackStateCompat.ACTION_PAUSE | PlaybackStateCompat.ACTION_STOP;
        if (player.isCurrentWindowSeekable()) {
            actions |= PlaybackStateCompat.ACTION_SEEK_TO;
            if (controlDispatcher.isFastForwardEnabled()) {
                actions |= PlaybackStateCompat.ACTION_FAST_FORWARD;
            }
            if (controlDispatcher.isRewindEnabled()) {
                actions |= PlaybackStateCompat.ACTION_REWIND;
            }
        }
        mediaSession.setPlaybackState(new PlaybackStateCompat.Builder()
                .setActions(actions)
                .setState(sessionState(), player.getCurrentPosition(),
                        player.isPlaying() ? player.getPlaybackParameters().speed : 0)
                .setBufferedPosition(player.getBufferedPosition())
                .build());

        // Only duration, title and icon reach the metadata; the library's default provider also
        // copies subtitle, description and media id from the description.
        MediaMetadataCompat.Builder metadata = new MediaMetadataCompat.Builder();
        if (player.getDuration() != C.TIME_UNSET) {
            metadata.putLong(MediaMetadataCompat.METADATA_KEY_DURATION, player.getDuration());
        }
        if (queueNavigator != null && !player.getCurrentTimeline().isEmpty()) {
            MediaDescriptionCompat description =
                    queueNavigator.getMediaDescription(player, player.getCurrentWindowIndex());
            if (description.getTitle() != null) {
                metadata.putText(MediaMetadataCompat.METADATA_KEY_TITLE, description.getTitle());
                metadata.putText(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE, description.getTitle());
            }
            if (description.getIconBitmap() != null) {
                metadata.putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, description.getIconBitmap());
                metadata.putBitmap(MediaMetadataCompat.METADATA_KEY_DISPLAY_ICON, description.getIconBitmap());
            }
        }
        mediaSession.setMetadata(metadata.build());
    }

    /**
     * A player error is not reported as STATE_ERROR as in the library's connector; an idle player
     * maps to STATE_NONE either way.
     */
    private int sessionState() {
        switch (player.getPlaybackState()) {
            case Player.STATE_BUFFERING:
                return player.getPlayWhenReady() ? PlaybackStateCompat.STATE_BUFFERING : PlaybackStateCompat.STATE_PAUSED;
            case Player.STATE_READY:
                return player.getPlayWhenReady() ? PlaybackStateCompat.STATE_PLAYING : PlaybackStateCompat.STATE_PAUSED;
            case Player.STATE_ENDED:
                return PlaybackStateCompat.STATE_STOPPED;
            default:
                return PlaybackStateCompat.STATE_NONE;
        }
    }
}
