/*
 * Embeds a video player in a React Native screen. It hosts a DicePlayerView and builds an ExoDoris
 * player, which is a plain player, an IMA ad-stitching player, or the instance owned by a bound
 * AudioService for audio-only sources. It loads whatever source JavaScript passes to setSrc, and
 * reports state, progress, errors and button presses back through RNDiceVideoEventEmitter. setSrc
 * stores the source in src, then either binds the audio service, whose connection callback calls
 * initializePlayer, or calls initializePlayer directly. The Player.EventListener reacts to ready,
 * ended and error states: it starts the progress handlers, offers the next playlist item, retries,
 * or asks JS for a fresh source. Two Handlers poll the player while it plays, a third fires when a
 * requested source does not arrive in time, and a Choreographer callback lays out the children on
 * every frame. releasePlayer undoes initializePlayer and runs before a new non-service player is
 * built.
 */
package com.telrorix.video;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Choreographer;
import android.view.View;
import android.widget.FrameLayout;

import com.elveto.cmsdkCore.CMSDKTypes;
import com.elveto.cmsdkCore.integrations.exoplayer.ExoPlayerEventsIntegration;
import com.telrorix.player.DicePlayerView;
import com.telrorix.player.PreviewLoader;
import com.telrorix.player.common.BIFReader;
import com.telrorix.player.entity.Annotation;
import com.telrorix.player.entity.PlayListData;
import com.telrorix.player.entity.PlayListItem;
import com.telrorix.player.entity.PlayerButtonsVisibility;
import com.telrorix.player.entity.PlayerError;
import com.telrorix.player.entity.SubtitleTrack;
import com.telrorix.player.entity.VideoInformation;
import com.telrorix.player.entity.VideoType;
import com.telrorix.player.statistics.DicePlayerAnalytics;
import com.telrorix.player.translations.DiceLocalizedStrings;
import com.telrorix.player.widget.DcePlayListWidget;
import com.telrorix.player.widget.DceUpNextOverlay;
import com.telrorix.shield.drm.entity.ActionToken;
import com.telrorix.video.beacon.BeaconRequester;
import com.telrorix.video.beacon.entity.BeaconConfig;
import com.telrorix.video.beacon.entity.BeaconError;
import com.alletec.doris.ExoDoris;
import com.alletec.doris.ExoDorisBuilder;
import com.alletec.doris.entity.Source;
import com.alletec.doris.entity.SourceBuilder;
import com.alletec.doris.entity.TextTrack;
import com.alletec.doris.ext.audioonly.AudioService;
import com.alletec.doris.ext.ima.ExoDorisImaPlayer;
import com.alletec.doris.ext.ima.ExoDorisImaWrapper;
import com.alletec.doris.ext.ima.ExoDorisImaWrapperListener;
import com.alletec.doris.ext.ima.entity.AdInfo;
import com.alletec.doris.ext.ima.entity.AdTagParameters;
import com.alletec.doris.ext.ima.entity.ImaLanguage;
import com.alletec.doris.ext.ima.entity.ImaSource;
import com.alletec.doris.ext.ima.entity.ImaSourceBuilder;
import com.mimerel.elveto.DiceElvetoSdk;
import com.facebook.react.bridge.LifecycleEventListener;
import com.google.ads.interactivemedia.v3.api.AdError;
import com.google.ads.interactivemedia.v3.api.AdErrorEvent;
import com.google.ads.interactivemedia.v3.api.AdEvent;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.drm.FrameworkMediaDrm;
import com.google.android.exoplayer2.drm.HttpMediaDrmCallback;
import com.google.android.exoplayer2.drm.UnsupportedDrmException;
import com.google.android.exoplayer2.source.BehindLiveWindowException;
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.util.Util;
import com.google.gson.Gson;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * Registers itself as a LifecycleEventListener in the RNDiceAppContext constructor and unregisters
 * on its final detach. Host pause and resume then pause and resume playback unless the audio
 * service owns the player.
 */
public class RNDicePlayerView extends FrameLayout implements LifecycleEventListener {
    private static final String TAG = RNDicePlayerView.class.getSimpleName();
    private static final String KEY_START_DATE = "startDate";
    private static final String KEY_END_DATE = "endDate";
    private static final String KEY_AD_TAG_PARAMETERS = "adTagParameters";
    /**
     * Message codes for the two progress handlers. Each handler acts only on its own code, so
     * releaseBeacon can cancel each chain separately.
     */
    private static final int SHOW_JS_PROGRESS = 1;
    private static final int SHOW_NATIVE_PROGRESS = 2;
    /**
     * Period of the native progress poll in milliseconds; it is rounded to 250 ms when scheduled.
     */
    private static final float NATIVE_PROGRESS_UPDATE_INTERVAL = 250F;

    /**
     * Null between releasePlayer and the next initializePlayer. When isAudioServiceBound is true
     * it is the service's instance, and releasePlayer unbinds rather than releases it.
     */
    private ExoDoris player;
    private AudioService audioService;
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The binder is cast to AudioServiceBinder, so the service is only expected to bind
            // through that binder type.
            AudioService.AudioServiceBinder audioServiceBinder = (AudioService.AudioServiceBinder) iBinder;
            audioService = audioServiceBinder.getService();
            // The flag is set before initializePlayer, so that call takes the service's player
            // instead of building a new one and loads src into the service.
            isAudioServiceBound = true;
            initializePlayer();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; the player field still points at the service's instance
            // until releasePlayer or the next initializePlayer replaces it.
            isAudioServiceBound = false;
        }
    };

    /**
     * Scans every service reported by ActivityManager for one whose class name is AudioService.
     * setSrc uses the answer to start the service before binding, or to stop it when a non-audio
     * source arrives.
     */
    public static boolean isAudioServiceRunning(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (AudioService.class.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Leaves themedReactContext, eventEmitter and playerView unset; those are assigned only by the
     * RNDiceAppContext constructor.
     */
    public RNDicePlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Wires the view: it registers for host lifecycle events, creates the event emitter, creates
     * the DicePlayerView with a listener that forwards control presses to JS, and starts the
     * per-frame layout callback.
     */
    public RNDicePlayerView(RNDiceAppContext themedReactContext) {
        super(themedReactContext);
        this.themedReactContext = themedReactContext;
        themedReactContext.addLifecycleEventListener(this);
        eventEmitter = new RNDiceVideoEventEmitter(themedReactContext);

        playerView = new DicePlayerView(getContext());
        playerView.setControlsListener(new DicePlayerView.ControlsListener() {
            @Override
            public void onBackClicked() {
                // When minimising is allowed the controls are hidden as well; the back press is
                // reported to JS in both cases.
                if (canMinimise) {
                    playerView.hideController();
                }
                eventEmitter.backPressed();
            }

            @Override
            public void onRetryClicked(long timeMs) {
                // Clears any shown error and resets type to DEFAULT so the re-requested source
                // starts playing on its own. handleSourceError then asks JS again for the current
                // src, or for the pending playlist item when src is null.
                playerView.setCustomErrorMessage(null);
                type = StartType.DEFAULT;
                handleSourceError();
            }

            @Override
            public void onFullScreenClicked(boolean isFullScreen) {
                eventEmitter.fullScreenPressed(isFullScreen);
            }

            @Override
            public void onAnnotationsSwitchClicked(boolean isOn) {
                eventEmitter.annotationsSwitchToggled(isOn);
            }

            @Override
            public void onInfoButtonClicked() {
                eventEmitter.infoPressed();
            }

            @Override
            public void onFavButtonClicked() {
                eventEmitter.favouritePressed();
            }

            @Override
            public void onStatsButtonClicked() {
                eventEmitter.statsPressed();
            }

            @Override
            public void onZoomClicked() {
                // Toggles between two modes only: ZOOM becomes FIT, and any other mode, including
                // the initial one, becomes ZOOM.
                boolean isFill = (playerView.getResizeMode() == AspectRatioFrameLayout.RESIZE_MODE_ZOOM);
                playerView.setResizeMode((isFill)
                        ? AspectRatioFrameLayout.RESIZE_MODE_FIT
                        : AspectRatioFrameLayout.RESIZE_MODE_ZOOM);
            }
        });

        addView(playerView);

        // React Native does not lay out native children itself; this callback measures and lays
        // out every frame and re-posts itself while the view is attached.
        layoutFrameCallback = new Choreographer.FrameCallback() {
            @Override
            public void doFrame(long frameTimeNanos) {
                manuallyLayoutChildren();
                getViewTreeObserver().dispatchOnGlobalLayout();
                Choreographer.getInstance().postFrameCallback(this);
            }
        };
        // Only the first callback is queued here. onAttachedToWindow removes and re-posts it, and
        // onDetachedFromWindow removes it, so at most one copy is queued.
        Choreographer.getInstance().postFrameCallback(layoutFrameCallback);
    }

    private Locale getCurrentLocale() {
        // Configuration.getLocales exists from API 24 (N); older releases only have the single
        // locale field.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return getResources().getConfiguration().getLocales().get(0);
        } else {
            return getResources().getConfiguration().locale;
        }
    }

    /**
     * Decides whether a loaded source plays at once. initializePlayer sets playWhenReady true for
     * DEFAULT and false for UP_NEXT and RESUME. setSrc chooses DEFAULT or RESUME, and the
     * ended-state handler chooses UP_NEXT.
     */
    enum StartType {
        DEFAULT,
        UP_NEXT,
        RESUME
    }

    private RNDiceAppContext themedReactContext;

    /**
     * The source JS last supplied through setSrc. requestPlayNextSource(int) sets it to null while
     * a playlist item is being fetched.
     */
    private RNSource src;
    private RNImaSource imaSrc;
    /**
     * The ExoDoris source built from src on each load; loadImaStream wraps it into an ImaSource.
     */
    private Source source;
    /**
     * Playlist item being requested; handleSourceError falls back to it when src is null.
     */
    private PlayListItem playNextItem;
    private PlayListData playListData;
    /**
     * Index into playListData of the item now playing or being offered; -1 means no position has
     * been set.
     */
    private int playlistPosition = -1;
    private Boolean canMinimise = false;
    /**
     * Read only by onDetachedFromWindow; with canMinimise on, the first detach sets it and the
     * second one releases the player.
     */
    private Boolean isMinimised = false;

    private FrameworkMediaDrm mediaDrm;
    private HttpMediaDrmCallback drmCallback;
    private ActionToken actionToken;

    private RNDiceVideoEventEmitter eventEmitter;
    private DicePlayerView playerView;
    private BeaconRequester beacon;
    /**
     * Limits automatic source-error retries to one; it is reset whenever the player reaches READY.
     */
    private boolean didRetryOnce = false;

    private DicePlayerAnalytics analytics;
    private ExoPlayerEventsIntegration cmsdkIntegration;
    private BIFReader previewLoader;

    private boolean isAudioServiceBound = false;
    private boolean isImaStream = false;
    /**
     * Set by loadImaStream so onSizeChanged loads an IMA stream at most once per player;
     * releasePlayer clears it.
     */
    private boolean isImaStreamLoaded = false;
    /**
     * Makes the initial audio track from src apply only on the first READY of each player;
     * releasePlayer resets it.
     */
    private boolean hasInitialAudioTrackBeenSelected = false;
    private AdTagParameters adTagParameters;
    private ExoDorisImaPlayer exoDorisImaPlayer;
    private ExoDorisImaWrapper exoDorisImaWrapper;

    private boolean isInBackground = false;

    private Choreographer.FrameCallback layoutFrameCallback;

    private int playerViewWidth = 0;
    private int playerViewHeight = 0;

    /**
     * Allows exactly one re-request of the same source after an HTTP 403, from either the player
     * or the IMA ad error path, until playback reaches READY again.
     */
    private boolean hasReloadedCurrentSource = false;
    /**
     * True from requestPlayNextSource until setSrc arrives, while the loading timeout is armed.
     */
    private boolean isLoadingNext;

    private Boolean isFullScreen;
    private Boolean isAnnotationsOn;
    private Boolean isStatsOpen;

    private StartType type;

    /**
     * Position in milliseconds to seek to on the next READY; -1 means there is nothing to seek to.
     */
    private long resumePosition;

    /**
     * Milliseconds between progress events sent to JS; setProgressUpdateInterval changes it, and
     * it is rounded when scheduled.
     */
    private float jsProgressUpdateInterval = 6000F;

    private final ExoDorisImaWrapperListener exoDorisImaWrapperListener = new ExoDorisImaWrapperListener() {
        @Override
        public void onRequireAdTagParameters(long position) {
            // The position is in the current window; JS is sent the date in whole seconds, as the
            // progress handler sends it.
            Timeline.Window window = player.getCurrentTimeline()
                    .getWindow(player.getCurrentWindowIndex(), new Timeline.Window());
            // Converts the window-relative position to wall-clock seconds with long division, so
            // the fraction is dropped. For example, a window start of 1,600,000,000,000 ms and a
            // position of 30,500 ms give 1,600,000,030. The flag is true here, while the native
            // progress handler passes false.
            eventEmitter.requireAdParameters((window.windowStartTimeMs + position) / 1000, true);
        }

        @Override
        public void onAdEvent(AdEvent event) {
            // Only break start/end and ad pause/resume are forwarded; other IMA event types are
            // ignored.
            switch (event.getType()) {
                case AD_BREAK_STARTED:
                    eventEmitter.adBreakStarted();
                    break;
                case AD_BREAK_ENDED:
                    eventEmitter.adBreakEnded();
                    break;
                case PAUSED:
                    eventEmitter.adPaused();
                    break;
                case RESUMED:
                    eventEmitter.adResumed();
                    break;
            }
        }

        @Override
        public void onAdError(AdErrorEvent event) {
            AdError error = event.getError();
            playerView.showRequestLoading(false);
            // The first 403 ad error asks JS for the same source id again; any other error, or a
            // second 403, goes to JS as an error. In both cases the IMA state is dropped, so the
            // IMA path stays off until setSrc receives a new IMA map.
            if (!hasReloadedCurrentSource && isUnauthorizedAdError(error)) {
                hasReloadedCurrentSource = true;
                eventEmitter.requestPlayNextSource(src.id, src.type);
            } else {
                eventEmitter.error(error.getMessage(), error);
            }
            imaSrc = null;
            isImaStream = false;
        }

        private boolean isUnauthorizedAdError(AdError error) {
            // Detection relies on the IMA error message text containing this exact substring.
            return error.getMessage().contains("HTTP status code: 403");
        }
    };

    private Player.EventListener listener = new Player.EventListener() {

        @Override
        public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
            // Reaching READY resets both retry guards, hides the loading spinner and poster image,
            // and restarts both progress handler chains, which stop themselves whenever playback
            // is not ready and playing.
            if (playbackState == Player.STATE_READY) {
                didRetryOnce = false;
                hasReloadedCurrentSource = false;
                playerView.showRequestLoading(false);
                playerView.setImage(null);
                startProgressHandler();

                if (isImaStream) {
                    AdInfo adInfo = exoDorisImaWrapper.getAdInfo();
                    // Copies the IMA ad break positions and which breaks have played onto the seek
                    // bar.
                    playerView.setExtraAdGroupMarkers(adInfo.getAdGroupTimesMs(), adInfo.getPlayedAdGroups());
                    Log.d(TAG, "IMA Stream ID = " + exoDorisImaWrapper.getStreamId());
                }

                // Applies the JS-chosen audio track once per player, so later READY states after
                // seeks or rebuffering do not override a track the user picked.
                if (src.selectedAudioTrack != null && !hasInitialAudioTrackBeenSelected) {
                    hasInitialAudioTrackBeenSelected = true;
                    playerView.setAudioTrack(src.selectedAudioTrack);
                }
            }
            // Counts as paused whenever the player is idle or ended, or playWhenReady is false.
            // BUFFERING with playWhenReady true is therefore reported as playing and keeps the
            // screen on.
            if (playbackState == Player.STATE_IDLE || playbackState == Player.STATE_ENDED || !player.getPlayWhenReady()) {
                playerView.setKeepScreenOn(false);
                eventEmitter.videoPaused(true);
            } else {// STATE_READY, STATE_BUFFERING, (playWhenReady == true)
                playerView.setKeepScreenOn(true);
                eventEmitter.videoPaused(false);
            }
            // The pending resume seek runs on the first READY and is then cleared, so later READY
            // states do not jump back. A user seek before that clears it through
            // onPositionDiscontinuity.
            if (resumePosition != -1 && playbackState == Player.STATE_READY) {
                playerSeekTo(resumePosition);
                resumePosition = -1;
            }
            if (playbackState == Player.STATE_ENDED) {
                eventEmitter.videoEnded();
            }
            // offer the next playlist item when playback ends
            if (playbackState == Player.STATE_ENDED &&
                    playListData != null &&
                    playListData.getSize() > 0 &&
                    playlistPosition + 1 < playListData.getSize()) {
                // The position is advanced before the overlay appears. For example, with 5 items
                // and position 1, the offer is index 2 and the cards are indexes 3 and 4. At
                // position 3 the offer is index 4 and both cards are null; the list always holds
                // two entries.
                playlistPosition++;
                type = StartType.UP_NEXT;
                final PlayListItem upNext1 = playListData.getElement(playlistPosition);
                final PlayListItem upNext2;
                if (playlistPosition + 1 < playListData.getSize()) {
                    upNext2 = playListData.getElement(playlistPosition + 1);
                } else {
                    upNext2 = null;
                }
                final PlayListItem upNext3;
                if (playlistPosition + 2 < playListData.getSize()) {
                    upNext3 = playListData.getElement(playlistPosition + 2);
                } else {
                    upNext3 = null;
                }
                final List<PlayListItem> upNextItems = new ArrayList<>();
                upNextItems.add(upNext2);
                upNextItems.add(upNext3);

                playerView.setImage(upNext1.getImageUri());
                playerView.showUpNext(upNext1.getTitle(), 5000, new DceUpNextOverlay.UpNextListener() {
                    @Override
                    public void onStartPlayback() {
                        // Counting down to the end, or choosing to play, starts the offered item
                        // at the already-advanced position.
                        requestPlayNextSource(playlistPosition);
                        playListData.scrollListToPosition(playlistPosition);
                    }

                    @Override
                    public void onCancel() {
                        // Cancel undoes the advance made when the overlay appeared and returns to
                        // normal autoplay for later loads.
                        type = StartType.DEFAULT;
                        playlistPosition--;
                        playerView.setImage(null);
                        playerView.showDefault();
                    }

                    @Override
                    public void onCardPlayback(int cardIndex) {
                        // Card 0 is one step past the offered item and card 1 is two steps past
                        // it. With playlistPosition 2, card 0 plays index 3 and card 1 plays index
                        // 4; any other index does nothing.
                        switch (cardIndex) {
                            case 0:
                                playlistPosition++;
                                requestPlayNextSource(playlistPosition);
                                playListData.scrollListToPosition(playlistPosition);
                                break;
                            case 1:
                                playlistPosition = playlistPosition + 2;
                                requestPlayNextSource(playlistPosition);
                                playListData.scrollListToPosition(playlistPosition);
                                break;
                        }
                    }
                }, upNextItems);
            }

            // start or stop beacon
            if (playbackState == Player.STATE_READY && player.getPlayWhenReady()) {
                // The beacon runs only while the player is READY with playWhenReady set, and is
                // stopped in every other state; its errors stop playback through onBeaconError.
                if (beacon != null) {
                    beacon.start(new BeaconRequester.BeaconListener() {
                        @Override
                        public void onBeaconError(BeaconError error) {
                            RNDicePlayerView.this.onBeaconError(error);
                        }

                        @Override
                        public void onBeaconOk() {
                        }
                    });
                }
            } else {
                if (beacon != null) {
                    beacon.stop();
                }
            }
        }

        @Override
        public void onPlayerError(ExoPlaybackException error) {
            // Assume we can retry if we have not already done so.
            boolean canRetry = (error != null) && !didRetryOnce;

            // The checks run in priority order. Falling behind a live window reloads src on the
            // existing player with the stored resumePosition, and the position is then cleared so
            // the following READY does not seek.
            if (isBehindLiveWindow(error)) {
                initializePlayer();
                resumePosition = -1;
            } else if (!hasReloadedCurrentSource && isUnauthorizedException(error)) {
                hasReloadedCurrentSource = true;
                eventEmitter.requestPlayNextSource(src.id, src.type);
            } else if (canRetry && error.type == ExoPlaybackException.TYPE_SOURCE) {
                playerView.setCustomErrorMessage(null);
                type = StartType.DEFAULT;
                handleSourceError();
                didRetryOnce = true;
            } else {
                // Non-source errors, or a repeated source error, show the localized generic
                // message and report code 500 to JS.
                playerView.showRequestLoading(false);
                playerView.setCustomErrorMessage(new PlayerError(DiceLocalizedStrings.getInstance()
                        .string(DiceLocalizedStrings.StringId.player_error_message), null));
                eventEmitter.error("Unable to start playback", new Exception(Integer.toString(500)));
            }
        }

        @Override
        public void onPositionDiscontinuity(@Player.DiscontinuityReason int reason) {
            // An explicit seek replaces the pending resume seek, so the READY handler will not
            // move playback again.
            if (reason == Player.DISCONTINUITY_REASON_SEEK) {
                resumePosition = -1;
            }
        }
    };

    /**
     * When the analytics integration exists, the seek goes through it instead of the player.
     * Otherwise the player seeks within window 0, and with no player nothing happens.
     */
    public void playerSeekTo(long position) {
        if (cmsdkIntegration != null) {
            cmsdkIntegration.seekTo(position);
        } else if (player != null) {
            player.seekTo(0, position);
        }
    }

    /**
     * Seeks to a wall-clock UTC time within the current live window. For example, with the window
     * starting at 12:00:00Z, the timestamp 12:05:00Z gives a difference of 300,000 ms, which is
     * used if it is above 0 and at most the duration.
     */
    public void playerSeekTo(String timeStamp) {
        Locale currentLocale = getCurrentLocale();
        final String inputFormat = "yyyy-MM-dd'T'HH:mm:ss'Z'";
        final SimpleDateFormat sdf = new SimpleDateFormat(inputFormat, currentLocale);
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            Date utcTime = sdf.parse(timeStamp);
            long timestampInMillis = utcTime.getTime();
            Timeline.Window window;
            Timeline timeline = player.getCurrentTimeline();
            // With an empty timeline nothing happens and nothing is logged.
            if (!timeline.isEmpty()) {
                window = timeline.getWindow(player.getCurrentWindowIndex(), new Timeline.Window());
                long startTimeMs = window.windowStartTimeMs;
                // windowStartTimeMs is C.TIME_UNSET when the stream gives no wall-clock start for
                // the window, so there is nothing to measure the timestamp from.
                if (startTimeMs != C.TIME_UNSET) {
                    long diff = timestampInMillis - startTimeMs;
                    long duration = player.getDuration();
                    if (diff > 0 && diff <= duration) {
                        playerSeekTo(diff);
                    } else {
                        Log.e(TAG, "The provided timestamp, " + timeStamp + ", is either before the start of the stream or the difference between the current time and the provided timestamp is greater than the duration of the content.");
                    }
                } else {
                    Log.e(TAG, "HLS playlist doesn't have an EXT-X-PROGRAM-DATE-TIME tag.");
                }
            }
        } catch (ParseException e) {
            Log.e(TAG, "Unable to parse provided timestamp, " + timeStamp + ". Timestamp should be of the format \"2020-01-01T00:00:00.000000Z\".");
        }
    }

    /**
     * Uses the same routing as playerSeekTo: the analytics integration when present, otherwise the
     * player itself.
     */
    private void playerStop() {
        if (cmsdkIntegration != null) {
            cmsdkIntegration.stop();
        } else if (player != null) {
            player.stop();
        }
    }

    /**
     * Only source errors can qualify; their cause chain is walked until a
     * BehindLiveWindowException is found or the chain ends.
     */
    private static boolean isBehindLiveWindow(ExoPlaybackException e) {
        if (e.type != ExoPlaybackException.TYPE_SOURCE) {
            return false;
        }
        Throwable cause = e.getSourceException();
        while (cause != null) {
            if (cause instanceof BehindLiveWindowException) {
                return true;
            }
            cause = cause.getCause();
        }
        return false;
    }

    /**
     * Walks the source exception's cause chain looking for an HTTP 403 response; the visited list
     * ends the walk if a cause refers back to an earlier one.
     */
    private boolean isUnauthorizedException(ExoPlaybackException e) {
        if (e.type != ExoPlaybackException.TYPE_SOURCE) {
            return false;
        }
        List<Throwable> throwables = new ArrayList<>();
        Throwable cause = e.getSourceException();
        while (cause != null && !throwables.contains(cause)) {
            throwables.add(cause);
            if (cause instanceof HttpDataSource.InvalidResponseCodeException &&
                    ((HttpDataSource.InvalidResponseCodeException) cause).responseCode == 403) {
                return true;
            }
            cause = cause.getCause();
        }
        return false;
    }

    public boolean isLoadingNext() {
        return isLoadingNext;
    }

    /**
     * Makes the chosen playlist item current and remembers it in playNextItem. src is cleared so a
     * retry during the fetch uses that item, and its poster image is shown while JS supplies the
     * real source.
     */
    private void requestPlayNextSource(int position) {
        playlistPosition = position;
        playListData.setCurrent(playlistPosition);
        PlayListItem item = playListData.getElement(playlistPosition);
        src = null;
        playNextItem = item;
        playerView.setImage(item.getImageUri());
        requestPlayNextSource(item.getId(), item.getType(), item.getTitle());
    }

    private void requestNextPlaylistPage() {
        eventEmitter.requestPlayListNextPage();
    }

    /**
     * Re-requests whatever is current, preferring src over the pending playlist item; when both
     * are null nothing happens and the error stays on screen.
     */
    private void handleSourceError() {
        if (src != null || playNextItem != null) {
            String title = (src != null) ? src.title : playNextItem.getTitle();
            String id = (src != null) ? src.id : playNextItem.getId();
            VideoType type = (src != null) ? src.type : playNextItem.getType();
            requestPlayNextSource(id, type, title);
        }
    }

    /**
     * Releases the current player, resets the UI to a loading state and asks JS for the source. JS
     * is expected to answer with setSrc or setSrcError, each of which cancels the timer armed
     * here. A loadingTimeout of 0 or less disables the timer.
     */
    private void requestPlayNextSource(String id, VideoType type, String title) {
        releasePlayer();
        playerView.setTitle(title);
        playerView.showDefault();
        isLoadingNext = true;
        playerView.showRequestLoading(isLoadingNext);
        playerView.setCustomErrorMessage(null);
        eventEmitter.requestPlayNextSource(id, type);

        timeoutHandler.removeCallbacksAndMessages(null);
        if (loadingTimeout > 0) {
            timeoutHandler.sendEmptyMessageDelayed(0, loadingTimeout);
        }
    }

    public void setIsFavourite(boolean isFavourite) {
        playerView.setIsFavourite(isFavourite);
    }

    @Override
    public void setId(int id) {
        super.setId(id);
        // The emitter tags its events with this id so JS can route them to the matching component.
        eventEmitter.setViewId(id);
    }

    /**
     * Measures each child to exactly this view's measured size and places it at the origin. The
     * frame callback drives this because React Native does not lay out these children.
     */
    private void manuallyLayoutChildren() {
        // propagate layout change to all children
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            child.measure(MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY));
            child.layout(0, 0, child.getMeasuredWidth(), child.getMeasuredHeight());
        }
    }

    public void setProgressUpdateInterval(final float interval) {
        // Takes effect from the next scheduled progress message, since the running chain reads the
        // field each time it reschedules.
        jsProgressUpdateInterval = interval;
    }

    private void initializePlayer() {
        // Reuses the stored resumePosition and builds a new player only when none exists or the
        // audio service is bound.
        initializePlayer(false, resumePosition);
    }

    /**
     * A new player is set up when none exists, when forceNew is set, or whenever the audio service
     * is bound, in which case every call takes the service's instance. The method then loads src
     * into the service, the IMA wrapper or the player, and rebuilds the preview loader and beacon.
     */
    private void initializePlayer(boolean forceNew, long resumePosition) {
        Log.d(TAG, "initializePlayer()");
        // Pick up mux data
        Map<String, Object> muxData = (src != null) ? src.muxData : null;

        Context context = getContext();

        if (player == null || forceNew || isAudioServiceBound) {

            if (isAudioServiceBound) {
                player = audioService.getPlayerInstance();
            } else {
                // Clears the previous player, IMA wrapper and analytics integration before
                // building anew, so the integration is always created fresh on this path.
                releasePlayer();
                if (isImaStream) {
                    exoDorisImaPlayer = new ExoDorisImaPlayer(context, playerView);
                    exoDorisImaPlayer.enableControls(false);
                    // The IMA player's ExoDoris instance becomes the player field, so content and
                    // ad playback share one player. Its controls stay off until loadImaStream
                    // finds a VOD stream.
                    exoDorisImaWrapper = new ExoDorisImaWrapper(context, exoDorisImaPlayer,
                            playerView.getAdViewGroup(), ImaLanguage.SPANISH_MEXICO);
                    exoDorisImaWrapper.setExoDorisImaWrapperListener(exoDorisImaWrapperListener);
                    player = exoDorisImaPlayer.getExoDoris();
                } else {
                    player = new ExoDorisBuilder(context).build();
                }
            }

            // Only runs when the analytics SDK has logging enabled. Mux values are converted to
            // strings: Strings, Booleans and Longs as is, and Doubles truncated to longs (3.9
            // becomes "3"). Any other value type is dropped.
            if (DiceElvetoSdk.isLoggingEnabled()) {
                String id = (src != null) ? src.id : "undefined";
                CMSDKTypes.ContentType type = CMSDKTypes.ContentType.video;
                HashMap<String, String> metadata = null;
                if (muxData != null) {
                    metadata = new HashMap<>(muxData.size());
                    for (String key : muxData.keySet()) {
                        Object value = muxData.get(key);
                        if (value instanceof String || value instanceof Boolean || value instanceof Long) {
                            metadata.put(key, String.valueOf(value));
                        } else if (value instanceof Double) {
                            long longValue = ((Double) value).longValue();
                            metadata.put(key, String.valueOf(longValue));
                        }
                    }
                }
                // releasePlayer clears the integration, so an existing one survives only when the
                // bound audio service supplies the player; then only its media details are
                // changed.
                if (cmsdkIntegration == null) {
                    cmsdkIntegration = DiceElvetoSdk.getCoreManager(context)
                            .createExoPlayerIntegration(context, player.getSimpleExoPlayer(), id, type, metadata, null);
                    player.addListener(cmsdkIntegration);
                } else {
                    cmsdkIntegration.changeMedia(id, type, metadata, null);
                }
            }

            // A fresh analytics collector is attached with the event listener each time a player
            // is set up, and releasePlayer detaches both.
            player.addListener(listener);
            analytics = new DicePlayerAnalytics();
            player.addAnalyticsListener(analytics);
            // The controls of an IMA stream seek through the IMA player's dispatcher, which keeps
            // ad breaks from being skipped; the analytics integration would seek past it.
            playerView.setPlayer(player, player.getTrackSelector(), isImaStream ? null : cmsdkIntegration);
            playerView.setStatsProvider(analytics);

            Log.d(TAG, "initializePlayer() new instance");
        }

        // skip load setup if there is no src or the audio service already plays it
        if (src == null ||
                src.url == null ||
                (isAudioServiceBound &&
                        audioService.getSource() != null &&
                        audioService.getSource().getId().equals(src.id))) {
            // Nothing to load, or the bound service is already playing this source id; only the
            // loading state and poster are cleared.
            playerView.showRequestLoading(false);
            playerView.setImage(null);
            return;
        }

        // The load call receives the opposite of this flag, so a source with a resume position is
        // loaded differently from one without.
        boolean haveResumePosition = (resumePosition != -1);
        this.resumePosition = resumePosition;

        switch (type) {
            case DEFAULT:
                player.setPlayWhenReady(true);
                break;
            case UP_NEXT:
            case RESUME:
                player.setPlayWhenReady(false);
                break;
        }

        // The video type is mapped by enum constant name; VideoType.valueOf throws
        // IllegalArgumentException if the two enums' names differ.
        SourceBuilder sourceBuilder = new SourceBuilder(src.url, src.id)
                .setExtension(src.extension)
                .setTitle(src.title)
                .setVideoType(com.alletec.doris.entity.VideoType.valueOf(src.type.name()))
                .setIsLive(src.isLive)
                .setMuxData(muxData, playerView.getVideoSurfaceView())
                .setThumbnailUrl(src.thumbnailUrl)
                .setShouldPlayOffline(src.shouldPlayOffline);
        // Subtitle tracks supplied by JS are converted one by one, and the builder gets them only
        // when at least one exists.
        if (src.textTracks != null && !src.textTracks.isEmpty()) {
            TextTrack[] tracks = new TextTrack[src.textTracks.size()];
            for (int i = 0; i < src.textTracks.size(); i++) {
                tracks[i] = src.textTracks.get(i).toTextTrack();
            }
            sourceBuilder.setTextTracks(tracks);
        }
        source = sourceBuilder.build();
        if (isImaStream) {
            // loadImaStream sends the view size in the ad parameters, so an IMA load waits until
            // onSizeChanged has recorded a non-zero size; onSizeChanged then loads it if it was
            // deferred.
            if (playerViewWidth != 0 && playerViewHeight != 0) {
                loadImaStream();
            }
        } else if (actionToken != null) {
            try {
                if (isAudioServiceBound) {
                    audioService.load(source, !haveResumePosition, actionToken);
                } else {
                    player.load(source, !haveResumePosition, actionToken);
                }
            } catch (UnsupportedDrmException exception) {
                handleDrmError(exception);
            }
        } else {
            if (isAudioServiceBound) {
                audioService.load(source, !haveResumePosition);
            } else {
                player.load(source, !haveResumePosition);
            }
        }

        Log.d(TAG, "initializePlayer() prepared");
        // analytics is set whenever a player was set up, so this runs after every load.
        analytics.onPrepareMedia(src.url);

        if (previewLoader != null) {
            previewLoader.close();
        }
        // The preview reader is replaced on every load. The PreviewLoader below reads the field on
        // each call, so it always uses the current reader and returns null after release.
        previewLoader = (src.previewUrl != null)
                ? new BIFReader(src.previewUrl)
                : null;

        playerView.setPreviewLoader(src.previewUrl != null
                ? new PreviewLoader() {
            @Override
            public Bitmap getPreviewImage(long position) {
                return (previewLoader != null) ? previewLoader.getImage(position) : null;
            }
        } : null);

        // setup request beacon
        releaseBeacon();
        // releaseBeacon above also stopped both progress chains; they restart on the next READY. A
        // new beacon is built only when the source has a beacon config and starts only once
        // playback is READY and playing.
        if (src.beaconConfig != null) {
            // A numeric id becomes the content id ("1234" gives 1234); an id containing other
            // characters gives 0.
            int contentId = TextUtils.isDigitsOnly(src.id) ? Integer.valueOf(src.id) : 0;
            this.beacon = new BeaconRequester(themedReactContext, player, contentId, src.isLive
                    ? BeaconRequester.PlaybackType.LIVE : BeaconRequester.PlaybackType.VOD,
                    src.beaconConfig.getUrl(), src.beaconConfig.getAuthUrl(), src.beaconConfig.getHeaders());
        }
    }

    /**
     * Builds the ad tag parameters from the IMA map and appends the view size, for example
     * "&pw=1080&ph=608". It converts the validity window from seconds to milliseconds, for example
     * 1,600,000,000.5 s becomes 1,600,000,000,500 ms. Controls and seeking are turned on only for
     * VOD streams, so live IMA streams keep the controls disabled as set in initializePlayer.
     */
    private void loadImaStream() {
        isImaStreamLoaded = true;

        adTagParameters = AdTagParametersHelper.createAdTagParameters(getContext(), imaSrc.getAdTagParametersMap());
        adTagParameters.setCustParams(adTagParameters.getCustParams() +
                "&pw=" + getWidth() + "&ph=" + getHeight());
        ImaSource imaSource = new ImaSourceBuilder(source)
                .setAssetKey(imaSrc.getAssetKey())
                .setContentSourceId(imaSrc.getContentSourceId())
                .setVideoId(imaSrc.getVideoId())
                .setAuthToken(imaSrc.getAuthToken())
                .setDrmParams(actionToken)
                .setAdTagParameters(adTagParameters)
                .setAdTagParametersValidFrom((long) (imaSrc.getStartDate() * 1000))
                .setAdTagParametersValidUntil((long) (imaSrc.getEndDate() * 1000))
                .build();
        if (imaSource.isVod()) {
            exoDorisImaPlayer.enableControls(true);
            exoDorisImaPlayer.setCanSeek(true);
        }
        exoDorisImaWrapper.requestAndPlayAds(imaSource);
    }

    private void handleDrmError(UnsupportedDrmException error) {
        // Only the on-screen message changes; JS receives no error event for this case.
        playerView.setCustomErrorMessage(new PlayerError(DiceLocalizedStrings.getInstance()
                .string(DiceLocalizedStrings.StringId.player_error_message), null));
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Removing before posting keeps a single queued callback if attach happens while one is
        // still pending.
        if (layoutFrameCallback != null) {
            Choreographer.getInstance().removeFrameCallback(layoutFrameCallback);
            Choreographer.getInstance().postFrameCallback(layoutFrameCallback);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (layoutFrameCallback != null) {
            Choreographer.getInstance().removeFrameCallback(layoutFrameCallback);
        }
        // When minimising is supported, the first detach only marks the view as minimised;
        // the player is released on the following detach.
        if (!canMinimise || isMinimised) {
            // Final teardown: releases the player, cancels the loading timeout and stops listening
            // to host lifecycle events, then resets isMinimised for a later attach.
            releasePlayer();
            timeoutHandler.removeCallbacksAndMessages(null);
            themedReactContext.removeLifecycleEventListener(this);
            isMinimised = false;
        } else {
            isMinimised = true;
        }
    }

    /**
     * Tears down in order: the beacon and progress messages, per-player flags, listeners, then the
     * player itself, the analytics integration, the preview reader and the IMA wrapper. Each step
     * is guarded, so a call with nothing loaded only resets flags.
     */
    private void releasePlayer() {
        releaseBeacon();
        adTagParameters = null;
        isImaStreamLoaded = false;
        hasInitialAudioTrackBeenSelected = false;
        if (player != null) {
            player.removeListener(listener);
            player.removeAnalyticsListener(analytics);
            analytics = null;
            // A player owned by the bound audio service is not released here, only unbound, so
            // audio can keep playing; only the reference is dropped.
            if (isAudioServiceBound) {
                themedReactContext.unbindService(serviceConnection);
                isAudioServiceBound = false;
            } else {
                player.release();
            }
            player = null;
        }
        if (cmsdkIntegration != null) {
            cmsdkIntegration = null;
        }
        if (previewLoader != null) {
            previewLoader.close();
            previewLoader = null;
        }
        if (exoDorisImaWrapper != null) {
            exoDorisImaWrapper.release();
            exoDorisImaWrapper = null;
            exoDorisImaPlayer = null;
        }
    }

    /**
     * Also cancels pending progress messages, so no progress reaches JS until startProgressHandler
     * runs on the next READY.
     */
    private void releaseBeacon() {
        if (this.beacon != null) {
            this.beacon.stop();
            this.beacon = null;
        }
        jsProgressHandler.removeMessages(SHOW_JS_PROGRESS);
        nativeProgressHandler.removeMessages(SHOW_NATIVE_PROGRESS);
    }

    /**
     * Each handler reschedules itself only while the player is READY and playing, so this restarts
     * both chains; they stop by themselves otherwise.
     */
    private void startProgressHandler() {
        jsProgressHandler.sendEmptyMessage(SHOW_JS_PROGRESS);
        nativeProgressHandler.sendEmptyMessage(SHOW_NATIVE_PROGRESS);
    }

    /**
     * Entry point for a source from JS. It cancels the loading timeout and chooses the start type:
     * a resumePosition of 0 autoplays with DEFAULT, while any other value, for example 42000,
     * loads paused with RESUME and shows the resume prompt. A null url changes only those states.
     */
    public void setSrc(String url, String id, String extension, String title, VideoType type,
                       boolean isAudioOnly, Map<String, Object> videoInformation, long assetDuration,
                       long resumePosition, boolean shouldPlayOffline, ArrayList<SubtitleTrack> subtitleTracks,
                       String thumbnailUrl, ActionToken actionToken, Map<String, String> headers,
                       Map<String, Object> muxData, BeaconConfig beaconConfig, String previewUrl, String muxAsset, Map<String, Object> imaSrcMap) {
        boolean isLive = type == VideoType.LIVE;
        isLoadingNext = false;
        timeoutHandler.removeCallbacksAndMessages(null);
        this.type = (resumePosition == 0)
                ? StartType.DEFAULT
                : StartType.RESUME;
        if (url != null) {
            // isNewSrc is true only when a previous url existed and differs. On a first load it is
            // false, but the player is null then, so initializePlayer still builds one.
            boolean isMissingSrc = (this.src == null || this.src.url == null);
            boolean isNewSrc = !isMissingSrc && !url.equals(this.src.url);

            // An empty or missing IMA map turns the IMA path off. imaSrc then keeps its old value
            // but is no longer used for loading.
            if (imaSrcMap == null || imaSrcMap.isEmpty()) {
                isImaStream = false;
            } else {
                isImaStream = true;
                imaSrc = new RNImaSource(imaSrcMap);
            }
            // The loosely typed map is turned into a VideoInformation by round-tripping it through
            // Gson JSON.
            VideoInformation deserializedInfo = (videoInformation != null)
                    ? new Gson().fromJson(new Gson().toJson(videoInformation), VideoInformation.class)
                    : null;
            this.src = new RNSource(url, id, extension, title, type, isLive, isAudioOnly, subtitleTracks, thumbnailUrl,
                    headers, muxData, beaconConfig, deserializedInfo, previewUrl, shouldPlayOffline, muxAsset);
            this.actionToken = actionToken;
            // Cleared before the player is set up, so an error that the set-up shows stays.
            playerView.setCustomErrorMessage(null);

            // Audio-only playback releases this view's own player unless it already belongs to the
            // service. It starts the foreground service if it is not running and binds to it;
            // onServiceConnected then calls initializePlayer.
            if (isAudioOnly) {
                if (!isAudioServiceBound) {
                    releasePlayer();
                }
                Intent intent = new Intent(themedReactContext, AudioService.class);
                if (!isAudioServiceRunning(themedReactContext)) {
                    Util.startForegroundService(themedReactContext, intent);
                }
                themedReactContext.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                // Any other source stops a running audio service before this view builds its own
                // player.
                if (isAudioServiceRunning(themedReactContext)) {
                    Intent intent = new Intent(themedReactContext, AudioService.class);
                    themedReactContext.stopService(intent);
                }
                initializePlayer(isNewSrc, resumePosition);
            }

            // Setup UI
            playerView.setTitle(this.src.title);
            playerView.setLive(this.src.isLive);
            playerView.setAudioOnly(this.src.isAudioOnly);
            playerView.setVideoInfo(this.src.videoInfo);

            // UP_NEXT cannot occur here, since this method sets only DEFAULT or RESUME.
            switch (this.type) {
                case DEFAULT:
                    playerView.showDefault();
                    break;
                case RESUME:
                    playerView.showResume(resumePosition, assetDuration);
                    break;
            }
        }
    }

    /**
     * Reports a failed source request. The player is stopped rather than released, the message is
     * shown with the controls visible, and JS receives the code as the exception message.
     */
    public void setSrcError(int errorCode, String message) {
        playerStop();
        timeoutHandler.removeCallbacksAndMessages(null);

        playerView.showRequestLoading(false);
        playerView.setCustomErrorMessage(new PlayerError(message, null));
        playerView.showController();
        eventEmitter.error(message, new Exception(Integer.toString(errorCode)));
    }

    /**
     * Stops playback and shows the beacon's translated message, falling back to the generic
     * message when the translation is empty. JS receives the beacon's description and numeric
     * code.
     */
    private void onBeaconError(BeaconError error) {
        playerStop();

        DiceLocalizedStrings localizedStrings = DiceLocalizedStrings.getInstance();
        BeaconError.Info info = error.getInfo();
        String message = localizedStrings.string(info.getTranslation());
        message = TextUtils.isEmpty(message) ? localizedStrings.string(
                DiceLocalizedStrings.StringId.player_error_message) : message;

        String errorCode = Integer.toString(error.getInfo().getCode());
        eventEmitter.error(error.getInfo().getDescription(), new Exception(errorCode));
        playerView.setCustomErrorMessage(new PlayerError(message, info.getDescription()));
    }

    /**
     * Milliseconds to wait for JS to answer a play-next request; the default is 30 seconds.
     */
    private long loadingTimeout = 30 * 1000;
    /**
     * Any message fires the timeout as a source error with code -1. Every path that answers or
     * abandons the request removes all of its messages.
     */
    private Handler timeoutHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            Log.e(TAG, "play next request timeout");
            setSrcError(-1, DiceLocalizedStrings.getInstance()
                    .string(DiceLocalizedStrings.StringId.player_error_message));
            return true;
        }
    });

    public void setLoadingNextTimeout(long timeout) {
        this.loadingTimeout = timeout;
    }

    /**
     * Bound to the looper of the thread that constructs the view. It sends progress only while
     * READY and playing, and the chain ends as soon as that stops holding.
     */
    private final Handler jsProgressHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == SHOW_JS_PROGRESS && player != null && player.getPlaybackState() == Player.STATE_READY && player.getPlayWhenReady()) {
                long position = player.getCurrentPosition();
                // Buffered duration is estimated from the percentage: 40% of a 600,000 ms duration
                // gives 240,000 ms.
                long bufferedDuration = (player.getBufferedPercentage() * player.getDuration()) / 100L;

                if (src.isLive) {
                    Timeline timeline = player.getCurrentTimeline();
                    if (!timeline.isEmpty()) {
                        Timeline.Period period = timeline.getPeriod(player.getCurrentPeriodIndex(), new Timeline.Period());
                        // For live sources the period's offset within the window is subtracted
                        // from the position, so JS gets a position measured within the live
                        // window.
                        long windowStartTimeMs = period.getPositionInWindowMs();
                        position -= windowStartTimeMs;
                    }
                } else {
                    // VOD content counts as about to end within the last 10 seconds. For example,
                    // with a duration of 600,000 ms and a position of 592,000 ms, 8,000 ms remain,
                    // so the flag is true.
                    boolean isAboutToEnd = player.getDuration() - position <= 10000;
                    eventEmitter.videoAboutToEnd(isAboutToEnd);
                }

                eventEmitter.progressChanged(position, bufferedDuration, player.getDuration());

                // Removing before sending keeps only one queued message, even when
                // startProgressHandler also queued one.
                this.removeMessages(SHOW_JS_PROGRESS);
                sendMessageDelayed(obtainMessage(SHOW_JS_PROGRESS), Math.round(jsProgressUpdateInterval));
            }
        }
    };

    /**
     * Polls every 250 ms while playing. Apart from rescheduling itself, it only acts for live IMA
     * streams.
     */
    private final Handler nativeProgressHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == SHOW_NATIVE_PROGRESS && player != null && player.getPlaybackState() == Player.STATE_READY && player.getPlayWhenReady()) {
                long position = player.getCurrentPosition();

                if (src.isLive && isImaStream) {
                    Timeline timeline = player.getCurrentTimeline();
                    if (!timeline.isEmpty()) {
                        Timeline.Window window = timeline.getWindow(player.getCurrentWindowIndex(), new Timeline.Window());
                        long windowStartTimeMs = window.windowStartTimeMs;
                        // Adds the window's wall-clock start to get an absolute time; the long
                        // division then drops the fraction, so 1,600,000,030,900 ms becomes
                        // 1,600,000,030 s.
                        position += windowStartTimeMs;
                        double secondsPosition = position / 1000;
                        // Outside the validity window of the current ad parameters, JS is asked
                        // for new ones every 250 ms, until replaceAdTagParameters supplies a range
                        // that covers the position. For example, with a start of 1000, an end of
                        // 2000 and a position of 2001, a request is sent.
                        if (secondsPosition < imaSrc.getStartDate() || secondsPosition > imaSrc.getEndDate()) {
                            eventEmitter.requireAdParameters(secondsPosition, false);
                        }
                    }
                }

                this.removeMessages(SHOW_NATIVE_PROGRESS);
                sendMessageDelayed(obtainMessage(SHOW_NATIVE_PROGRESS),
                        Math.round(NATIVE_PROGRESS_UPDATE_INTERVAL));
            }
        }
    };

    /**
     * Keeps the full-screen state and toggles the immersive system UI flags on playerView,
     * starting from its current flags.
     */
    public void setIsFullScreen(boolean isFullScreen) {
        this.isFullScreen = isFullScreen;
        playerView.setIsFullScreen(isFullScreen);
        int uiOptions = playerView.getSystemUiVisibility();
        if (isFullScreen) {
            hideSystemUI(uiOptions);
        } else {
            showSystemUI(uiOptions);
        }
    }

    public void setIsAnnotationsOn(boolean isAnnotationsOn) {
        this.isAnnotationsOn = isAnnotationsOn;
        playerView.setAnnotationsEnabled(isAnnotationsOn);
    }

    public void setIsStatsOpen(boolean isStatsOpen) {
        this.isStatsOpen = isStatsOpen;
        playerView.setIsStatsOpen(isStatsOpen);
    }

    public void setIsJSOverlayShown(boolean jsOverlayShown) {
        playerView.setIsOverlayShown(jsOverlayShown);
    }

    public void setCanMinimise(boolean canMinimise) {
        // Also decides in onDetachedFromWindow whether a detach releases the player or only marks
        // the view minimised.
        this.canMinimise = canMinimise;
        playerView.setCanMinimise(canMinimise);
    }

    /**
     * Replaces the playlist data and listener. When position is
     * PlayListData.UNDEFINED_CURRENT_INDEX, the previous playlistPosition is kept.
     */
    public void setPlaylist(long nextEpisodesId, List<PlayListItem> list, int position, boolean hasNext) {
        playListData = new PlayListData(list, position, hasNext);
        if (position != PlayListData.UNDEFINED_CURRENT_INDEX) {
            playlistPosition = position;
        }
        playerView.setPlaylist(playListData, new DcePlayListWidget.DcePlayListListener() {
            @Override
            public void onItemClicked(int position) {
                Log.d("TEST", "onItemClicked() position = " + position);
                // A tapped item is fetched through the same path as the up-next overlay.
                requestPlayNextSource(position);
            }

            @Override
            public void onMoreItemsRequired() {
                Log.d("TEST", "onMoreItemsRequired()");
                requestNextPlaylistPage();
            }
        });
    }

    public void setAnnotations(List<Annotation> annotations) {
        playerView.setAnnotations(annotations);
    }

    /**
     * Shows the title, poster image and spinner before JS sends the full source through setSrc.
     */
    public void setPartialVideoInformation(String title, String imageUri) {
        playerView.setTitle(title);
        playerView.setImage(imageUri);
        playerView.showRequestLoading(true);
    }

    private PlayerButtonsVisibility buttonsVisibility;

    public void setButtonsVisibility(PlayerButtonsVisibility buttonsVisibility) {
        this.buttonsVisibility = buttonsVisibility;
        handleButtonsVisibilityChange();
    }

    /**
     * Recomputes the buttons from the last JS settings and the current measured size;
     * onSizeChanged calls it again after each resize.
     */
    private void handleButtonsVisibilityChange() {
        int width = getMeasuredWidth();
        int height = getMeasuredHeight();
        // Exact float equality means only sizes with exactly 16:9 ratio, such as 1920x1080, count;
        // in that case the zoom button is forced off.
        boolean is16_9 = height > 0 && (Float.valueOf(width) / Float.valueOf(height) == 16F / 9F);
        // In the 16:9 case the zoom button is forced off and every other flag is copied; otherwise
        // the JS settings are passed on unchanged, even when null.
        if (is16_9 && buttonsVisibility != null) {
            playerView.setButtonsVisibility(new PlayerButtonsVisibility(
                    buttonsVisibility.isBackEnabled(),
                    buttonsVisibility.isInfoEnabled(),
                    buttonsVisibility.isFullScreenEnabled(),
                    buttonsVisibility.isFavouriteEnabled(),
                    buttonsVisibility.isSettingsEnabled(),
                    false,
                    buttonsVisibility.isStatsEnabled()));
        } else {
            playerView.setButtonsVisibility(buttonsVisibility);
        }
    }

    public void applyTranslations() {
        playerView.applyTranslations();
    }

    public void pause() {
        // Acts only on a playing player, so a call with no player or while paused does nothing.
        if (player != null && player.isPlaying()) {
            player.pause();
        }
    }

    public void play() {
        if (player != null && !player.isPlaying()) {
            // Starts playback only when the player is paused.
            player.play();
        }
    }

    /**
     * Updates the ad parameters of a running IMA stream. A missing start date means no lower bound
     * and a missing end date means no upper bound. Nothing happens unless the range differs from
     * the stored one; the wrapper then gets the new parameters with the view size appended and the
     * dates converted from seconds to milliseconds.
     */
    public void replaceAdTagParameters(Map<String, Object> newValues) {
        if (newValues == null || exoDorisImaWrapper == null) {
            return;
        }
        double startDate = (newValues.get(KEY_START_DATE) != null)
                ? (double) newValues.get(KEY_START_DATE)
                : Long.MIN_VALUE;

        double endDate = (newValues.get(KEY_END_DATE) != null)
                ? (double) newValues.get(KEY_END_DATE)
                : Long.MAX_VALUE;

        if (imaSrc.getStartDate() != startDate || imaSrc.getEndDate() != endDate) {
            Map adTagParametersValue = (Map) newValues.get(KEY_AD_TAG_PARAMETERS);
            AdTagParameters newAdTagParameters = AdTagParametersHelper.createAdTagParameters(getContext(), adTagParametersValue);
            newAdTagParameters.setCustParams(newAdTagParameters.getCustParams() +
                    "&pw=" + getWidth() + "&ph=" + getHeight());
            // The stored IMA source is updated too, so the native progress handler checks
            // positions against the new range.
            imaSrc.replaceAdTagParameters(adTagParametersValue, startDate, endDate);
            exoDorisImaWrapper.replaceAdTagParameters(newAdTagParameters, (long) (startDate * 1000), (long) (endDate * 1000));
        }

    }

    public void setBackListener(DicePlayerView.ControlsListener controlsListener) {
        // Uses the same setControlsListener call that the constructor uses for its JS-forwarding
        // listener.
        playerView.setControlsListener(controlsListener);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (player != null) {
            // On every layout the player is pointed at playerView's current video surface.
            player.setVideoSurfaceView(playerView.getVideoSurfaceView());
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        Log.d(TAG, "onSizeChanged()" + w + " " + h);
        // The size is recorded for initializePlayer, which defers IMA loading until both values
        // are non-zero.
        playerViewWidth = w;
        playerViewHeight = h;
        // Completes an IMA load that initializePlayer deferred because the view had no size yet.
        if (isImaStream && !isImaStreamLoaded && exoDorisImaWrapper != null) {
            loadImaStream();
        }
        handleButtonsVisibilityChange();
    }

    @Override
    public void onHostResume() {
        // Only undoes a pause made by onHostPause; while the audio service owns the player,
        // backgrounding is left alone so audio keeps playing.
        if (isInBackground && (!isAudioServiceBound)) {
            isInBackground = false;
            playerView.onResume();
            play();
        }
    }

    @Override
    public void onHostPause() {
        // While the audio service owns playback, nothing is paused, so audio continues in the
        // background.
        if (!isAudioServiceBound) {
            isInBackground = true;
            playerView.onPause();
            pause();
        }
    }

    @Override
    public void onHostDestroy() {
        // no op
    }

    private void hideSystemUI(int uiOptions) {
        // Enter sticky immersive mode, hiding the status and navigation bars.
        playerView.setSystemUiVisibility(uiOptions
                | View.SYSTEM_UI_FLAG_LOW_PROFILE
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
    }

    private void showSystemUI(int uiOptions) {
        // Clear the flags set in hideSystemUI.
        playerView.setSystemUiVisibility(uiOptions
                & ~View.SYSTEM_UI_FLAG_LOW_PROFILE
                & ~View.SYSTEM_UI_FLAG_FULLSCREEN
                & ~View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                & ~View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                & ~View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                & ~View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
    }
}
