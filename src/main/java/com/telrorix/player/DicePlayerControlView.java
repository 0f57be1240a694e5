/*
 * Draws and drives a video player's on-screen controls: play/pause, seek buttons, a time bar with
 * ad markers, a live badge, title and option buttons, and overlays for errors, resume, up-next,
 * annotations and a playlist bottom sheet. Host code feeds state through setters such as the
 * player, live flag, full screen, favourites, stats and error. Each of these setters funnels into
 * updateAll, which recomputes every child's visibility from those shared flags. Player events,
 * scrubbing and clicks arrive through ComponentListener, and seeks are routed through
 * dispatchSeekTo, either to the ExoPlayerEventsIntegration or to the ControlDispatcher. One posted
 * runnable keeps the time bar ticking by reposting itself and another hides the controls after a
 * timeout; both are cancelled on hide and detach and re-armed on attach. Settings and info dialogs
 * block show() while open and are rebuilt after a configuration change.
 */
package com.telrorix.player;

import android.app.Activity;
import android.content.ComponentCallbacks;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.elveto.cmsdkCore.integrations.exoplayer.ExoPlayerEventsIntegration;
import com.telrorix.player.common.Utils;
import com.telrorix.player.entity.Annotation;
import com.telrorix.player.entity.PlayListData;
import com.telrorix.player.entity.PlayListItem;
import com.telrorix.player.entity.PlayerButtonsVisibility;
import com.telrorix.player.entity.PlayerError;
import com.telrorix.player.entity.VideoInformation;
import com.telrorix.player.translations.DiceLocalizedStrings;
import com.telrorix.player.widget.DceAnnotationsWidget;
import com.telrorix.player.widget.DceCastWidget;
import com.telrorix.player.widget.DceErrorOverlay;
import com.telrorix.player.widget.DcePlayListWidget;
import com.telrorix.player.widget.DcePlayWidget;
import com.telrorix.player.widget.DceResumeOverlay;
import com.telrorix.player.widget.DceUpNextOverlay;
import com.telrorix.video.R;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ControlDispatcher;
import com.google.android.exoplayer2.DefaultControlDispatcher;
import com.google.android.exoplayer2.PlaybackPreparer;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.ui.DefaultTimeBar;
import com.google.android.exoplayer2.ui.TimeBar;
import com.google.android.exoplayer2.util.Assertions;
import com.google.android.exoplayer2.util.Util;
import com.google.android.material.bottomsheet.BottomSheetBehavior;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Formatter;
import java.util.List;
import java.util.Locale;

public class DicePlayerControlView extends FrameLayout implements ComponentCallbacks {
    /**
     * Gap from the live edge, in ms, beyond which the live badge switches to its behind-live
     * background. For example, duration 600000 and position 570000 leave a 30000 gap, so
     * bg_live_false is shown.
     */
    public static final int LIVE_BUFFER_MILLISECONDS = 25000;
    public static final int DEFAULT_REWIND_MS = 30000;
    public static final int DEFAULT_FAST_FORWARD_MS = 30000;
    /**
     * Default auto-hide delay; setShowTimeoutMs can replace it, and zero or a negative value turns
     * auto-hide off.
     */
    public static final int DEFAULT_SHOW_TIMEOUT_MS = 2_000;
    private static final long MAX_POSITION_FOR_SEEK_TO_PREVIOUS = 3000;
    /**
     * A live stream counts as having a DVR window only when its timeline is longer than this
     * 120000 ms. A 180000 ms window qualifies and a 90000 ms one does not; without DVR the seek
     * bar, seek buttons and play button are hidden.
     */
    private static final long MIN_LENGTH_OF_DVR_MS = 2 * 60 * 1000;
    private static String TAG = DicePlayerControlView.class.getSimpleName();
    private final TextView durationView;
    private final TextView positionView;
    private final ImageView previewImageView;
    private final DefaultTimeBar timeBar;
    private final TextView liveView;
    private final ImageButton zoomButton;
    private final ImageButton fullscreenButton;
    private final ViewGroup topBarContainer;
    private final ViewGroup controlsContainer;
    private final ViewGroup bottomBarContainer;
    private final DcePlayWidget playButton;
    private final TextView playButtonLabel;
    private final ImageButton rewindButton;
    private final ImageButton fastForwardButton;
    private final ImageButton backButton;
    private final TextView titleView;
    private final StringBuilder formatBuilder;
    private final Timeline.Period period;
    private final Timeline.Window window;
    private final Formatter formatter;
    private final ComponentListener componentListener;
    private final DceCastWidget chromecastButton;
    private final View settingsButton;
    private final ImageButton infoButton;
    private final ImageButton favouritesButton;
    private final ImageButton statsButton;
    private final View playlistOverlay;
    private final View playListBottomSheet;
    private final DcePlayListWidget playList;
    private final DceErrorOverlay errorWidget;
    private final DceResumeOverlay resumeWidget;
    private final DceUpNextOverlay upNextWidget;
    private final BottomSheetBehavior<View> bottomSheetBehavior;
    private final DceAnnotationsWidget annotationsWidget;
    /**
     * Refreshes the time texts and time bar; updateProgress reposts this same runnable, so it
     * keeps ticking while the player is buffering or ready and stops on idle, ended, hide or
     * detach.
     */
    private final Runnable updateProgressAction = new Runnable() {
        @Override
        public void run() {
            updateProgress();
        }
    };
    /**
     * Posted by hideAfterTimeout and onAttachedToWindow; removed whenever the timer restarts, the
     * controls hide or the view detaches.
     */
    private final Runnable hideAction = new Runnable() {
        @Override
        public void run() {
            hide();
        }
    };
    /**
     * Keeps the dim overlay and the playlist title in step with the sheet: both are shown when
     * expanded and both hidden when collapsed. Every state change and slide calls show(), and
     * hideAfterTimeout skips the timer while the sheet is expanded or half expanded, so the
     * controls stay up while the sheet is open.
     */
    private final BottomSheetBehavior.BottomSheetCallback bottomSheetCallback = new BottomSheetBehavior.BottomSheetCallback() {
        @Override
        public void onStateChanged(View bottomSheet, int newState) {
            switch (newState) {
                case BottomSheetBehavior.STATE_EXPANDED: {
                    playListBottomSheet.setVisibility(View.VISIBLE);
                    playlistOverlay.setVisibility(View.VISIBLE);
                    playList.showTitle();
                    break;
                }
                case BottomSheetBehavior.STATE_COLLAPSED: {
                    playListBottomSheet.setVisibility(View.VISIBLE);
                    playlistOverlay.setVisibility(View.INVISIBLE);
                    playList.hideTitle();
                    break;
                }
            }
            show();
        }

        @Override
        public void onSlide(View bottomSheet, float slideOffset) {
            show();
        }
    };
    private boolean multiWindowTimeBar;
    private Player player;
    private ControlDispatcher controlDispatcher;
    private PlaybackPreparer playbackPreparer;
    /**
     * True between onScrubStart and onScrubStop. While it is set and a preview loader exists, the
     * main controls and annotations are hidden, and updateProgress leaves the live badge
     * background alone.
     */
    private boolean scrubbing;
    private boolean showMultiWindowTimeBar;
    private boolean isAttachedToWindow;
    private boolean isFullScreen;
    private boolean isZoomed;
    private List<Annotation> annotations;
    private boolean areAnnotationsEnabled;
    private boolean isFav;
    private boolean isStatsOpen;
    private boolean isLive;
    private PlayerButtonsVisibility buttonsConfig;
    private PlayerError error;
    private DicePlayerView.ControlsListener controlsListener;
    private DcePlayerModel settingsModel;
    private VideoInformation videoInfo;
    private DicePlayerSettingsDialog settingsDialog;
    private DicePlayerInfoDialog infoDialog;
    private PreviewLoader previewLoader;
    private boolean isAudioOnly;
    private boolean isLoadingNext;
    private boolean canMinimise;
    private View.OnTouchListener listener;
    /**
     * Set while a settings or info dialog, or an overlay reported through setIsOverlayShown, is
     * open; show() returns early while it is true, so player events cannot bring the controls back
     * over the dialog.
     */
    private boolean isDialogShown;
    /**
     * Chooses between remaining time (duration minus position, prefixed with a minus) and total
     * duration in the duration text; tapping that text toggles it.
     */
    private boolean isShowRemaining = true;
    private int rewindMs = DEFAULT_REWIND_MS;
    private int fastForwardMs = DEFAULT_FAST_FORWARD_MS;
    private int showTimeoutMs;
    /**
     * Uptime in ms at which the controls should hide, or C.TIME_UNSET when no hide is pending. It
     * survives detach, so onAttachedToWindow can resume a countdown.
     */
    private long hideAtMs;
    /**
     * Reused buffers whose capacity can exceed the number of markers in use, so updateTimeline
     * passes the real count to the time bar rather than the array length. The extra arrays hold
     * caller-supplied markers that are appended after the player's own.
     */
    private long[] adGroupTimesMs;
    private boolean[] playedAdGroups;
    private long[] extraAdGroupTimesMs;
    private boolean[] extraPlayedAdGroups;
    /**
     * Start of the current window, in ms, within a multi-window time bar, and zero otherwise; it
     * is added to the player positions in updateProgress.
     */
    private long currentWindowOffset;
    /**
     * Last total timeline duration seen for a live stream; isLiveWithDvr is recomputed only when
     * this value changes.
     */
    private long durationMs;
    private boolean isLiveWithDvr = false;
    /**
     * When non-null, every seek issued from these controls goes to this object instead of the
     * ControlDispatcher.
     */
    private ExoPlayerEventsIntegration cmsdkIntegration;

    public DicePlayerControlView(Context context) {
        this(context, null);
    }

    public DicePlayerControlView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DicePlayerControlView(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, attrs);
    }

    @SuppressWarnings({"nullness", "ConstantConditions"})
    public DicePlayerControlView(
            Context context, AttributeSet attrs, int defStyleAttr, AttributeSet playbackAttrs) {
        super(context, attrs, defStyleAttr);
        int controllerLayoutId = R.layout.dce_playback_control_view;
        showTimeoutMs = DEFAULT_SHOW_TIMEOUT_MS;
        hideAtMs = C.TIME_UNSET;
        formatBuilder = new StringBuilder();
        period = new Timeline.Period();
        window = new Timeline.Window();
        formatter = new Formatter(formatBuilder, Locale.getDefault());
        adGroupTimesMs = new long[0];
        playedAdGroups = new boolean[0];
        extraAdGroupTimesMs = new long[0];
        extraPlayedAdGroups = new boolean[0];
        componentListener = new ComponentListener();
        controlDispatcher = new DefaultControlDispatcher();
        // The layout is inflated into this view before any findViewById. Several optional views
        // (duration, live badge, fullscreen, play, rewind, fast forward, back, settings, info) are
        // null-checked before wiring, while zoom, favourite and stats are used directly.
        LayoutInflater.from(context).inflate(controllerLayoutId, this);
        // With FOCUS_AFTER_DESCENDANTS this group takes focus only when none of its children want
        // it.
        setDescendantFocusability(FOCUS_AFTER_DESCENDANTS);
        durationView = findViewById(R.id.dce_duration);
        if (durationView != null) {
            durationView.setClickable(true);
            durationView.setOnClickListener(componentListener);
        }
        positionView = findViewById(R.id.dce_position);
        previewImageView = findViewById(R.id.dce_preview_image);
        timeBar = findViewById(R.id.dce_progress);
        liveView = findViewById(R.id.dce_live_view);
        if (null != liveView) {
            liveView.setClickable(true);
            liveView.setOnClickListener(componentListener);
        }
        zoomButton = findViewById(R.id.dce_zoom_btn);
        zoomButton.setOnClickListener(componentListener);
        fullscreenButton = findViewById(R.id.dce_fullscreen_btn);
        if (null != fullscreenButton) {
            fullscreenButton.setOnClickListener(componentListener);
        }
        if (timeBar != null) {
            timeBar.addListener(componentListener);
        }
        topBarContainer = findViewById(R.id.dce_player_top_controls);
        controlsContainer = findViewById(R.id.dce_player_main_controls);
        bottomBarContainer = findViewById(R.id.dce_bottom_bar);
        playButton = findViewById(R.id.dce_play_pause);
        if (null != playButton) {
            playButton.setOnClickListener(componentListener);
        }
        playButtonLabel = findViewById(R.id.dce_play_pause_label);
        rewindButton = findViewById(R.id.dce_rew);
        if (null != rewindButton) {
            rewindButton.setOnClickListener(componentListener);
        }
        fastForwardButton = findViewById(R.id.dce_ffwd);
        if (null != fastForwardButton) {
            fastForwardButton.setOnClickListener(componentListener);
        }
        backButton = findViewById(R.id.dce_close);
        if (null != backButton) {
            backButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (controlsListener != null) {
                        controlsListener.onBackClicked();
                    }
                }
            });
        }
        titleView = findViewById(R.id.dce_title);
        chromecastButton = findViewById(R.id.dce_chromecast);
        settingsButton = findViewById(R.id.dce_settings);
        if (null != settingsButton) {
            settingsButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // handleShowOverlay sets isDialogShown and hides the controls before the
                    // dialog opens; the dialog's dismiss listener reverses this through
                    // handleDismissOverlay.
                    handleShowOverlay();
                    createSettingsDialog();
                }
            });
        }
        infoButton = findViewById(R.id.dce_info);
        if (null != infoButton) {
            infoButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    handleShowOverlay();
                    // External video info is passed to the host through controlsListener. Anything
                    // else opens the built-in info dialog with no saved state, so it shows
                    // immediately.
                    if (videoInfo != null && videoInfo.isExternal()) {
                        if (null != controlsListener) {
                            controlsListener.onInfoButtonClicked();
                        }
                    } else {
                        createInfoDialog(null);
                    }

                }
            });
        }
        favouritesButton = findViewById(R.id.dce_favourite);
        favouritesButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The favourite icon is redrawn from isFav, which changes only through
                // setIsFavourite; this click notifies the host and restarts the hide timer.
                controlsListener.onFavButtonClicked();
                updateFavButton();
                hideAfterTimeout();
            }
        });
        statsButton = findViewById(R.id.dce_stats);
        statsButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // isStatsOpen changes only through setIsStatsOpen, so this click notifies the
                // host, refreshes the controls and then hides them.
                controlsListener.onStatsButtonClicked();
                updateAll();
                hide();
            }
        });
        // buttonsConfig has no value yet during construction, so this starts as GONE;
        // updateStatsButton sets the real visibility once setButtonsVisibility runs.
        statsButton.setVisibility(buttonsConfig != null && buttonsConfig.isStatsEnabled() &&
                getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE
                ? View.VISIBLE : View.GONE);
        playlistOverlay = findViewById(R.id.dce_player_playlist_overlay);
        playListBottomSheet = findViewById(R.id.dce_player_playlist_container);
        playList = findViewById(R.id.dce_player_playlist);
        errorWidget = findViewById(R.id.dce_player_error_controls);
        resumeWidget = findViewById(R.id.dce_player_controls_resume);
        // Both choices seek, set play-when-ready through the dispatcher, then clear the overlays
        // through showDefault so the normal controls return. Resume seeks to the saved position
        // and restart seeks to zero.
        resumeWidget.setListener(new DceResumeOverlay.Listener() {

            @Override
            public void onResume(long position) {
                DicePlayerControlView.this.seekTo(position);
                controlDispatcher.dispatchSetPlayWhenReady(player, true);
                showDefault();
                updateAll();
            }

            @Override
            public void onRestart() {
                DicePlayerControlView.this.seekTo(0);
                controlDispatcher.dispatchSetPlayWhenReady(player, true);
                showDefault();
                updateAll();
            }

        });
        upNextWidget = findViewById(R.id.dce_player_controls_up_next);
        // The sheet starts hidden and hideable; updatePlaylist later makes it non-hideable and
        // collapsed when there is playlist data in full screen.
        bottomSheetBehavior = BottomSheetBehavior.from(playListBottomSheet);
        bottomSheetBehavior.setHideable(true);
        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
        bottomSheetBehavior.addBottomSheetCallback(bottomSheetCallback);
        // Installs the internal playlist listener and runs updatePlaylist once, before any host
        // data arrives.
        setPlayList(null, null);
        annotationsWidget = findViewById(R.id.dce_annotations_widget);
        annotationsWidget.setAnnotationsListener(new DceAnnotationsWidget.Listener() {
            @Override
            public void onAnnotationSelected(long seconds) {
                // Annotation times arrive in seconds and are converted to ms for the seek; for
                // example, 95 becomes 95000.
                seekTo(seconds * 1000);
                show();
            }

            @Override
            public void onAnnotationShown() {
                updateAll();
                show();
            }

            @Override
            public void onAnnotationHidden() {
                updateAll();
                show();
            }
        });
    }

    private void handleShowOverlay() {
        isDialogShown = true;
        hide();
    }

    /**
     * The flag must be cleared before show(), because show() returns early while it is set.
     */
    private void handleDismissOverlay() {
        isDialogShown = false;
        show();
    }

    /**
     * Replaces any open settings dialog with a new one and carries its saved state across. The old
     * dialog's listeners are removed before dismiss(); otherwise its dismiss callback could clear
     * the field after it points at the new dialog, or re-show the controls. The style depends on
     * isFullScreen, which is why onConfigurationChanged calls this method again.
     */
    private void createSettingsDialog() {
        Bundle onSaveInstanceState = null;
        if (settingsDialog != null) {
            settingsDialog.setOnDismissListener(null);
            settingsDialog.setOnShowListener(null);
            onSaveInstanceState = settingsDialog.onSaveInstanceState();
            settingsDialog.dismiss();
        }

        settingsDialog = new DicePlayerSettingsDialog(getContext(),
                isFullScreen ? R.style.DicePlayerSettingsDialog_Fullscreen : R.style.DicePlayerSettingsDialog);
        settingsDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                settingsDialog.setOnShowListener(null);
                settingsDialog = null;
                handleDismissOverlay();
            }
        });
        settingsDialog.setModel(settingsModel);
        settingsDialog.setAnnotationsAvailable(annotationsWidget.hasAnnotations());

        // Immersive setup applies when the hosting activity is full screen or this view is in full
        // screen mode; getActivity returns null when no Activity wraps the context.
        if (Utils.isActivityInFullScreen(getActivity()) || isFullScreen) {
            Utils.setupImmersiveDialog(settingsDialog, getContext());
        }
        if (onSaveInstanceState != null) {
            settingsDialog.onRestoreInstanceState(onSaveInstanceState);
        }
        settingsDialog.show();
    }

    /**
     * Walks the ContextWrapper chain through getBaseContext until it reaches an Activity, and
     * returns null when the chain ends at a context that is neither.
     */
    private Activity getActivity() {
        Context context = getContext();
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }

    /**
     * Follows the same replace-and-rebuild pattern as the settings dialog, but the saved state
     * comes from the caller. With a bundle, Dialog.onRestoreInstanceState reopens the dialog if it
     * was showing when saved, so show() is called only on the fresh path.
     */
    private void createInfoDialog(Bundle onSaveInstanceState) {
        if (infoDialog != null) {
            infoDialog.setOnDismissListener(null);
            infoDialog.setOnShowListener(null);
            infoDialog.dismiss();
        }

        infoDialog = new DicePlayerInfoDialog(getContext(),
                isFullScreen ? R.style.DicePlayerSettingsDialog_Fullscreen : R.style.DicePlayerSettingsDialog);
        infoDialog.setData(videoInfo);
        infoDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                infoDialog.setOnShowListener(null);
                infoDialog = null;
                handleDismissOverlay();
            }
        });

        if (Utils.isActivityInFullScreen(getActivity()) || isFullScreen) {
            Utils.setupImmersiveDialog(infoDialog, getContext());
        }
        if (onSaveInstanceState != null) {
            infoDialog.onRestoreInstanceState(onSaveInstanceState);
        } else {
            infoDialog.show();
        }
    }

    public Player getPlayer() {
        return player;
    }

    /**
     * Rebinding the same player does nothing. Otherwise the listener moves from the old player to
     * the new one, and a new DcePlayerModel is built whose Settings callbacks read and write this
     * view's areAnnotationsEnabled and isLive fields at call time.
     */
    public void setPlayer(Player player, DefaultTrackSelector trackSelector, ExoPlayerEventsIntegration cmsdkIntegration) {
        if (this.player == player) {
            return;
        }
        if (this.player != null) {
            this.player.removeListener(componentListener);
        }
        this.player = player;
        this.cmsdkIntegration = cmsdkIntegration;
        settingsModel = new DcePlayerModel(player, trackSelector, new DcePlayerModel.Settings() {
            @Override
            public boolean areAnnotationsEnabled() {
                return areAnnotationsEnabled;
            }

            @Override
            public boolean isLive() {
                return isLive;
            }

            @Override
            public void enableAnnotations(boolean enable) {
                areAnnotationsEnabled = enable;
                if (null != controlsListener) {
                    controlsListener.onAnnotationsSwitchClicked(enable);
                }
            }
        });
        if (player != null) {
            player.addListener(componentListener);
        }
        updateAll();
    }

    /**
     * A null times array clears the extra markers, whatever played array is passed. Otherwise both
     * arrays must be non-null and equal in length or Assertions throws. The arrays are kept by
     * reference and copied into the marker buffers on every updateTimeline.
     */
    public void setExtraAdGroupMarkers(
            long[] extraAdGroupTimesMs, boolean[] extraPlayedAdGroups) {
        if (extraAdGroupTimesMs == null) {
            this.extraAdGroupTimesMs = new long[0];
            this.extraPlayedAdGroups = new boolean[0];
        } else {
            extraPlayedAdGroups = Assertions.checkNotNull(extraPlayedAdGroups);
            Assertions.checkArgument(extraAdGroupTimesMs.length == extraPlayedAdGroups.length);
            this.extraAdGroupTimesMs = extraAdGroupTimesMs;
            this.extraPlayedAdGroups = extraPlayedAdGroups;
        }
        updateTimeline();
    }

    public void setPlaybackPreparer(PlaybackPreparer playbackPreparer) {
        this.playbackPreparer = playbackPreparer;
    }

    /**
     * Passing null restores a DefaultControlDispatcher, so the field never holds null.
     */
    public void setControlDispatcher(ControlDispatcher controlDispatcher) {
        this.controlDispatcher =
                controlDispatcher == null ? new DefaultControlDispatcher() : controlDispatcher;
    }

    public int getRewindMs() {
        return rewindMs;
    }

    /**
     * Zero or less disables rewind: updateNavigation dims the button to 30% alpha, and rewind()
     * returns without seeking. Fast forward follows the same rule, except that fastForward() on a
     * live stream still jumps to the live edge, because the live check comes first.
     */
    public void setRewindIncrementMs(int rewindMs) {
        this.rewindMs = rewindMs;
        updateNavigation();
    }

    public int getFastForwardMs() {
        return fastForwardMs;
    }

    public void setFastForwardIncrementMs(int fastForwardMs) {
        this.fastForwardMs = fastForwardMs;
        updateNavigation();
    }

    public int getShowTimeoutMs() {
        return showTimeoutMs;
    }

    /**
     * The new timeout takes effect at once only while the controls are visible; otherwise it
     * applies on the next show().
     */
    public void setShowTimeoutMs(int showTimeoutMs) {
        this.showTimeoutMs = showTimeoutMs;
        if (isVisible()) {
            hideAfterTimeout();
        }
    }

    /**
     * Does nothing while a dialog or overlay is reported open. Becoming visible triggers a full
     * refresh, because several updaters skip work while hidden; every call restarts the hide
     * countdown.
     */
    public void show() {
        if (isDialogShown) {
            return;
        }
        if (!isVisible()) {
            setVisibility(VISIBLE);
            updateAll();
            requestPlayPauseFocus();
        }
        hideAfterTimeout();
    }

    /**
     * Cancels both pending runnables and clears hideAtMs, so a later attach does not schedule a
     * stale hide.
     */
    public void hide() {
        if (isVisible()) {
            setVisibility(GONE);
            removeCallbacks(updateProgressAction);
            removeCallbacks(hideAction);
            hideAtMs = C.TIME_UNSET;
        }
    }

    public boolean isVisible() {
        return getVisibility() == VISIBLE;
    }

    /**
     * STATE_COLLAPSED and STATE_HIDDEN both count as not visible.
     */
    public boolean isPlayListVisible() {
        return bottomSheetBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED ||
                bottomSheetBehavior.getState() == BottomSheetBehavior.STATE_HALF_EXPANDED;
    }

    /**
     * Annotations take over the screen only in full screen mode; a selection in the small player
     * does not block auto-hide or touches.
     */
    public boolean isAnnotationVisible() {
        return isFullScreen && isAnnotationSelected();
    }

    public boolean isAnnotationSelected() {
        return annotationsWidget.getSelectedAnnotation() >= 0;
    }

    /**
     * Auto-hide is suppressed while the playlist sheet is open, a full-screen annotation is
     * selected, the resume or up-next overlay is active, or an error is shown. For example, a 2000
     * ms timeout at uptime 10000 sets hideAtMs to 12000; while detached, only hideAtMs is
     * recorded.
     */
    private void hideAfterTimeout() {
        removeCallbacks(hideAction);
        if (isPlayListVisible() || isAnnotationVisible() || areOverlaysShown() || error != null) {
            return;
        }
        if (showTimeoutMs > 0) {
            hideAtMs = SystemClock.uptimeMillis() + showTimeoutMs;
            if (isAttachedToWindow) {
                postDelayed(hideAction, showTimeoutMs);
            }
        } else {
            hideAtMs = C.TIME_UNSET;
        }
    }

    /**
     * Central refresh, called from the setters and listeners. The two container visibilities are
     * decided first. The main controls need no error, no active overlay, no pending next item, no
     * full-screen annotation and no preview-backed scrub, while the bottom bar hides only for
     * up-next, errors and loading. Several of the updaters that follow return early while the view
     * is hidden or detached, which is why show() calls this again.
     */
    private void updateAll() {
        controlsContainer.setVisibility(null == error && !upNextWidget.isActive() && !resumeWidget.isActive() && !isLoadingNext && !isAnnotationVisible() &&
                (null == previewLoader || (null != previewLoader && !scrubbing)) ? VISIBLE : GONE);
        bottomBarContainer.setVisibility((upNextWidget.isActive() || null != error || isLoadingNext) ? GONE : VISIBLE);
        updatePlayPauseButton();
        updateUpNext();
        updateNavigation();
        updateTimeline();
        updateError(error);
        updateResumeButtons();
        updateZoomButton();
        updateFullScreenButton();
        updateAnnotations();
        updateTitle();
        updateChromecastButton();
        updateInfoButton();
        updateFavButton();
        updateSettingsButton();
        updateStatsButton();
        updateBackButton();
    }

    /**
     * Annotations appear only in full screen with annotations enabled and nothing else competing:
     * no error, overlay, loading, open stats or preview-backed scrub.
     */
    private void updateAnnotations() {
        annotationsWidget.setVisibility(areAnnotationsEnabled && isFullScreen &&
                (null == previewLoader || (null != previewLoader && !scrubbing)) && null == error &&
                !upNextWidget.isActive() && !resumeWidget.isActive() && !isLoadingNext && !isStatsOpen ? VISIBLE : GONE);
    }

    /**
     * Runs only from onConfigurationChanged and setPlayList, not from updateAll.
     */
    private void updatePlaylist() {
        playList.hideTitle();
        playlistOverlay.setVisibility(View.INVISIBLE);
        // The sheet is removed when there is no data, the view is not full screen, up-next is
        // showing or stats are open.
        boolean gone = !playList.hasData() || !isFullScreen || upNextWidget.isActive() || isStatsOpen;
        if (gone) {
            // setViewMargins takes dp values, so the other branch divides the pixel dimension by
            // density; for example, 168 px at density 3 becomes 56 dp before being converted back.
            setViewMargins(getContext(), bottomBarContainer.getLayoutParams(), 0, 0, 0, 0, bottomBarContainer);
            playListBottomSheet.setVisibility(View.GONE);
            // The sheet must be hideable for STATE_HIDDEN to be accepted; the other branch turns
            // hideable off so that the sheet rests collapsed.
            bottomSheetBehavior.setHideable(true);
            bottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
        } else {
            // Lift the bottom bar above the collapsed playlist sheet.
            setViewMargins(getContext(), bottomBarContainer.getLayoutParams(), 0, 0, 0,
                    getResources().getDimension(R.dimen.dce_playlist_bottom_bar_offset)
                            / getResources().getDisplayMetrics().density, bottomBarContainer);
            // Records whether the sheet is coming out of HIDDEN before its state changes. A sheet
            // that already has a layout is set INVISIBLE and one without a layout is set VISIBLE;
            // the state callback makes it VISIBLE when it reports COLLAPSED or EXPANDED.
            boolean unInitialised = bottomSheetBehavior.getState() == BottomSheetBehavior.STATE_HIDDEN;
            bottomSheetBehavior.setHideable(false);
            bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
            if (unInitialised) {
                if (playListBottomSheet.isLaidOut()) {
                    playListBottomSheet.setVisibility(View.INVISIBLE);
                } else {
                    playListBottomSheet.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    private void updateZoomButton() {
        zoomButton.setImageResource(isZoomed ? R.drawable.ic_zoom_out : R.drawable.ic_zoom_in);
        // Zoom needs full screen, a config that enables it and stats closed; the icon reflects
        // isZoomed.
        boolean show = buttonsConfig != null && isFullScreen && buttonsConfig.isZoomEnabled() && !isStatsOpen;
        zoomButton.setVisibility(show ? VISIBLE : GONE);
    }

    private void updateFullScreenButton() {
        fullscreenButton.setImageResource(isFullScreen ? R.drawable.ic_fullscreen_off : R.drawable.ic_fullscreen_on);
        // Unlike most buttons, fullscreen stays visible when buttonsConfig is null; only an
        // explicit disable or open stats hides it.
        boolean hidden = (buttonsConfig != null && !buttonsConfig.isFullScreenEnabled()) || isStatsOpen;
        fullscreenButton.setVisibility(hidden ? GONE : VISIBLE);
    }

    private void updateInfoButton() {
        // Info needs video info plus the config flag, and is limited to full screen without
        // up-next or stats; external items use the schedule icon.
        boolean show = videoInfo != null && buttonsConfig != null && buttonsConfig.isInfoEnabled();
        if (!isFullScreen || upNextWidget.isActive() || isStatsOpen) {
            show = false;
        }
        infoButton.setVisibility(!show ? GONE : VISIBLE);
        if (show && videoInfo.isExternal()) {
            infoButton.setImageResource(R.drawable.ic_schedule);
        }
    }

    private void updateFavButton() {
        favouritesButton.setImageResource(isFav ? R.drawable.ic_fav_on : R.drawable.ic_fav_off);

        // Unlike info, the favourite button does not depend on full screen.
        boolean show = buttonsConfig != null && buttonsConfig.isFavouriteEnabled();
        if (upNextWidget.isActive() || isStatsOpen) {
            show = false;
        }
        favouritesButton.setVisibility(show ? VISIBLE : GONE);
    }

    private void updateSettingsButton() {
        // Settings appears when the player model reports itself customizable or annotations exist,
        // unless the config disables it; a null buttonsConfig does not hide it.
        boolean hasDceSettings = settingsModel != null && settingsModel.customizable();
        boolean hasAnnotations = annotationsWidget != null && annotationsWidget.hasAnnotations();
        boolean show = hasDceSettings || hasAnnotations;
        if (null != buttonsConfig && !buttonsConfig.isSettingsEnabled()) {
            show = false;
        }
        if (upNextWidget.isActive() || isStatsOpen) {
            show = false;
        }
        settingsButton.setVisibility(show ? VISIBLE : GONE);
    }

    private void updateStatsButton() {
        statsButton.setImageResource(isStatsOpen ? R.drawable.ic_stats_max : R.drawable.ic_stats_min);
        // Needs the config flag and landscape orientation, read from the current resources at each
        // refresh. Unlike most buttons it is not hidden by open stats; only up-next hides it.
        boolean show = null != buttonsConfig && buttonsConfig.isStatsEnabled() &&
                getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        if (upNextWidget.isActive()) {
            show = false;
        }
        statsButton.setVisibility(!show ? GONE : VISIBLE);
    }

    private void updateUpNext() {
        boolean show = upNextWidget.isActive() && !isStatsOpen;
        upNextWidget.setVisibility(show ? VISIBLE : GONE);
    }

    /**
     * Skipped while hidden or detached. The widget shows PLAYING whenever isPlaying() is true
     * (buffering included), ENDED at the end and PAUSED otherwise. The label shows only at the end
     * of playback, and a live stream without DVR hides the button.
     */
    private void updatePlayPauseButton() {
        if (!isVisible() || !isAttachedToWindow) {
            return;
        }
        boolean requestPlayPauseFocus = false;
        boolean isPlaying = isPlaying();
        boolean isPlaybackEnded = isPlaybackEnded();
        boolean showPlayButton = isPlaybackEnded && !isStatsOpen && (!isLive || isLiveWithDvr);
        // If the button had focus while playing, focus is requested again after the state change.
        requestPlayPauseFocus |= isPlaying && playButton.isFocused();
        playButton.setState(isPlaying ? DcePlayWidget.STATE.PLAYING :
                isPlaybackEnded ? DcePlayWidget.STATE.ENDED : DcePlayWidget.STATE.PAUSED);
        playButtonLabel.setVisibility(showPlayButton ? VISIBLE : INVISIBLE);
        playButton.setVisibility(!isStatsOpen && (!isLive || isLiveWithDvr) ? VISIBLE : INVISIBLE);
        if (requestPlayPauseFocus) {
            requestPlayPauseFocus();
        }
    }

    /**
     * Skipped while hidden or detached; show() runs updateAll again when the controls become
     * visible.
     */
    private void updateNavigation() {
        if (!isVisible() || !isAttachedToWindow) {
            return;
        }
        if (null != liveView) {
            liveView.setVisibility(isLive && !isStatsOpen ? VISIBLE : GONE);
        }
        if (isLive) {
            fastForwardButton.setImageResource(R.drawable.ic_go_live);
        } else {
            fastForwardButton.setImageResource(R.drawable.ic_forward);
        }
        // setButtonEnabled forces VISIBLE, so the visibility lines below must stay after it;
        // otherwise ended playback, open stats or non-DVR live would leave the buttons showing.
        setButtonEnabled(fastForwardMs > 0, fastForwardButton);
        setButtonEnabled(rewindMs > 0, rewindButton);
        fastForwardButton.setVisibility(!isPlaybackEnded() && !isStatsOpen &&
                (!isLive || isLiveWithDvr) ? VISIBLE : INVISIBLE);
        rewindButton.setVisibility(!isPlaybackEnded() && !isStatsOpen &&
                (!isLive || isLiveWithDvr) ? VISIBLE : INVISIBLE);
        if (null != timeBar) {
            // The duration text shares the time bar's visibility and is handled only when the time
            // bar exists.
            timeBar.setVisibility(!isStatsOpen && (!isLive || isLiveWithDvr) ? VISIBLE : GONE);
            durationView.setVisibility(!isStatsOpen && (!isLive || isLiveWithDvr) ? VISIBLE : GONE);
        }
    }

    private void updateTitle() {
        titleView.setVisibility(isFullScreen && !upNextWidget.isActive()
                && !isStatsOpen ? VISIBLE : GONE);
    }

    private void updateChromecastButton() {
        // The cast button shows only when the cast_id string resource is non-empty and stats are
        // closed.
        boolean hasCastId = !TextUtils.isEmpty(getResources().getString(R.string.cast_id));
        chromecastButton.setVisibility(hasCastId && !isStatsOpen ? VISIBLE:GONE);
    }

    private void updateTimeBarMode() {
        if (player == null) {
            return;
        }
    }

    /**
     * Builds the time bar's total duration and ad markers from the player's timeline. In
     * multi-window mode all windows are laid end to end, and currentWindowOffset is the summed
     * duration of the windows before the current one. Otherwise only the current window counts and
     * the offset stays zero. For example, windows of 60 s and 90 s with the second one current
     * give an offset of 60000 ms and a total of 150000 ms.
     */
    private void updateTimeline() {
        if (player == null) {
            return;
        }
        multiWindowTimeBar = showMultiWindowTimeBar && canShowMultiWindowTimeBar(player.getCurrentTimeline(), window);
        currentWindowOffset = 0;
        long durationUs = 0;
        int adGroupCount = 0;
        Timeline timeline = player.getCurrentTimeline();
        if (!timeline.isEmpty()) {
            int currentWindowIndex = player.getCurrentWindowIndex();
            int firstWindowIndex = multiWindowTimeBar ? 0 : currentWindowIndex;
            int lastWindowIndex = multiWindowTimeBar ? timeline.getWindowCount() - 1
                    : currentWindowIndex;
            for (int i = firstWindowIndex; i <= lastWindowIndex; i++) {
                if (i == currentWindowIndex) {
                    currentWindowOffset = C.usToMs(durationUs);
                }
                timeline.getWindow(i, window);
                // A window with unknown duration ends the walk. Multi-window mode cannot reach
                // this point, because canShowMultiWindowTimeBar rejects such timelines, which the
                // assertion checks.
                if (window.durationUs == C.TIME_UNSET) {
                    Assertions.checkState(!multiWindowTimeBar);
                    break;
                }
                for (int j = window.firstPeriodIndex; j <= window.lastPeriodIndex; j++) {
                    timeline.getPeriod(j, period);
                    int periodAdGroupCount = period.getAdGroupCount();
                    for (int adGroupIndex = 0; adGroupIndex < periodAdGroupCount; adGroupIndex++) {
                        long adGroupTimeInPeriodUs = period.getAdGroupTimeUs(adGroupIndex);
                        // A post-roll marked TIME_END_OF_SOURCE is placed at the end of its period
                        // when that duration is known.
                        if (adGroupTimeInPeriodUs == C.TIME_END_OF_SOURCE) {
                            if (period.durationUs == C.TIME_UNSET) {
                                // Don't show ad markers for postrolls in periods with unknown duration.
                                continue;
                            }
                            adGroupTimeInPeriodUs = period.durationUs;
                        }
                        // Period times are shifted into window time, and negative results, for
                        // groups before the window start, are dropped. Earlier windows' durations
                        // are then added; for example, an ad 30 s into the second of windows 60 s
                        // and 90 s lands at 90000 ms.
                        long adGroupTimeInWindowUs = adGroupTimeInPeriodUs + period.getPositionInWindowUs();
                        if (adGroupTimeInWindowUs >= 0) {
                            if (adGroupCount == adGroupTimesMs.length) {
                                // Capacity doubles whenever the buffer is full: 0, 1, 2, 4 and so
                                // on.
                                int newLength = adGroupTimesMs.length == 0 ? 1 : adGroupTimesMs.length * 2;
                                adGroupTimesMs = Arrays.copyOf(adGroupTimesMs, newLength);
                                playedAdGroups = Arrays.copyOf(playedAdGroups, newLength);
                            }
                            adGroupTimesMs[adGroupCount] = C.usToMs(durationUs + adGroupTimeInWindowUs);
                            playedAdGroups[adGroupCount] = period.hasPlayedAdGroup(adGroupIndex);
                            adGroupCount++;
                        }
                    }
                }
                durationUs += window.durationUs;
            }
        }
        long durationMs = C.usToMs(durationUs);
        // Only live streams update durationMs and the DVR flag, and only when the total changes;
        // for example, a live window growing from 100000 to 130000 ms flips isLiveWithDvr to true.
        if (isLive && durationMs != this.durationMs) {
            this.durationMs = durationMs;
            isLiveWithDvr = this.durationMs > MIN_LENGTH_OF_DVR_MS;
        }
        if (timeBar != null) {
            // Extra markers go after the player's own, and the buffer grows to exactly the total
            // when needed; for example, 3 player markers plus 2 extra markers need 5 slots.
            int extraAdGroupCount = extraAdGroupTimesMs.length;
            int totalAdGroupCount = adGroupCount + extraAdGroupCount;
            if (totalAdGroupCount > adGroupTimesMs.length) {
                adGroupTimesMs = Arrays.copyOf(adGroupTimesMs, totalAdGroupCount);
                playedAdGroups = Arrays.copyOf(playedAdGroups, totalAdGroupCount);
            }
            System.arraycopy(extraAdGroupTimesMs, 0, adGroupTimesMs, adGroupCount, extraAdGroupCount);
            System.arraycopy(extraPlayedAdGroups, 0, playedAdGroups, adGroupCount, extraAdGroupCount);
            timeBar.setAdGroupTimesMs(adGroupTimesMs, playedAdGroups, totalAdGroupCount);
            // Unplayed markers are drawn white and played ones transparent.
            timeBar.setAdMarkerColor(Color.WHITE);
            timeBar.setPlayedAdMarkerColor(Color.TRANSPARENT);
        }
        updateProgress();
    }

    /**
     * Skipped while hidden or detached, which also stops the tick chain until show() or attach
     * runs updateAll. Position and buffered position include currentWindowOffset, while duration
     * is the player's own value.
     */
    private void updateProgress() {
        if (!isVisible() || !isAttachedToWindow) {
            return;
        }
        long position = 0;
        long bufferedPosition = 0;
        long duration = 0;
        if (player != null) {
            position = currentWindowOffset + player.getCurrentPosition();
            duration = player.getDuration();
            bufferedPosition = currentWindowOffset + player.getBufferedPosition();
        }
        if (durationView != null && !isLive) {
            // For example, duration 600000 and position 150000 show "-07:30", and with
            // isShowRemaining off the total "10:00" is shown; live streams show no duration text.
            if (isShowRemaining) {
                durationView.setText(String.format("-%s", Util.getStringForTime(formatBuilder, formatter, (duration - position))));
            } else {
                durationView.setText(Util.getStringForTime(formatBuilder, formatter, duration));
            }
        } else if (durationView != null && isLive) {
            durationView.setText("");
        }
        // The badge background is not updated while scrubbing.
        if (liveView != null && !scrubbing && isLive) {
            if (duration - position > LIVE_BUFFER_MILLISECONDS) {
                liveView.setBackgroundResource(R.drawable.bg_live_false);
            } else {
                liveView.setBackgroundResource(R.drawable.bg_live);
            }
        }

        if (timeBar != null) {
            timeBar.setPosition(position);
            timeBar.setDuration(duration);
            timeBar.setBufferedPosition(bufferedPosition);
        }
        // Remove scheduled updates.
        removeCallbacks(updateProgressAction);
        // Schedule an update if necessary.
        int playbackState = player == null ? Player.STATE_IDLE : player.getPlaybackState();
        if (playbackState != Player.STATE_IDLE && playbackState != Player.STATE_ENDED) {
            long delayMs;
            // While actually playing, the next tick aims at the next whole media-time step. The
            // step is 1000 ms divided by the rounded inverse of the speed, and the delay runs to
            // the next step boundary. A delay under a fifth of a step is pushed one step further,
            // and the result is converted to wall-clock time by dividing by the speed. At speed
            // 0.5 the step is 500; position 12345 gives 155 (not under 100), so the delay is 310
            // ms.
            if (player.getPlayWhenReady() && playbackState == Player.STATE_READY) {
                float playbackSpeed = player.getPlaybackParameters().speed;
                // Speeds of 0.1 or below tick once per second, speeds above 5 tick every 200 ms,
                // and paused or buffering playback ticks every 1000 ms.
                if (playbackSpeed <= 0.1f) {
                    delayMs = 1000;
                } else if (playbackSpeed <= 5f) {
                    long mediaTimeUpdatePeriodMs = 1000 / Math.max(1, Math.round(1 / playbackSpeed));
                    long mediaTimeDelayMs = mediaTimeUpdatePeriodMs - (position % mediaTimeUpdatePeriodMs);
                    // At speed 1 and position 12950 the gap is 50 ms, under 200, so the delay
                    // becomes 1050 ms.
                    if (mediaTimeDelayMs < (mediaTimeUpdatePeriodMs / 5)) {
                        mediaTimeDelayMs += mediaTimeUpdatePeriodMs;
                    }
                    delayMs = playbackSpeed == 1 ? mediaTimeDelayMs : (long) (mediaTimeDelayMs / playbackSpeed);
                } else {
                    delayMs = 200;
                }
            } else {
                delayMs = 1000;
            }
            postDelayed(updateProgressAction, delayMs);
        }
    }

    /**
     * The error widget receives a new retry listener on every refresh, even when the error is
     * cleared; the retry reads the player position at click time and passes it to the host.
     */
    private void updateError(PlayerError error) {
        errorWidget.setVisibility(error == null ? GONE : VISIBLE);
        final String msg = (null == error ? null : error.message);
        final String desc = (null == error ? null : error.description);
        errorWidget.setError(msg, desc, new OnClickListener() {
            @Override
            public void onClick(View v) {
                long position = player.getCurrentPosition();
                if (null != controlsListener) {
                    controlsListener.onRetryClicked(position);
                }
            }

        });
    }

    private void updateResumeButtons() {
        // The resume overlay shows only while it is active, with no error and stats closed.
        resumeWidget.setVisibility(null == error && resumeWidget != null &&
                resumeWidget.isActive() && !isStatsOpen ? VISIBLE : GONE);
    }

    private void updateBackButton() {
        // The back button needs the config flag and closed stats; the icon is a down arrow when
        // the player can minimise and a close icon otherwise.
        boolean show = null != buttonsConfig && buttonsConfig.isBackEnabled() && !isStatsOpen;
        backButton.setImageResource(canMinimise ? R.drawable.ic_down : R.drawable.ic_close);
        backButton.setVisibility(!show ? GONE : VISIBLE);
    }

    private void requestPlayPauseFocus() {
        if (playButton != null) {
            playButton.requestFocus();
        }
    }

    /**
     * A disabled button stays visible at 30% alpha and ignores clicks.
     */
    private void setButtonEnabled(boolean enabled, View view) {
        if (view == null) {
            return;
        }
        view.setEnabled(enabled);
        view.setAlpha(enabled ? 1f : 0.3f);
        view.setVisibility(View.VISIBLE);
    }

    /**
     * Rewind is clamped at zero: position 12000 with a 30000 step seeks to 0. The position used is
     * within the current window, without the multi-window offset.
     */
    private void rewind() {
        if (rewindMs <= 0) {
            return;
        }
        seekTo(Math.max(player.getCurrentPosition() - rewindMs, 0));
    }

    /**
     * Live streams jump to the default position through the player itself, bypassing
     * dispatchSeekTo and the integration. Otherwise the target is clamped to a known duration:
     * 580000 plus 30000 on a 600000 duration seeks to 600000.
     */
    private void fastForward() {
        if (isLive && null != player) {
            player.seekToDefaultPosition();
            return;
        }
        if (fastForwardMs <= 0) {
            return;
        }
        long durationMs = player.getDuration();
        long seekPositionMs = player.getCurrentPosition() + fastForwardMs;
        if (durationMs != C.TIME_UNSET) {
            seekPositionMs = Math.min(seekPositionMs, durationMs);
        }
        seekTo(seekPositionMs);
    }

    /**
     * When the dispatcher reports that no seek was performed, progress is refreshed at once so the
     * views show the player's real position again.
     */
    private void seekTo(long positionMs) {
        if (!dispatchSeekTo(positionMs)) {
            updateProgress();
        }
    }

    /**
     * Passing TIME_UNSET to the dispatcher requests the window's default position, which for a
     * live stream is the live edge.
     */
    private void seekToDefaultPosition() {
        dispatchSeekTo(C.TIME_UNSET);
    }

    /**
     * Returns true whenever the integration is set, without knowing whether the seek succeeded.
     */
    private boolean dispatchSeekTo(long positionMs) {
        if (null != cmsdkIntegration) {
            cmsdkIntegration.seekTo(positionMs);
            return true;
        }
        return controlDispatcher.dispatchSeekTo(player, player.getCurrentWindowIndex(), positionMs);
    }

    /**
     * Resumes a countdown that started before attach: with hideAtMs 12000, attaching at uptime
     * 12500 gives a delay of -500 and hides at once, while attaching at 11000 posts the hide 1000
     * ms out. Visible controls with no pending hide start a fresh countdown. Component callbacks
     * registered here are unregistered in onDetachedFromWindow.
     */
    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        isAttachedToWindow = true;
        if (hideAtMs != C.TIME_UNSET) {
            long delayMs = hideAtMs - SystemClock.uptimeMillis();
            if (delayMs <= 0) {
                hide();
            } else {
                postDelayed(hideAction, delayMs);
            }
        } else if (isVisible()) {
            hideAfterTimeout();
        }
        bottomSheetBehavior.addBottomSheetCallback(bottomSheetCallback);
        updateAll();
        getContext().registerComponentCallbacks(this);
    }

    /**
     * Detach cancels both runnables but keeps hideAtMs, so onAttachedToWindow can resume the
     * countdown.
     */
    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        isAttachedToWindow = false;
        removeCallbacks(updateProgressAction);
        removeCallbacks(hideAction);
        if (null != bottomSheetBehavior) {
            bottomSheetBehavior.removeBottomSheetCallback(bottomSheetCallback);
        }
        getContext().unregisterComponentCallbacks(this);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Media keys are tried first; any other key goes to the normal FrameLayout dispatch.
        return dispatchMediaKeyEvent(event) || super.dispatchKeyEvent(event);
    }

    /**
     * Called to process media key events. Any {@link KeyEvent} can be passed but only media key
     * events will be handled.
     *
     * @param event A key event.
     * @return Whether the key event was handled.
     */
    @SuppressWarnings("nullness")
    public boolean dispatchMediaKeyEvent(KeyEvent event) {
        int keyCode = event.getKeyCode();
        if (player == null || !isHandledMediaKey(keyCode)) {
            return false;
        }
        // Fast forward and rewind act on every ACTION_DOWN, including auto-repeats from a held
        // key, while play, play/pause and pause act only on the first press. The method returns
        // true for every key isHandledMediaKey accepts, key-up events included.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            if (keyCode == KeyEvent.KEYCODE_MEDIA_FAST_FORWARD) {
                fastForward();
            } else if (keyCode == KeyEvent.KEYCODE_MEDIA_REWIND) {
                rewind();
            } else if (event.getRepeatCount() == 0) {
                switch (keyCode) {
                    case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                        controlDispatcher.dispatchSetPlayWhenReady(player, !player.getPlayWhenReady());
                        break;
                    case KeyEvent.KEYCODE_MEDIA_PLAY:
                        controlDispatcher.dispatchSetPlayWhenReady(player, true);
                        break;
                    case KeyEvent.KEYCODE_MEDIA_PAUSE:
                        controlDispatcher.dispatchSetPlayWhenReady(player, false);
                        break;

                }
            }
        }
        return true;
    }

    /**
     * Buffering with playWhenReady set counts as playing.
     */
    private boolean isPlaying() {
        return player != null
                && player.getPlaybackState() != Player.STATE_ENDED
                && player.getPlaybackState() != Player.STATE_IDLE
                && player.getPlayWhenReady();
    }

    private boolean isPlaybackEnded() {
        return player != null && player.getPlaybackState() == Player.STATE_ENDED;
    }

    /**
     * More than 100 windows, or any window with unknown duration, rules out the multi-window bar;
     * the window object passed in is reused as scratch.
     */
    private static boolean canShowMultiWindowTimeBar(Timeline timeline, Timeline.Window window) {
        if (timeline.getWindowCount() > 100) {
            return false;
        }
        int windowCount = timeline.getWindowCount();
        for (int i = 0; i < windowCount; i++) {
            if (timeline.getWindow(i, window).durationUs == C.TIME_UNSET) {
                return false;
            }
        }
        return true;
    }

    public void setTitle(String title) {
        titleView.setText(title);
    }

    public void setVideoInfo(VideoInformation info) {
        this.videoInfo = info;
        updateAll();
    }

    public void setLive(boolean isLive) {
        this.isLive = isLive;
        updateAll();
    }

    public void setAudioOnly(boolean audioOnly) {
        this.isAudioOnly = audioOnly;
        updateAll();
    }

    /**
     * Selects the audio track whose name equals the given string exactly and deselects the rest,
     * so with no match all tracks are deselected. The list is written back to the model, and
     * nothing happens before setPlayer.
     */
    public void setAudioTrack(String language) {
        if (null != settingsModel) {
            ArrayList<DcePlayerModel.DceTrack> tracks = settingsModel.getAudioTracks();
            for (int i = 0; i < tracks.size(); i++) {
                if (tracks.get(i).getName().equals(language)) {
                    tracks.get(i).setSelected(true);
                } else {
                    tracks.get(i).setSelected(false);
                }
            }
            settingsModel.setAudioTracks(tracks);
        }
    }

    public void setButtonsVisibility(PlayerButtonsVisibility buttonsConfig) {
        this.buttonsConfig = buttonsConfig;
        updateAll();
    }

    public DicePlayerView.ControlsListener getControlsListener() {
        return controlsListener;
    }

    public void setControlsListener(DicePlayerView.ControlsListener listener) {
        this.controlsListener = listener;
    }

    @Override
    public void onLowMemory() {
    }

    /**
     * Full screen is derived from orientation alone, with landscape meaning full screen. Open
     * dialogs are rebuilt through post with the style for the new isFullScreen. The info dialog's
     * state is captured now, while the settings dialog saves its own inside createSettingsDialog.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        isFullScreen = newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE;
        updatePlaylist();

        if (settingsDialog != null) {
            post(new Runnable() {
                @Override
                public void run() {
                    createSettingsDialog();
                }
            });
        }

        if (infoDialog != null) {
            final Bundle onSaveInstanceState = infoDialog.onSaveInstanceState();
            post(new Runnable() {
                @Override
                public void run() {
                    createInfoDialog(onSaveInstanceState);
                }
            });
        }
    }

    /**
     * While the playlist sheet or a full-screen annotation is up, FrameLayout's default handling
     * applies. Otherwise the event is offered directly to the child groups in turn, then to the
     * listener from setPlaylistSheetOnTouchListener, which must be set by then. The first that
     * consumes the event makes this return false, leaving the gesture to the children; if none
     * does, returning true intercepts it.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (isPlayListVisible() || isAnnotationVisible()) {
            return super.onInterceptTouchEvent(ev);
        }
        if (controlsContainer.getVisibility() == VISIBLE && controlsContainer.dispatchTouchEvent(ev)) {
            Log.d("TEST", "onInterceptTouchEvent() 1");
            return false;
        }
        if (controlsContainer.getVisibility() == VISIBLE && topBarContainer.dispatchTouchEvent(ev)) {
            Log.d("TEST", "onInterceptTouchEvent() 3");
            return false;
        }
        if (controlsContainer.getVisibility() == VISIBLE && bottomBarContainer.dispatchTouchEvent(ev)) {
            Log.d("TEST", "onInterceptTouchEvent() 2");
            return false;
        }
        if (resumeWidget.getVisibility() == VISIBLE && resumeWidget.dispatchTouchEvent(ev)) {
            Log.d("TEST", "onInterceptTouchEvent() 4");
            return false;
        }
        if (upNextWidget.getVisibility() == VISIBLE && upNextWidget.dispatchTouchEvent(ev)) {
            Log.d("TEST", "onInterceptTouchEvent() 5");
            return false;
        }
        if (errorWidget.getVisibility() == VISIBLE && errorWidget.dispatchTouchEvent(ev)) {
            Log.d("TEST", "onInterceptTouchEvent() 6");
            return false;
        }
        if (listener.onTouch(this, ev)) {
            Log.d("TEST", "onInterceptTouchEvent()");
            return false;
        }
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return super.onTouchEvent(event);
    }

    public void setUpNext(String title, long duration, DceUpNextOverlay.UpNextListener listener,
                          List<PlayListItem> upNextCards) {
        // Clearing first removes any resume overlay and the previous up-next state, so only the
        // new up-next is active.
        clearOverlays();
        upNextWidget.setUpNext(title, duration);
        upNextWidget.setUpNextCards(upNextCards);
        upNextWidget.setListener(listener);
        updateAll();
    }

    public void showDefault() {
        clearOverlays();
        updateAll();
    }

    /**
     * While loading, both the main controls and the bottom bar are hidden.
     */
    public void showLoading(boolean loading) {

        isLoadingNext = loading;
        updateAll();
    }

    /**
     * Consulted by hideAfterTimeout, and logs its result on every call.
     */
    public boolean areOverlaysShown() {
        boolean areOverlaysShown = upNextWidget.isActive() || resumeWidget.isActive();
        Log.d(TAG, "areOverlaysShown() " + areOverlaysShown);
        return areOverlaysShown;
    }

    private void clearOverlays() {
        // The up-next listener is detached before the overlay is cleared.
        upNextWidget.setListener(null);
        upNextWidget.clearUpNext();
        resumeWidget.clearResume();
    }

    public void setupResume(long position, long duration) {
        // Clears any up-next state first, so that only the resume overlay is active.
        clearOverlays();
        resumeWidget.setResume(position, duration);
        updateAll();

    }

    public void displayError(final PlayerError error) {
        // A non-null error hides the main controls, bottom bar, annotations and resume overlay and
        // stops auto-hide; null removes the error overlay again.
        this.error = error;
        updateAll();
    }

    /**
     * Forwards the pause to the resume and up-next overlays; onViewResumed forwards the resume to
     * them.
     */
    public void onViewPaused() {
        resumeWidget.pause();
        upNextWidget.pause();
    }

    public void onViewResumed() {
        resumeWidget.resume();
        upNextWidget.resume();
    }

    public void setPlayList(PlayListData data, final DcePlayListWidget.DcePlayListListener listener) {
        // Wraps the host listener: an item click collapses the sheet after 500 ms and is forwarded
        // when a host listener exists.
        playList.setPlaylistData(data, new DcePlayListWidget.DcePlayListListener() {
            @Override
            public void onItemClicked(int position) {
                postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
                    }
                }, 500L);
                if (null != listener) {
                    listener.onItemClicked(position);
                }
            }

            @Override
            public void onMoreItemsRequired() {
                if (null != listener) {
                    listener.onMoreItemsRequired();
                }
            }
        });
        updatePlaylist();
    }

    public void setAnnotations(List<Annotation> annotations) {
        // When the player is READY, the content duration is passed in seconds, so 5400000 ms
        // becomes 5400. Otherwise the widget is cleared and the list is stashed for
        // onPlayerStateChanged to deliver at the next READY.
        if (player != null && player.getPlaybackState() == Player.STATE_READY) {
            annotationsWidget.setAnnotations(annotations, player.getContentDuration() / 1000L);
        } else {
            annotationsWidget.setAnnotations(null, 0);
            this.annotations = annotations;
        }
    }

    public void setAnnotationsEnabled(boolean areAnnotationsEnabled) {
        this.areAnnotationsEnabled = areAnnotationsEnabled;
        updateAll();
    }

    public void setIsZoom(boolean isZoom) {
        this.isZoomed = isZoom;
        updateAll();
    }

    public void setIsFullScreen(boolean isFullScreen) {
        this.isFullScreen = isFullScreen;
        // Also forwards the mode to the up-next widget before the refresh.
        upNextWidget.setIsFullScreen(isFullScreen);
        updateAll();
    }

    public void setIsOverlayShown(boolean overlayShown) {
        // True hides the controls and blocks show(); false clears the block and shows them.
        if (overlayShown) {
            handleShowOverlay();
        } else {
            handleDismissOverlay();
        }
    }

    public void setIsFavourite(boolean isFav) {
        this.isFav = isFav;
        updateAll();
    }

    public void setIsStatsOpen(boolean isStatsOpen) {
        // Open stats hide the title, time bar, live badge, seek and play buttons, cast, zoom,
        // fullscreen, info, favourite, settings and back, leaving the stats button.
        this.isStatsOpen = isStatsOpen;
        updateAll();
    }

    public void setCanMinimise(boolean canMinimise) {
        this.canMinimise = canMinimise;
        updateAll();
    }

    /**
     * Converts each dp value to pixels and writes the margins back; the view's layout params must
     * be MarginLayoutParams or the cast throws.
     */
    private void setViewMargins(Context context, ViewGroup.LayoutParams layoutParams,
                            float dpLeft, float dpTop, float dpRight, float dpBottom, View view) {
        ((ViewGroup.MarginLayoutParams) layoutParams)
                .setMargins(Utils.convertDpToPixel(dpLeft, context), Utils.convertDpToPixel(dpTop, context),
                        Utils.convertDpToPixel(dpRight, context), Utils.convertDpToPixel(dpBottom, context));
        view.setLayoutParams(layoutParams);
    }

    public void setPlaylistSheetOnTouchListener(View.OnTouchListener listener) {
        this.listener = listener;
    }


    public void applyTranslations() {
        liveView.setText(DiceLocalizedStrings.getInstance().string(DiceLocalizedStrings.StringId.player_live_badge_text));
        playButtonLabel.setText(DiceLocalizedStrings.getInstance().string(DiceLocalizedStrings.StringId.player_resume_restart));
        resumeWidget.applyTranslations();
        errorWidget.applyTranslations();
        upNextWidget.applyTranslations();
        playList.applyTranslations();
    }

    /**
     * Only stored here; it is read while scrubbing, when it also hides the main controls and
     * annotations.
     */
    public void setPreviewLoader(PreviewLoader previewLoader) {
        this.previewLoader = previewLoader;
    }

    /**
     * NEXT and PREVIOUS are accepted here, but dispatchMediaKeyEvent performs no action for them.
     */
    private static boolean isHandledMediaKey(int keyCode) {
        return keyCode == KeyEvent.KEYCODE_MEDIA_FAST_FORWARD
                || keyCode == KeyEvent.KEYCODE_MEDIA_REWIND
                || keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE
                || keyCode == KeyEvent.KEYCODE_MEDIA_PLAY
                || keyCode == KeyEvent.KEYCODE_MEDIA_PAUSE
                || keyCode == KeyEvent.KEYCODE_MEDIA_NEXT
                || keyCode == KeyEvent.KEYCODE_MEDIA_PREVIOUS;
    }

    /**
     * A single object handles player events, scrub events and clicks on the duration text, live
     * badge, zoom, fullscreen, play, rewind and fast forward.
     */
    private final class ComponentListener
            implements Player.EventListener, TimeBar.OnScrubListener, OnClickListener {

        /**
         * Armed when a new playlist arrives and consumed at the next READY on a live stream, so
         * the jump to the live edge happens once per prepare.
         */
        private boolean canSeekToDefault = false;

        @Override
        public void onScrubStart(TimeBar timeBar, long position) {
            // Stops the hide timer for the whole scrub and cancels any annotation selection;
            // updateAll then hides the main controls and annotations if previews are available.
            removeCallbacks(hideAction);
            scrubbing = true;
            annotationsWidget.cancelSelection();
            updateAll();
        }

        @Override
        public void onScrubMove(TimeBar timeBar, long position) {
            // A live stream labels the time behind the edge, while on-demand content shows elapsed
            // time and, when enabled, updates the remaining time.
            if (positionView != null) {
                if (player == null) {
                    return;
                }
                long duration = player.getDuration();
                if (isLive) {
                    positionView.setText(String.format("-%s", Util.getStringForTime(formatBuilder, formatter, (duration - position))));
                } else {
                    positionView.setText(Util.getStringForTime(formatBuilder, formatter, position));
                    if (isShowRemaining) {
                        durationView.setText(String.format("-%s", Util.getStringForTime(formatBuilder, formatter, (duration - position))));
                    }

                }
                // percent is the scrub fraction, so 300000 of 600000 gives 0.5. The track is the
                // bar width minus padding and 16 dp: with the bar at x 100, width 1000, no
                // padding, 48 px for 16 dp and a 120 px label, x = 952 × 0.5 + 100 + 24 − 60 =
                // 540.
                float percent = (float) position / duration;
                float viewX;
                DefaultTimeBar dub = (DefaultTimeBar) timeBar;
                float placement = dub.getPaddingLeft() + dub.getPaddingRight();
                float dp16InPx = Utils.convertDpToPixel(16, getContext());
                int width = positionView.getWidth() / 2;
                // Centre the position label over the scrubber thumb, kept within the time bar.
                viewX = ((dub.getWidth() - placement - dp16InPx) * percent) + dub.getX() + (dp16InPx / 2) - width;

                // The left edge cannot pass the bar's start, and the right check, using half the
                // label width, keeps it from running past the bar's end.
                if (viewX < dub.getX()) {
                    viewX = dub.getX();
                } else if (viewX + width > dub.getX() + dub.getWidth()) {
                    viewX = dub.getX() + dub.getWidth() - width;
                }
                positionView.setVisibility(VISIBLE);
                positionView.setX(viewX);

                // With a preview loader, the image for the scrub position is shown and placed the
                // same way, centred by half its own width.
                if (previewLoader != null) {
                    previewImageView.setVisibility(VISIBLE);
                    previewImageView.setImageBitmap(previewLoader.getPreviewImage(position));
                    int previewWidth = previewImageView.getWidth() / 2;
                    viewX = ((dub.getWidth() - placement - dp16InPx) * percent) + dub.getX()
                            + (dp16InPx / 2) - previewWidth;
                    if (viewX < dub.getX()) {
                        viewX = dub.getX();
                    } else if (viewX + width > dub.getX() + dub.getWidth()) {
                        viewX = dub.getX() + dub.getWidth() - width;
                    }
                    previewImageView.setX(viewX);
                } else {
                    previewImageView.setVisibility(GONE);
                    previewImageView.setImageBitmap(null);
                }

            }
        }

        @Override
        public void onScrubStop(TimeBar timeBar, long position, boolean canceled) {
            // Resets the scrub UI and redraws before seeking so the controls return; a cancelled
            // scrub does not seek, and the hide timer restarts afterwards.
            scrubbing = false;
            positionView.setVisibility(INVISIBLE);
            previewImageView.setVisibility(GONE);
            previewImageView.setImageBitmap(null);
            updateAll();
            if (!canceled && player != null) {
                seekTo(position);
            }
            hideAfterTimeout();
        }

        @Override
        public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
            updatePlayPauseButton();
            updateProgress();
            // On a live stream, the first READY after a new playlist jumps to the live edge and
            // then disarms.
            if (playbackState == Player.STATE_READY && isLive && canSeekToDefault) {
                seekToDefaultPosition();
                canSeekToDefault = false;
            }
            // Delivers annotations stashed by setAnnotations once the duration is known, then
            // drops the stash so this runs once.
            if (null != annotations && playbackState == Player.STATE_READY) {
                annotationsWidget.setAnnotations(annotations, player.getContentDuration() / 1000);
                annotations = null;
            }
        }

        @Override
        public void onRepeatModeChanged(int repeatMode) {
            updateNavigation();
        }

        @Override
        public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {
            updateNavigation();
        }

        @Override
        public void onPositionDiscontinuity(int reason) {
            // A position jump can change the current window, so the offsets and markers are
            // rebuilt.
            updateNavigation();
            updateTimeline();
        }

        @Override
        public void onTimelineChanged(Timeline timeline, int reason) {
            // Only a new playlist (a prepare) re-arms the live-edge jump. Dynamic timeline updates
            // do not.
            if (reason == Player.TIMELINE_CHANGE_REASON_PLAYLIST_CHANGED) {
                canSeekToDefault = true;
            }
            updateNavigation();
            updateTimeline();
        }

        @Override
        public void onClick(View view) {
            // Clicks do nothing without a player, but the hide timer restarts in every case.
            if (player != null) {
                if (fastForwardButton == view) {
                    fastForward();
                } else if (rewindButton == view) {
                    rewind();
                } else if (playButton == view) {
                    // Play is dispatched only when the widget reports PLAYING while the player is
                    // not playing. Every other combination dispatches a pause. This is read before
                    // the restart seek below, which already reports the player as buffering.
                    boolean play = (playButton.getState() == DcePlayWidget.STATE.PLAYING) && !isPlaying();
                    // From idle, the preparer, if set, is asked to prepare before play-when-ready
                    // is dispatched.
                    if (player.getPlaybackState() == Player.STATE_IDLE) {
                        if (playbackPreparer != null) {
                            playbackPreparer.preparePlayback();
                        }
                    } else if (player.getPlaybackState() == Player.STATE_ENDED) {
                        seekToDefaultPosition();
                    }
                    controlDispatcher.dispatchSetPlayWhenReady(player, play);
                } else if (liveView == view) {
                    // The live badge sets play-when-ready on the player directly rather than
                    // through the dispatcher, then jumps to the live edge.
                    player.setPlayWhenReady(true);
                    seekToDefaultPosition();
                } else if (durationView == view) {
                    // Switches between the remaining and total formats and redraws at once.
                    isShowRemaining = !isShowRemaining;
                    updateProgress();
                } else if (fullscreenButton == view) {
                    if (controlsListener != null) {
                        controlsListener.onFullScreenClicked(isFullScreen);
                    }
                } else if (zoomButton == view) {
                    if (controlsListener != null) {
                        controlsListener.onZoomClicked();
                    }
                }
            }
            hideAfterTimeout();
        }
    }

}
