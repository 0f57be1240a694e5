package com.alletec.doris.ui;

import android.content.Context;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.KeyEvent;

import com.alletec.doris.ExoDoris;
import com.alletec.doris.ui.entity.Labels;
import com.alletec.doris.ui.entity.VideoTile;
import com.google.android.exoplayer2.DefaultControlDispatcher;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.util.Assertions;

/**
 * PlayerView whose controller is an ExoDorisPlayerControlView; it forwards controller button
 * events to an optional ExoDorisPlayerViewListener and applies custom seek increments.
 */
public class ExoDorisPlayerView extends PlayerView implements DorisPlayerView, ExoDorisPlayerControlViewListener {

    private static final long DEFAULT_REWIND_INCREMENT_MS = 30000;
    private static final long DEFAULT_FAST_FORWARD_INCREMENT_MS = 30000;


    private final ExoDorisPlayerControlView controller;
    private ExoDorisPlayerViewListener listener;
    private ExoDoris player;

    private long fastForwardIncrementMs;
    private long rewindIncrementMs;

    public ExoDorisPlayerView(Context context) {
        this(context, null);
    }

    public ExoDorisPlayerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ExoDorisPlayerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // The inflated layout must contain an ExoDorisPlayerControlView with id exo_controller;
        // otherwise the listener call below throws.
        this.controller = findViewById(R.id.exo_controller);
        this.controller.setExoDorisPlayerControlViewListener(this);
        this.listener = null;

        this.fastForwardIncrementMs = DEFAULT_FAST_FORWARD_INCREMENT_MS;
        this.rewindIncrementMs = DEFAULT_REWIND_INCREMENT_MS;

        // Installs the 30000 ms defaults so seeking works before either increment setter is
        // called.
        updateControlDispatcher();
    }

    /**
     * DefaultControlDispatcher takes its increments at construction, so every change to either
     * increment needs a new dispatcher.
     */
    private void updateControlDispatcher() {
        setControlDispatcher(new DefaultControlDispatcher(fastForwardIncrementMs, rewindIncrementMs));
    }

    /**
     * set channel logo
     *
     * @param channelLogo channel logo
     */
    public void setChannelLogo(String channelLogo) {
        Assertions.checkStateNotNull(controller);
        controller.setChannelLogo(channelLogo);
    }

    /**
     * set video title
     *
     * @param title video title
     */
    public void setTitle(String title) {
        Assertions.checkStateNotNull(controller);
        controller.setTitle(title);
    }

    /**
     * set video description
     *
     * @param description video description
     */
    public void setDescription(String description) {
        Assertions.checkStateNotNull(controller);
        controller.setDescription(description);
    }

    /**
     * set video labels (sub title)
     *
     * @param labels video labels (sub title)
     */
    public void setLabels(Labels labels) {
        Assertions.checkStateNotNull(controller);
        controller.setLabels(labels);
    }

    /**
     * turn on or off live stream
     *
     * @param live true if it is live stream, otherwise false
     */
    public void setIsLive(boolean live) {
        Assertions.checkStateNotNull(controller);
        controller.setIsLive(live);
    }

    /**
     * turn on or off Favorite button
     *
     * @param show true if need to show the button
     */
    public void setShowFavoriteButton(boolean show) {
        Assertions.checkStateNotNull(controller);
        controller.setShowFavoriteButton(show);
    }

    /**
     * turn on or off More Videos button
     *
     * @param show true if need to show the button
     */
    public void setShowMoreVideosButton(boolean show) {
        Assertions.checkStateNotNull(controller);
        controller.setShowMoreVideosButton(show);
    }

    /**
     * turn on or off Watchlist button
     *
     * @param show true if need to show the button
     */
    public void setShowWatchlistButton(boolean show) {
        Assertions.checkStateNotNull(controller);
        controller.setShowWatchlistButton(show);
    }

    /**
     * turn on or off rewind button
     *
     * @param show true if need to show the button
     */
    @Override
    public void setShowRewindButton(boolean show) {
        Assertions.checkStateNotNull(controller);
        controller.setShowRewindButton(show);
    }

    /**
     * turn on or off fast forward button
     *
     * @param show true if need to show the button
     */
    @Override
    public void setShowFastForwardButton(boolean show) {
        Assertions.checkStateNotNull(controller);
        controller.setShowFastForwardButton(show);
    }

    /**
     * turn on or off previous button
     *
     * @param show true if need to show the button
     */
    @Override
    public void setShowPreviousButton(boolean show) {
        Assertions.checkStateNotNull(controller);
        controller.setShowPreviousButton(show);
    }

    /**
     * turn on or off next button
     *
     * @param show true if need to show the button
     */
    @Override
    public void setShowNextButton(boolean show) {
        Assertions.checkStateNotNull(controller);
        controller.setShowNextButton(show);
    }

    /**
     * turn on or off replay button
     *
     * @param show true if need to show the button
     */
    public void setShowReplayButton(boolean show) {
        Assertions.checkStateNotNull(controller);
        controller.setShowReplayButton(show);
    }

    /**
     * turn on or off info button
     *
     * @param show true if need to show the button
     */
    public void setShowInfoButton(boolean show) {
        Assertions.checkStateNotNull(controller);
        controller.setShowInfoButton(show);
    }

    /**
     * turn on or off stats button
     *
     * @param show true if need to show the button
     */
    public void setShowStatsButton(boolean show) {
        Assertions.checkStateNotNull(controller);
        controller.setShowStatsButton(show);
    }

    /**
     * turn on or off EPG button
     *
     * @param show true if need to show the button
     */
    public void setShowEpgButton(boolean show) {
        Assertions.checkStateNotNull(controller);
        controller.setShowEpgButton(show);
    }

    /**
     * turn on or off subtitle button
     *
     * @param show true if need to show the button
     */
    public void setShowSubtitleButton(boolean show) {
        Assertions.checkStateNotNull(controller);
        controller.setShowSubtitleButton(show);
    }

    /**
     * turn on or off audio language button
     *
     * @param show true if need to show the button
     */
    public void setShowAudioLanguageButton(boolean show) {
        Assertions.checkStateNotNull(controller);
        controller.setShowAudioLanguageButton(show);
    }

    /**
     * set all tiles in More Videos screen
     *
     * @param tiles the array of tiles
     */
    public void setMoreVideosTiles(VideoTile[] tiles) {
        Assertions.checkStateNotNull(controller);
        controller.setMoreVideosTiles(tiles);
    }

    /**
     * set whether the video is favorite
     *
     * @param isFavorite true if video is favorite
     */
    public void setIsFavorite(boolean isFavorite) {
        Assertions.checkStateNotNull(controller);
        controller.setIsFavorite(isFavorite);
    }

    /**
     * Sets the {@link ExoDorisPlayerViewListener}.
     *
     * @param eventListener The listener.
     */
    public void setExoDorisPlayerViewListener(ExoDorisPlayerViewListener eventListener) {
        listener = eventListener;
    }

    @Override
    public void setPlayer(Player player) {
        super.setPlayer(player);

        // Both checks run after super.setPlayer, so a failing assertion leaves the superclass
        // already holding the new player.
        Assertions.checkState(Looper.myLooper() == Looper.getMainLooper());
        // A null player is accepted and clears the stored reference; any other player must use the
        // main looper.
        Assertions.checkArgument(player == null
                || player.getApplicationLooper() == Looper.getMainLooper());

        ExoDoris oldPlayer = this.player;
        // The cast throws ClassCastException for any Player that is not an ExoDoris.
        ExoDoris newPlayer = (ExoDoris) player;
        if (oldPlayer == newPlayer) {
            return;
        }
        this.player = newPlayer;
    }

    /**
     * Sets the amount of time to fast forward.
     *
     * @param fastForwardMs The amount of time, in milliseconds.
     */
    public void setFastForwardIncrementMs(long fastForwardMs) {
        fastForwardIncrementMs = fastForwardMs;
        // Rebuilds the dispatcher so the new value takes effect on the next fast forward.
        updateControlDispatcher();
    }

    public void setRewindIncrementMs(long rewindMs) {
        rewindIncrementMs = rewindMs;
        // Rebuilds the dispatcher so the new value takes effect on the next rewind.
        updateControlDispatcher();
    }

    @Override
    public long getFastForwardIncrementMs() {
        return fastForwardIncrementMs;
    }

    @Override
    public long getRewindIncrementMs() {
        return rewindIncrementMs;
    }

    /**
     * Focusability is mirrored onto the controller so it changes together with this view.
     */
    @Override
    public void setFocusable(boolean focusable) {
        super.setFocusable(focusable);
        Assertions.checkStateNotNull(controller);
        controller.setFocusable(focusable);
    }

    @Override
    public void setFocusableInTouchMode(boolean focusableInTouchMode) {
        super.setFocusableInTouchMode(focusableInTouchMode);
        Assertions.checkStateNotNull(controller);
        controller.setFocusableInTouchMode(focusableInTouchMode);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Handles only key-down events; key-up always goes to the default dispatch.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            // While the info popup is visible, any key except play, pause and play/pause only
            // dismisses it and is consumed, so media keys still control playback.
            if (controller.isInfoPopupWindowVisible() && event.getKeyCode() != KeyEvent.KEYCODE_MEDIA_PLAY
                    && event.getKeyCode() != KeyEvent.KEYCODE_MEDIA_PAUSE
                    && event.getKeyCode() != KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE
            ) {
                controller.dismissInfoPopupWindow();
                return true;
            } else if (player != null && event.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER &&
                    (!isControllerVisible() || isControllerVisible() && controller.getTimeBar() != null && controller.getTimeBar().hasFocus())) {
                // Uses the player given to setPlayer; before one is set, or after setPlayer(null),
                // the key goes to the default dispatch.
                if (player.isPlaying()) {
                    player.pause();
                } else {
                    player.play();
                }
                return true;
            } else if (event.getKeyCode() == KeyEvent.KEYCODE_BACK &&
                    isControllerVisible() && controller.isMoreVideosViewVisible()) {
                controller.hideMoreVideosView();
                return true;
            }
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * Controller callbacks are dropped silently while no listener is set.
     */
    @Override
    public void onVideoTileClicked(VideoTile videoTile) {
        if (listener == null) {
            return;
        }
        listener.onVideoTileClicked(videoTile);
    }

    @Override
    public void onMoreVideosButtonClicked() {
        if (listener == null) {
            return;
        }
        listener.onMoreVideosButtonClicked();
    }

    @Override
    public void onFavoriteButtonClicked() {
        if (listener == null) {
            return;
        }
        listener.onFavoriteButtonClicked();
    }

    @Override
    public void onWatchlistButtonClicked() {
        if (listener == null) {
            return;
        }
        listener.onWatchlistButtonClicked();
    }

    @Override
    public void onEpgButtonClicked() {
        if (listener == null) {
            return;
        }
        listener.onEpgButtonClicked();
    }

    @Override
    public void onStatsButtonClicked() {
        if (listener == null) {
            return;
        }
        listener.onStatsButtonClicked();
    }
}
