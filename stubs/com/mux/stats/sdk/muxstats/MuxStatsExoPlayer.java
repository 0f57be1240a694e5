// Stand-in for Mux's ExoPlayer SDK (not served): follows one player's view and records the events
// that the SDK would send to Mux (type and video title) in a process-wide log.
package com.mux.stats.sdk.muxstats;

import android.content.Context;
import android.view.View;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.mux.stats.sdk.core.MuxSDKViewOrientation;
import com.mux.stats.sdk.core.model.CustomerPlayerData;
import com.mux.stats.sdk.core.model.CustomerVideoData;

import java.util.ArrayList;
import java.util.List;

public class MuxStatsExoPlayer {
    private static final List<String> sentEvents = new ArrayList<>();

    private final SimpleExoPlayer player;
    private final String playerName;
    private final CustomerPlayerData customerPlayerData;
    private CustomerVideoData customerVideoData;
    private boolean automaticErrorTracking = true;
    private boolean viewStarted;
    private int streamType;
    private View playerView;
    private int screenWidth;
    private int screenHeight;

    private final Player.EventListener listener = new Player.EventListener() {
        @Override
        public void onEvents(Player player, Player.Events events) {
            int state = player.getPlaybackState();
            if (!viewStarted && (state == Player.STATE_BUFFERING || state == Player.STATE_READY)
                    && events.containsAny(Player.EVENT_PLAYBACK_STATE_CHANGED, Player.EVENT_TIMELINE_CHANGED)) {
                viewStarted = true;
                send("viewstart");
            }
        }

        @Override
        public void onPlaybackStateChanged(int state) {
            if (state == Player.STATE_ENDED) {
                send("ended");
            }
        }

        @Override
        public void onIsPlayingChanged(boolean isPlaying) {
            send(isPlaying ? "playing" : "pause");
        }

        @Override
        public void onPlayerError(ExoPlaybackException error) {
            if (automaticErrorTracking) {
                send("error " + error.getMessage());
            }
        }
    };

    public MuxStatsExoPlayer(Context context, SimpleExoPlayer player, String playerName,
                             CustomerPlayerData customerPlayerData, CustomerVideoData customerVideoData) {
        this.player = player;
        this.playerName = playerName;
        this.customerPlayerData = customerPlayerData;
        this.customerVideoData = customerVideoData;
        send("viewinit");
        player.addListener(listener);
    }

    public void setAutomaticErrorTracking(boolean automaticErrorTracking) {
        this.automaticErrorTracking = automaticErrorTracking;
    }

    public void setStreamType(int streamType) {
        this.streamType = streamType;
    }

    public void orientationChange(MuxSDKViewOrientation orientation) {
        send("orientationchange " + orientation);
    }

    public void error(MuxErrorException error) {
        send("error " + error.getCode() + " " + error.getMessage());
    }

    /** Ends the view of the current video; the next one starts when the player loads it. */
    public void videoChange(CustomerVideoData customerVideoData) {
        send("viewend");
        this.customerVideoData = customerVideoData;
        viewStarted = false;
        send("videochange");
    }

    /**
     * Only kept here and never read, whereas the Mux SDK measures the player's size from this
     * view.
     */
    public void setPlayerView(View playerView) {
        this.playerView = playerView;
    }

    public void setScreenSize(int width, int height) {
        // Kept but never sent in this stub, while the Mux SDK reports the screen size with the
        // view.
        screenWidth = width;
        screenHeight = height;
    }

    public void release() {
        player.removeListener(listener);
        send("viewend");
    }

    private void send(String event) {
        synchronized (sentEvents) {
            sentEvents.add(event + ":" + customerVideoData.getVideoTitle());
        }
    }

    /** The events sent so far by every instance, oldest first. */
    public static List<String> getSentEvents() {
        synchronized (sentEvents) {
            return new ArrayList<>(sentEvents);
        }
    }

    public static void clearSentEvents() {
        synchronized (sentEvents) {
            sentEvents.clear();
        }
    }
}
