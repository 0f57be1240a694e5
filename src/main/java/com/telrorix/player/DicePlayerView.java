/*
 * Wraps the player's control overlay: almost every setter passes straight on to the controller,
 * while this view keeps the video aspect ratio, the poster, the spinner and the stats widget
 * itself. setPlayer moves a size listener from the old player to the new one, and each reported
 * video size resets the frame's aspect ratio. Each ACTION_UP on the view toggles the controller,
 * and key events reach the controller before normal dispatch. The stats widget shows only while
 * stats are open and a provider is set; updateStats rechecks both whenever either one changes.
 */
package com.telrorix.player;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.Nullable;

import com.alletec.doris.ui.DorisPlayerView;
import com.elveto.cmsdkCore.integrations.exoplayer.ExoPlayerEventsIntegration;
import com.facebook.drawee.view.SimpleDraweeView;
import com.telrorix.player.entity.Annotation;
import com.telrorix.player.entity.PlayListData;
import com.telrorix.player.entity.PlayListItem;
import com.telrorix.player.entity.PlayerButtonsVisibility;
import com.telrorix.player.entity.PlayerError;
import com.telrorix.player.entity.VideoInformation;
import com.telrorix.player.statistics.StatsProvider;
import com.telrorix.player.widget.DceActivityWidget;
import com.telrorix.player.widget.DcePlayListWidget;
import com.telrorix.player.widget.DceStatsWidget;
import com.telrorix.player.widget.DceUpNextOverlay;
import com.telrorix.video.R;
import com.google.android.exoplayer2.ControlDispatcher;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout;
import com.google.android.exoplayer2.video.VideoSize;

import java.util.List;

/**
 * The player view: the video surface in an aspect ratio frame, an ad container, a poster image,
 * the loading spinner, the stats widget and the control overlay, which a tap shows and hides.
 */
public class DicePlayerView extends FrameLayout implements DorisPlayerView {

    /**
     * Callbacks from the control overlay. The same listener goes to the controller, and the stats
     * widget's close also reports through onStatsButtonClicked.
     */
    public interface ControlsListener {
        void onBackClicked();

        void onRetryClicked(long positionMs);

        void onFullScreenClicked(boolean isFullScreen);

        void onAnnotationsSwitchClicked(boolean isOn);

        void onInfoButtonClicked();

        void onFavButtonClicked();

        void onStatsButtonClicked();

        void onZoomClicked();
    }

    /**
     * Its aspect ratio is set by videoListener, and its resize mode by setResizeMode.
     */
    private final AspectRatioFrameLayout contentFrame;
    private final SurfaceView surfaceView;
    private final SimpleDraweeView posterView;
    private final FrameLayout adViewGroup;
    private final DceActivityWidget loadingView;
    private final DceStatsWidget statsWidget;
    private final DicePlayerControlView controller;
    /**
     * Registered only on the player currently held in player.
     */
    private final Player.Listener videoListener = new Player.Listener() {
        @Override
        public void onVideoSizeChanged(VideoSize videoSize) {
            // Aspect ratio is width times pixel ratio over height; for example, 1920 by 1080 with
            // square pixels gives about 1.78. A height of 0 gives 0 rather than an infinite or NaN
            // ratio.
            contentFrame.setAspectRatio(videoSize.height == 0 ? 0
                    : videoSize.width * videoSize.pixelWidthHeightRatio / videoSize.height);
        }
    };
    /**
     * Kept so that setPlayer can detach videoListener from the previous player.
     */
    private Player player;
    private StatsProvider statsProvider;
    private ControlsListener controlsListener;
    /**
     * Together with statsProvider, decides in updateStats whether the stats widget shows.
     */
    private boolean isStatsOpen;

    public DicePlayerView(Context context) {
        this(context, null);
    }

    public DicePlayerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DicePlayerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // The layout is inflated into this view, so the findViewById calls below must come after
        // it.
        LayoutInflater.from(context).inflate(R.layout.dce_player_view, this);
        contentFrame = findViewById(R.id.dce_content_frame);
        surfaceView = findViewById(R.id.dce_surface_view);
        posterView = findViewById(R.id.dce_poster);
        adViewGroup = findViewById(R.id.dce_ad_overlay);
        loadingView = findViewById(R.id.dce_loading);
        statsWidget = findViewById(R.id.dce_stats_widget);
        controller = findViewById(R.id.dce_controller);
        // Closing the widget is reported like a press of the stats button, so the host handles
        // both the same way.
        statsWidget.setListener(new DceStatsWidget.StatsWidgetListener() {
            @Override
            public void onClose() {
                if (controlsListener != null) {
                    controlsListener.onStatsButtonClicked();
                }
            }
        });
        // Touches that no control takes go on to the playlist sheet when they land on it;
        // otherwise the controller lets them through to this view, which toggles it.
        controller.setPlaylistSheetOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Looked up under v on each touch.
                View sheet = v.findViewById(R.id.dce_player_playlist_container);
                // A hidden sheet never claims a touch.
                if (sheet.getVisibility() != VISIBLE) {
                    return false;
                }
                Rect rect = new Rect();
                sheet.getHitRect(rect);
                return rect.contains((int) event.getX(), (int) event.getY());
            }
        });
        // Marks the view clickable, matching the click that onTouchEvent reports through
        // performClick.
        setClickable(true);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only ACTION_UP toggles. Returning true for every action, ACTION_DOWN included, keeps the
        // rest of the gesture coming to this view.
        if (event.getActionMasked() == MotionEvent.ACTION_UP) {
            if (controller.isVisible()) {
                controller.hide();
            } else {
                controller.show();
            }
            // Fires any click listener and the accessibility click event for the tap.
            performClick();
        }
        return true;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Media keys the controller handles stop here; all other keys follow normal dispatch.
        return controller.dispatchMediaKeyEvent(event) || super.dispatchKeyEvent(event);
    }

    /**
     * Also stored here, because the stats widget's close callback uses it.
     */
    public void setControlsListener(ControlsListener listener) {
        controlsListener = listener;
        controller.setControlsListener(listener);
    }

    public void setPlayer(Player player, DefaultTrackSelector trackSelector, ExoPlayerEventsIntegration cmsdkIntegration) {
        // Detaching the old player stops its size changes from reaching this frame. A null player
        // just leaves no listener attached.
        if (this.player != null) {
            this.player.removeListener(videoListener);
        }
        this.player = player;
        if (player != null) {
            player.addListener(videoListener);
        }
        // The controller gets the new player, the track selector and the integration even when the
        // player is null.
        controller.setPlayer(player, trackSelector, cmsdkIntegration);
    }

    @Override
    public void hideController() {
        controller.hide();
    }

    @Override
    public void showController() {
        controller.show();
    }

    @Override
    public void setControlDispatcher(ControlDispatcher controlDispatcher) {
        controller.setControlDispatcher(controlDispatcher);
    }

    @Override
    public void setExtraAdGroupMarkers(@Nullable long[] extraAdGroupTimesMs, @Nullable boolean[] extraPlayedAdGroups) {
        controller.setExtraAdGroupMarkers(extraAdGroupTimesMs, extraPlayedAdGroups);
    }

    @Override
    public void setControllerShowTimeoutMs(int controllerShowTimeoutMs) {
        controller.setShowTimeoutMs(controllerShowTimeoutMs);
    }

    @Override
    public int getControllerShowTimeoutMs() {
        return controller.getShowTimeoutMs();
    }

    @Override
    public ViewGroup getAdViewGroup() {
        return adViewGroup;
    }

    @Override
    public long getFastForwardIncrementMs() {
        return controller.getFastForwardMs();
    }

    @Override
    public long getRewindIncrementMs() {
        return controller.getRewindMs();
    }

    public SurfaceView getVideoSurfaceView() {
        return surfaceView;
    }

    public int getResizeMode() {
        return contentFrame.getResizeMode();
    }

    /**
     * The controller's zoom state is true only for RESIZE_MODE_ZOOM.
     */
    public void setResizeMode(int resizeMode) {
        contentFrame.setResizeMode(resizeMode);
        controller.setIsZoom(resizeMode == AspectRatioFrameLayout.RESIZE_MODE_ZOOM);
    }

    /**
     * The poster covers the video until a null url takes it away.
     */
    public void setImage(String url) {
        posterView.setImageURI(url);
        posterView.setVisibility(url != null ? VISIBLE : GONE);
    }

    public void setCustomErrorMessage(PlayerError error) {
        controller.displayError(error);
    }

    public void showRequestLoading(boolean loading) {
        // The spinner here and the controller's own loading state are switched together.
        loadingView.setVisibility(loading ? VISIBLE : GONE);
        controller.showLoading(loading);
    }

    public void showUpNext(String title, long delayMs, DceUpNextOverlay.UpNextListener listener, List<PlayListItem> upNextCards) {
        // The up next overlay is set up first, then the controller is forced visible so it can be
        // seen.
        controller.setUpNext(title, delayMs, listener, upNextCards);
        controller.show();
    }

    public void showResume(long positionMs, long delayMs) {
        // As with up next, the resume prompt is set up before the controller is shown.
        controller.setupResume(positionMs, delayMs);
        controller.show();
    }

    public void showDefault() {
        controller.showDefault();
    }

    public void setStatsProvider(StatsProvider statsProvider) {
        this.statsProvider = statsProvider;
        // Rechecked at once, so a provider set while stats are open starts the widget right away,
        // and a null provider hides it.
        updateStats();
    }

    public void setPreviewLoader(PreviewLoader previewLoader) {
        controller.setPreviewLoader(previewLoader);
    }

    public void setAudioTrack(String language) {
        controller.setAudioTrack(language);
    }

    public void setTitle(String title) {
        controller.setTitle(title);
    }

    public void setLive(boolean isLive) {
        controller.setLive(isLive);
    }

    public void setAudioOnly(boolean audioOnly) {
        controller.setAudioOnly(audioOnly);
    }

    public void setVideoInfo(VideoInformation info) {
        controller.setVideoInfo(info);
    }

    public void setPlaylist(PlayListData data, DcePlayListWidget.DcePlayListListener listener) {
        controller.setPlayList(data, listener);
    }

    public void setAnnotations(List<Annotation> annotations) {
        controller.setAnnotations(annotations);
    }

    public void setAnnotationsEnabled(boolean enabled) {
        controller.setAnnotationsEnabled(enabled);
    }

    public void setIsFullScreen(boolean isFullScreen) {
        controller.setIsFullScreen(isFullScreen);
    }

    public void setIsStatsOpen(boolean isStatsOpen) {
        this.isStatsOpen = isStatsOpen;
        controller.setIsStatsOpen(isStatsOpen);
        // Both the controller's stats state and the widget are updated from the same flag.
        updateStats();
    }

    public void setIsOverlayShown(boolean overlayShown) {
        controller.setIsOverlayShown(overlayShown);
    }

    public void setCanMinimise(boolean canMinimise) {
        controller.setCanMinimise(canMinimise);
    }

    public void setIsFavourite(boolean isFavourite) {
        controller.setIsFavourite(isFavourite);
    }

    public void setButtonsVisibility(PlayerButtonsVisibility buttonsVisibility) {
        controller.setButtonsVisibility(buttonsVisibility);
    }

    public void applyTranslations() {
        controller.applyTranslations();
    }

    /**
     * The host must forward its lifecycle events through onResume and onPause, since nothing here
     * watches them.
     */
    public void onResume() {
        controller.onViewResumed();
    }

    public void onPause() {
        controller.onViewPaused();
    }

    private void updateStats() {
        // For example, stats open with no provider yet gives GONE and stops listening; a later
        // setStatsProvider call starts it.
        boolean show = isStatsOpen && statsProvider != null;
        statsWidget.setVisibility(show ? VISIBLE : GONE);
        if (show) {
            statsWidget.startStatsListening(statsProvider);
        } else {
            statsWidget.stopStatsListening();
        }
    }
}
