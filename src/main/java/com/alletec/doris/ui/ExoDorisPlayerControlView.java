/*
 * Extends the ExoPlayer player control view with optional buttons (favorite, watchlist, more
 * videos, replay, info, stats, EPG, subtitles, audio language), a live and DVR layout, and popup
 * lists for picking text and audio tracks. Layout attributes and public setters store flags and
 * content in fields, and each setter calls an update method that pushes that state into the views;
 * updateAll reapplies the stored state when the player changes, on attach and on show. The nested
 * ComponentListener receives clicks, focus changes, popup dismissals and track changes, and sends
 * them to the popup display methods or to the host's ExoDorisPlayerControlViewListener. Progress
 * updates from the base view drive the DVR flag, play/pause visibility and the behind-live-edge
 * styling, while scrub callbacks move a remaining-time label along the time bar. While a popup
 * flag or the more-videos flag is set, the show timeout is zero, so the controls stay on screen.
 */
package com.alletec.doris.ui;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alletec.doris.ExoDoris;
import com.alletec.doris.ui.entity.Labels;
import com.alletec.doris.ui.entity.VideoTile;
import com.alletec.doris.ui.trackselection.AudioTrackSelectionAdapter;
import com.alletec.doris.ui.trackselection.ExoDorisTrackNameProvider;
import com.alletec.doris.ui.trackselection.TextTrackSelectionAdapter;
import com.alletec.doris.ui.trackselection.TrackInfo;
import com.alletec.doris.ui.trackselection.TrackSelectionAdapter;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.source.TrackGroup;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.MappingTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelection;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.ui.DefaultTimeBar;
import com.google.android.exoplayer2.ui.PlayerControlView;
import com.google.android.exoplayer2.ui.TimeBar;
import com.google.android.exoplayer2.ui.TrackNameProvider;
import com.google.android.exoplayer2.util.Assertions;
import com.google.android.exoplayer2.util.Util;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Formatter;
import java.util.List;
import java.util.Locale;

/**
 * Registers itself as the base view's progress listener at the end of the constructor and as a
 * scrub listener on the time bar, so progress and scrubbing reach this class directly rather than
 * through ComponentListener.
 */
@SuppressWarnings({"unused", "deprecation", "WeakerAccess"})
public class ExoDorisPlayerControlView extends PlayerControlView
		implements PlayerControlView.ProgressUpdateListener, TimeBar.OnScrubListener {
	
	// Pixel offset added to each popup's negative height when it is shown as a drop-down from this
	// view, so the popup sits above the bottom controls; in the size limits it is subtracted, and
	// since it is negative that raises the maximum popup height by 145.
	private static final int BASE_Y_OFFSET_FOR_POPUP_WINDOWS = -145;
	// Gap from the live edge, in milliseconds, beyond which the UI counts as behind live: with a
	// duration of 600000 and a position of 570000 the gap is 30000, above 25000, so the
	// behind-live styling applies.
	private static final int LIVE_BUFFER_MILLISECONDS = 25000;
	
	// flags ---------------------------------------------------------------------------------------
	// show and hide UI elements
	private boolean showFavoriteButton = false;
	private boolean showMoreVideosButton = false;
	private boolean showWatchlistButton = false;
	private boolean showReplayButton = false;
	// Info, subtitle and audio language default to shown, but each also needs content before it
	// appears: a non-null description, at least one text track, or at least two audio tracks.
	private boolean showInfoButton = true;
	private boolean showStatsButton = false;
	private boolean showEpgButton = false;
	private boolean showSubtitleButton = true;
	private boolean showAudioLanguageButton = true;
	
	// non UI
	private boolean isFavorite;
	// Set only through setIsLive; together with hasDvrWindow it picks one of the three layouts in
	// updateLiveUi.
	private boolean isLive;
	// Mirrors player.isCurrentWindowSeekable() on each progress update; only a change re-runs
	// updateLiveUi.
	private boolean hasDvrWindow;
	// updateNavigation does nothing while this is false, so flags set before attachment are
	// applied by the updateAll in onAttachedToWindow.
	private boolean isAttachedToWindow;
	// These three popup flags are set when the matching popup is shown and are cleared together by
	// any popup dismissal; they feed updateControllerVisibility.
	private boolean isInfoPopupWindowVisible;
	private boolean isSubtitlePopupWindowVisible;
	private boolean isAudioLanguagePopupWindowVisible;
	private boolean isMoreVideosViewVisible;
	// While true, progress updates leave the live-edge styling to the scrub callbacks, which use
	// the scrubbed position instead of the playback position.
	private boolean isScrubbing;
	// Last requested play/pause visibility, reapplied on every progress update because the base
	// view may show one of the two buttons again.
	private boolean showPlayPauseButton = true;
	
	// widgets -------------------------------------------------------------------------------------
	private final TextView liveTextView;
	private final TextView positionTextView;
	private final TextView scrubPositionTextView;
	private final TextView timeSeparatorTextView;
	private final TextView durationTextView;
	
	private final ImageView liveIndicatorImageView;
	private final ImageView channelLogoImageView;
	
	private final ConstraintLayout liveConstraintLayout;
	private final ConstraintLayout playerControlsConstraintLayout;
	
	// Label-carrying buttons with a separate focused icon; they are looked up by id and may be
	// absent from the layout, so their uses are null-checked.
	private final IconButton favoriteButton;
	private final IconButton watchlistButton;
	private final IconButton moreVideosButton;
	
	// These use the standard ExoPlayer control ids, so the base view also finds and drives these
	// same buttons.
	private final ImageButton previousButton;
	private final ImageButton nextButton;
	private final ImageButton playButton;
	private final ImageButton pauseButton;
	private final ImageButton fastForwardButton;
	private final ImageButton rewindButton;
	
	private final ImageButton replayButton;
	private final ImageButton infoButton;
	private final ImageButton statsButton;
	private final ImageButton epgButton;
	private final ImageButton subtitleButton;
	private final ImageButton audioLanguageButton;
	
	private final TextView titleTextView;
	
	// Panel holding three video tiles and a more-videos area; the more-videos button toggles it,
	// and focus on a watched control hides it.
	private final MoreVideosView moreVideosView;
	// Taken from moreVideosView in the constructor; a click on it goes to
	// listener.onMoreVideosButtonClicked, not to the panel toggle.
	private ConstraintLayout moreVideosConstraintLayout;
	
	// needed while engaging more videos
	private VideoTileView videoTileView1;
	private VideoTileView videoTileView2;
	private VideoTileView videoTileView3;
	
	// Found by the standard exo_progress id; this class adds itself as a scrub listener next to
	// the base view's own.
	private final DefaultTimeBar timeBar;
	
	// constants and misc vars ---------------------------------------------------------------------
	private final float buttonAlphaEnabled;
	private final float buttonAlphaDisabled;
	
	// Reused buffer and formatter for Util.getStringForTime when the scrub label text is built.
	private final StringBuilder formatBuilder;
	private final Formatter formatter;
	
	// Single object used for player events, clicks, focus changes and popup dismissals; onClick
	// tells sources apart by comparing view references.
	private final ComponentListener componentListener;
	
	// Same object the base view gets in setPlayer, held as ExoDoris so getTrackSelector can be
	// reached.
	private @Nullable ExoDoris player;
	
	// Non-null only while the player's selector is a DefaultTrackSelector; when null the track
	// adapters stay cleared and the subtitle and audio buttons hide.
	private @Nullable DefaultTrackSelector trackSelector;
	
	// popup windows general
	private int popupWindowMargin;
	
	// Both may come from layout attributes; a null description keeps the info button hidden.
	private String title = null;
	private String description = null;
	// Loaded with Picasso on each updateAll; setChannelLogo ignores null, so once set it cannot be
	// cleared through the setter.
	private String channelLogoUrl;
	// Receives tile, favorite, watchlist, EPG, stats and more-videos events; while null those
	// clicks are dropped.
	private ExoDorisPlayerControlViewListener listener;
	
	// track windows
	private TrackSelectionAdapter textTrackSelectionAdapter;
	private TrackSelectionAdapter audioTrackSelectionAdapter;
	
	// Inflated from track_list and wrapped in a popup; the view stays the popup's content and only
	// its adapter is swapped on display.
	private RecyclerView subtitleView;
	private PopupWindow subtitleWindow;
	
	private RecyclerView audioLanguageView;
	private PopupWindow audioLanguageWindow;
	
	// Passed to the more-videos panel by setMoreVideosTiles; its null-ness also decides
	// showMoreVideosButton.
	private VideoTile[] videoTiles;
	
	// info window
	private int infoWindowWidth;
	private LinearLayout infoView;
	private PopupWindow infoWindow;
	private TextView infoTitleTextView;
	private TextView infoDescriptionTextView;
	
	private TrackNameProvider trackNameProvider;
	// Localized strings for content descriptions and button labels; while null the layout's own
	// texts stay in place.
	private Labels labels;
	
	// Delegates down to the four-argument constructor with no attributes.
	public ExoDorisPlayerControlView(Context context) {
		this(context, null);
	}
	
	public ExoDorisPlayerControlView(Context context,@Nullable AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	// Passes attrs a second time as the playback attributes, so the custom show flags, title and
	// description are read from the same attribute set.
	public ExoDorisPlayerControlView(Context context,@Nullable AttributeSet attrs, int defStyleAttr) {
		this(context, attrs, defStyleAttr, attrs);
	}
	
	// The base constructor inflates the controller layout first, which is why findViewById works
	// here; this then reads custom attributes, binds views by id, wires listeners, builds the two
	// track popups and the info popup, and registers for layout changes and progress updates.
	public ExoDorisPlayerControlView(Context context,
	                                 @Nullable AttributeSet attrs,
	                                 int defStyleAttr,
	                                 @Nullable AttributeSet playbackAttrs) {
		super(context, attrs, defStyleAttr, playbackAttrs);
		
		if (playbackAttrs != null) {
			// Each read falls back to the field's initial value, so a missing attribute keeps that
			// default; the TypedArray is recycled in finally even if a read throws.
			TypedArray a = context.getTheme().obtainStyledAttributes(playbackAttrs,
					R.styleable.ExoDorisPlayerControlView, 0, 0);
			try {
				showFavoriteButton = a.getBoolean(R.styleable.ExoDorisPlayerControlView_show_favorite_button, showFavoriteButton);
				showMoreVideosButton = a.getBoolean(R.styleable.ExoDorisPlayerControlView_show_more_videos_button, showMoreVideosButton);
				showWatchlistButton = a.getBoolean(R.styleable.ExoDorisPlayerControlView_show_watchlist_button, showWatchlistButton);
				showReplayButton = a.getBoolean(R.styleable.ExoDorisPlayerControlView_show_replay_button, showReplayButton);
				showInfoButton = a.getBoolean(R.styleable.ExoDorisPlayerControlView_show_info_button, showInfoButton);
				showStatsButton = a.getBoolean(R.styleable.ExoDorisPlayerControlView_show_stats_button, showStatsButton);
				showEpgButton = a.getBoolean(R.styleable.ExoDorisPlayerControlView_show_epg_button, showEpgButton);
				showSubtitleButton = a.getBoolean(R.styleable.ExoDorisPlayerControlView_show_subtitle_button, showSubtitleButton);
				showAudioLanguageButton = a.getBoolean(R.styleable.ExoDorisPlayerControlView_show_audio_language_button, showAudioLanguageButton);
				
				// getString returns null when the attribute is absent; a missing description keeps
				// the info button hidden until setDescription.
				title = a.getString(R.styleable.ExoDorisPlayerControlView_title);
				description = a.getString(R.styleable.ExoDorisPlayerControlView_description);
			} finally {
				a.recycle();
			}
		}
		
		favoriteButton = findViewById(R.id.favoriteButton);
		moreVideosButton = findViewById(R.id.moreVideosButton);
		watchlistButton = findViewById(R.id.watchlistButton);
		
		previousButton = findViewById(R.id.exo_prev);
		nextButton = findViewById(R.id.exo_next);
		playButton = findViewById(R.id.exo_play);
		pauseButton = findViewById(R.id.exo_pause);
		fastForwardButton = findViewById(R.id.exo_ffwd);
		rewindButton = findViewById(R.id.exo_rew);
		
		replayButton = findViewById(R.id.replayButton);
		infoButton = findViewById(R.id.infoButton);
		statsButton = findViewById(R.id.statsButton);
		epgButton = findViewById(R.id.epgButton);
		subtitleButton = findViewById(R.id.subtitleButton);
		audioLanguageButton = findViewById(R.id.languageButton);
		
		// hide the next and previous buttons
		setShowNextButton(false);
		setShowPreviousButton(false);
		
		// Explicit starting state: listener, logo, labels and tiles stay empty until the host
		// calls the setters.
		listener = null;
		channelLogoUrl = null;
		labels = null;
		videoTiles = null;
		
		isFavorite = false;
		isLive = false;
		hasDvrWindow = false;
		isInfoPopupWindowVisible = false;
		isSubtitlePopupWindowVisible = false;
		isAudioLanguagePopupWindowVisible = false;
		isMoreVideosViewVisible = false;
		isScrubbing = false;
		
		// Created before the wiring below, which hands this one object to the click, focus and
		// dismiss registrations.
		componentListener = new ComponentListener();
		
		formatBuilder = new StringBuilder();
		// The default locale is captured once, here, for all later scrub label formatting.
		formatter = new Formatter(formatBuilder, Locale.getDefault());
		
		playerControlsConstraintLayout = findViewById(R.id.playerControlsConstraintLayout);
		
		channelLogoImageView = findViewById(R.id.channelLogoImageView);
		
		titleTextView = findViewById(R.id.titleTextView);
		
		durationTextView = findViewById(R.id.exo_duration);
		positionTextView = findViewById(R.id.exo_position);
		scrubPositionTextView = findViewById(R.id.scrubPositionTextView);
		timeSeparatorTextView = findViewById(R.id.timeSeparatorTextView);
		
		liveConstraintLayout = findViewById(R.id.liveConstraintLayout);
		liveTextView = findViewById(R.id.liveTextView);
		liveIndicatorImageView = findViewById(R.id.liveIndicatorImageView);
		
		moreVideosView = findViewById(R.id.moreVideosView);
		
		timeBar = findViewById(R.id.exo_progress);
		
		// Focus on the time bar hides the more-videos panel through
		// ComponentListener.onFocusChange, while scrub events come to this class.
		if (timeBar != null) {
			timeBar.setOnFocusChangeListener(componentListener);
			timeBar.addListener(this);
		}
		
		// wire up click listeners
		if (favoriteButton != null) {
			favoriteButton.setOnClickListener(componentListener);
		}
		
		if (moreVideosButton != null) {
			moreVideosButton.setOnClickListener(componentListener);
		}
		
		if (watchlistButton != null) {
			watchlistButton.setOnClickListener(componentListener);
		}
		
		// setup focus
		if (previousButton != null) {
			previousButton.setOnFocusChangeListener(componentListener);
		}
		
		if (nextButton != null) {
			nextButton.setOnFocusChangeListener(componentListener);
		}
		
		if (playButton != null) {
			playButton.setOnFocusChangeListener(componentListener);
		}
		
		if (pauseButton != null) {
			pauseButton.setOnFocusChangeListener(componentListener);
		}
		
		if (fastForwardButton != null) {
			fastForwardButton.setOnFocusChangeListener(componentListener);
		}
		
		if (rewindButton != null) {
			rewindButton.setOnFocusChangeListener(componentListener);
		}
		
		// wire up click listeners and focus change listeners
		if (replayButton != null) {
			replayButton.setOnClickListener(componentListener);
			replayButton.setOnFocusChangeListener(componentListener);
		}
		
		if (infoButton != null) {
			infoButton.setOnClickListener(componentListener);
			infoButton.setOnFocusChangeListener(componentListener);
		}
		
		if (statsButton != null) {
			statsButton.setOnClickListener(componentListener);
			statsButton.setOnFocusChangeListener(componentListener);
		}
		
		if (epgButton != null) {
			epgButton.setOnClickListener(componentListener);
			epgButton.setOnFocusChangeListener(componentListener);
		}
		
		if (subtitleButton != null) {
			subtitleButton.setOnClickListener(componentListener);
			subtitleButton.setOnFocusChangeListener(componentListener);
		}
		
		if (audioLanguageButton != null) {
			audioLanguageButton.setOnClickListener(componentListener);
			audioLanguageButton.setOnFocusChangeListener(componentListener);
		}
		
		// more videos view
		if (moreVideosView != null) {
			// Each tile is registered for clicks, and onClick recognizes a tile by reference
			// against these three fields.
			videoTileView1 = moreVideosView.getVideoTile1();
			
			if (videoTileView1 != null) {
				videoTileView1.setOnClickListener(componentListener);
			}
			
			videoTileView2 = moreVideosView.getVideoTile2();
			
			if (videoTileView2 != null) {
				videoTileView2.setOnClickListener(componentListener);
			}
			
			videoTileView3 = moreVideosView.getVideoTile3();
			
			if (videoTileView3 != null) {
				videoTileView3.setOnClickListener(componentListener);
			}
			
			moreVideosConstraintLayout = moreVideosView.getMoreVideosConstraintLayout();
			
			if (moreVideosConstraintLayout != null) {
				moreVideosConstraintLayout.setOnClickListener(componentListener);
			}
		}
		
		Resources resources = context.getResources();
		
		//noinspection NumericCast
		buttonAlphaEnabled = (float) resources.getInteger(R.integer.media_button_opacity_percentage_enabled) / 100.0f;
		//noinspection NumericCast
		buttonAlphaDisabled = (float) resources.getInteger(R.integer.media_button_opacity_percentage_disabled) / 100.0f;
		
		popupWindowMargin = resources.getDimensionPixelSize(R.dimen.track_list_window_margin);
		
		textTrackSelectionAdapter = new TextTrackSelectionAdapter();
		audioTrackSelectionAdapter = new AudioTrackSelectionAdapter();
		
		// Inflated without a parent, so the popup rather than a layout sizes it;
		// updateSubtitleWindowSize later sets the width and height from a manual measure.
		subtitleView = (RecyclerView) LayoutInflater.from(context).inflate(R.layout.track_list, null);
		subtitleView.setAdapter(textTrackSelectionAdapter);
		subtitleView.setLayoutManager(new LinearLayoutManager(getContext()));
		
		// The final true makes the popup focusable so key navigation can enter the list; its
		// dismissal clears the popup flags.
		subtitleWindow = new PopupWindow(subtitleView, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, true);
		subtitleWindow.setOnDismissListener(componentListener);
		
		audioLanguageView = (RecyclerView) LayoutInflater.from(context).inflate(R.layout.track_list, null);
		audioLanguageView.setAdapter(audioTrackSelectionAdapter);
		audioLanguageView.setLayoutManager(new LinearLayoutManager(getContext()));
		
		audioLanguageWindow = new PopupWindow(audioLanguageView, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, true);
		audioLanguageWindow.setOnDismissListener(componentListener);
		
		infoWindowWidth = resources.getDimensionPixelOffset(R.dimen.doris_info_window_width);
		infoView = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.info_window, null);
		
		// Created non-focusable, unlike the two track popups, so focus is not moved into the info
		// text.
		infoWindow = new PopupWindow(infoView, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, false);
		infoWindow.setOnDismissListener(componentListener);
		
		// If the info layout lacks these ids the fields stay null, and the title and description
		// updates skip them.
		if (infoView != null) {
			infoTitleTextView = infoView.findViewById(R.id.infoTitleTextView);
			infoDescriptionTextView = infoView.findViewById(R.id.infoDescriptionTextView);
		}
		
		trackNameProvider = new ExoDorisTrackNameProvider(getResources());
		
		// Layout changes go to onLayoutChange, which keeps an open subtitle popup sized and placed
		// after a resize.
		addOnLayoutChangeListener((view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> onLayoutChange(view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom));
		
		// Makes onProgressUpdate run on each progress tick of the base view.
		setProgressUpdateListener(this);
	}
	
	// Calls the base first so it moves its own listener, then checks that it runs on the main
	// thread with a main-looper player, swaps ComponentListener and derives the track selector.
	// Passing the same player again returns before updateAll. The cast requires any non-null
	// player to be an ExoDoris.
	@Override
	public void setPlayer(Player player) {
		super.setPlayer(player);
		
		// CHECKSTYLE IGNORE check FOR 1 LINE
		Assertions.checkState(Looper.myLooper() == Looper.getMainLooper());
		Assertions.checkArgument(player == null || player.getApplicationLooper() == Looper.getMainLooper());
		
		if (this.player == player) {
			return;
		}
		
		if (this.player != null) {
			this.player.removeListener(componentListener);
		}
		
		this.player = (ExoDoris) player;
		
		if (this.player != null) {
			this.player.addListener(componentListener);
		}
		
		// The instanceof test leaves trackSelector null for a null player or any other selector
		// type.
		trackSelector = (this.player != null) && (this.player.getTrackSelector() instanceof DefaultTrackSelector) ? this.player.getTrackSelector() : null;
		
		updateAll();
	}
	
	// Runs on every layout pass but acts only when this view's size changed while the subtitle
	// popup is showing: it resizes the popup, puts its right edge popupWindowMargin inside this
	// view's right edge and its bottom popupWindowMargin above the anchor's bottom. For example, a
	// 1920-wide view, a 400-wide popup and a 24 margin give xOffset 1496.
	private void onLayoutChange(View v,
	                            int left,
	                            int top,
	                            int right,
	                            int bottom,
	                            int oldLeft,
	                            int oldTop,
	                            int oldRight,
	                            int oldBottom) {
		int width = right - left;
		int height = bottom - top;
		int oldWidth = oldRight - oldLeft;
		int oldHeight = oldBottom - oldTop;
		
		if ((width != oldWidth) || (height != oldHeight)) {
			if (subtitleWindow.isShowing()) {
				updateSubtitleWindowSize();
				
				int xOffset = getWidth() - subtitleWindow.getWidth() - popupWindowMargin;
				int yOffset = -subtitleWindow.getHeight() - popupWindowMargin;
				
				// Width and height of -1 keep the sizes just set by updateSubtitleWindowSize.
				subtitleWindow.update(v, xOffset, yOffset, -1, -1);
			}
		}
	}
	
	// The flag is set before updateAll so updateNavigation is no longer skipped on this pass.
	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		
		isAttachedToWindow = true;
		
		updateAll();
	}
	
	@Override
	public void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		
		isAttachedToWindow = false;
	}
	
	// Clears both adapters, then, with a player and DefaultTrackSelector, walks every renderer of
	// the current mapped track info, collecting text and audio entries together with the renderer
	// indices they came from; other renderer types are skipped. With no mapped info yet, both
	// adapters stay cleared, which hides the subtitle and audio buttons.
	private void initTrackSelectionAdapter() {
		textTrackSelectionAdapter.clear();
		audioTrackSelectionAdapter.clear();
		
		if ((player != null) && (trackSelector != null)) {
			MappingTrackSelector.MappedTrackInfo mappedTrackInfo = trackSelector.getCurrentMappedTrackInfo();
			
			if (mappedTrackInfo == null) {
				return;
			}
			
			List<TrackInfo> textTrackInfos = new ArrayList<>();
			List<TrackInfo> audioTrackInfos = new ArrayList<>();
			
			List<Integer> textRendererIndices = new ArrayList<>();
			List<Integer> audioRendererIndices = new ArrayList<>();
			
			for (int rendererIndex = 0; rendererIndex < mappedTrackInfo.getRendererCount(); rendererIndex++) {
				// text tracks
				if (mappedTrackInfo.getRendererType(rendererIndex) == C.TRACK_TYPE_TEXT) {
					gatherTrackInfoForAdapter(mappedTrackInfo, rendererIndex, textTrackInfos);
					textRendererIndices.add(rendererIndex);
				}
				// audio tracks
				else if (mappedTrackInfo.getRendererType(rendererIndex) == C.TRACK_TYPE_AUDIO) {
					gatherTrackInfoForAdapter(mappedTrackInfo, rendererIndex, audioTrackInfos);
					audioRendererIndices.add(rendererIndex);
				}
			}
			
			// Each adapter receives the selector, its renderer indices and entries, the mapped
			// info and the popup window it is shown in.
			textTrackSelectionAdapter.init(getContext(),
					trackSelector,
					textRendererIndices,
					textTrackInfos,
					mappedTrackInfo,
					subtitleWindow,
					C.TRACK_TYPE_TEXT);
			
			audioTrackSelectionAdapter.init(getContext(),
					trackSelector,
					audioRendererIndices,
					audioTrackInfos,
					mappedTrackInfo,
					audioLanguageWindow,
					C.TRACK_TYPE_AUDIO);
		}
	}
	
	// Adds one TrackInfo per track group of the renderer, judged by the group's first format only,
	// and only when that first track is reported as handled. A group counts as selected when the
	// renderer's current selection contains that format. Example: groups [en, fr] where fr is not
	// handled and en is selected yield one entry (rendererIndex, 0, en's name, true).
	private void gatherTrackInfoForAdapter(MappingTrackSelector.MappedTrackInfo mappedTrackInfo,
	                                       int rendererIndex,
	                                       List<TrackInfo> trackInfos) {
		TrackGroupArray groups = mappedTrackInfo.getTrackGroups(rendererIndex);
		// The player's selections are indexed by renderer, in the same order as the mapped info;
		// an empty slot gives null and marks no group selected. checkNotNull throws if the player
		// is unset.
		TrackSelection trackSelection = Assertions.checkNotNull(player).getCurrentTrackSelections().get(rendererIndex);
		
		for (int i = 0; i < groups.length; i++) {
			TrackGroup trackGroup = groups.get(i);
			Format format = trackGroup.getFormat(0);
			
			if (mappedTrackInfo.getTrackSupport(rendererIndex, i, 0) == C.FORMAT_HANDLED) {
				boolean isSelected = (trackSelection != null) && (trackSelection.indexOf(format) != C.INDEX_UNSET);
				
				trackInfos.add(new TrackInfo(rendererIndex, i, trackNameProvider.getTrackName(format), isSelected));
			}
		}
	}
	
	// Null is ignored, so an earlier logo URL stays in use.
	public void setChannelLogo(String channelLogoUrl) {
		if (channelLogoUrl == null) {
			return;
		}
		
		this.channelLogoUrl = channelLogoUrl;
		
		updateChannelLogo();
	}
	
	// Sets both the controls' title and the info popup's title.
	public void setTitle(String title) {
		this.title = title;
		
		updateTitleTextView();
	}
	
	// The info button depends on description, but its visibility is only recomputed by the next
	// updateNavigation, for example from show().
	public void setDescription(String description) {
		this.description = description;
		
		updateDescriptionTextView();
	}
	
	public void setLabels(Labels labels) {
		this.labels = labels;
		
		updateLabels();
	}
	
	// Switches the layout at once through updateLiveUi; the behind-edge styling follows on the
	// next progress update.
	public void setIsLive(boolean isLive) {
		this.isLive = isLive;
		
		updateLiveUi();
	}
	
	// Like the other show setters below, stores the flag and reapplies button state through
	// updateNavigation, which does nothing while the view is hidden or detached; show() and
	// attachment apply it later.
	public void setShowFavoriteButton(boolean showFavoriteButton) {
		this.showFavoriteButton = showFavoriteButton;
		
		updateNavigation();
	}
	
	public void setShowMoreVideosButton(boolean showMoreVideosButton) {
		this.showMoreVideosButton = showMoreVideosButton;
		
		updateNavigation();
	}
	
	public void setShowWatchlistButton(boolean showWatchlistButton) {
		this.showWatchlistButton = showWatchlistButton;
		
		updateNavigation();
	}
	
	public void setShowReplayButton(boolean showReplayButton) {
		this.showReplayButton = showReplayButton;
		
		updateNavigation();
	}
	
	public void setShowInfoButton(boolean showInfoButton) {
		this.showInfoButton = showInfoButton;
		
		updateNavigation();
	}
	
	public void setShowStatsButton(boolean showStatsButton) {
		this.showStatsButton = showStatsButton;
		
		updateNavigation();
	}
	
	public void setShowEpgButton(boolean showEpgButton) {
		this.showEpgButton = showEpgButton;
		
		updateNavigation();
	}
	
	public void setShowSubtitleButton(boolean showSubtitleButton) {
		this.showSubtitleButton = showSubtitleButton;
		
		updateNavigation();
	}
	
	public void setShowAudioLanguageButton(boolean showAudioLanguageButton) {
		this.showAudioLanguageButton = showAudioLanguageButton;
		
		updateNavigation();
	}
	
	// Null hides the more-videos button and hands the panel a null tile array.
	public void setMoreVideosTiles(VideoTile[] videoTiles) {
		this.videoTiles = videoTiles;
		
		// we're a little more strict here
		// so that we only offer the more videos button if we have tiles available
		showMoreVideosButton = (videoTiles != null);
		
		updateNavigation();
		updateMoreVideosView();
	}
	
	public void setIsFavorite(boolean isFavorite) {
		this.isFavorite = isFavorite;
		
		updateFavoriteButton();
	}
	
	public DefaultTimeBar getTimeBar() {
		return timeBar;
	}
	
	public boolean isMoreVideosViewVisible() {
		return isMoreVideosViewVisible;
	}
	
	// The base show makes the controller visible first, so updateNavigation's visibility check
	// passes when updateAll runs.
	@Override
	public void show() {
		super.show();
		
		updateAll();
	}
	
	public boolean isInfoPopupWindowVisible() {
		return isInfoPopupWindowVisible;
	}
	
	public boolean isSubtitlePopupWindowVisible() {
		return isSubtitlePopupWindowVisible;
	}
	
	public boolean isAudioLanguagePopupWindowVisible() {
		return isAudioLanguagePopupWindowVisible;
	}
	
	public void setExoDorisPlayerControlViewListener(ExoDorisPlayerControlViewListener listener) {
		this.listener = listener;
	}
	
	// If the popup is showing, its dismiss listener clears all three popup flags and restores the
	// timeout.
	public void dismissInfoPopupWindow() {
		infoWindow.dismiss();
	}
	
	// Passes the value to the child controls, but only to those visible and enabled at the time of
	// the call; hidden or disabled ones keep their previous focusability.
	@Override
	public void setFocusable(boolean focusable) {
		super.setFocusable(focusable);
		
		setViewFocusable(timeBar, focusable);
		setViewFocusable(favoriteButton, focusable);
		setViewFocusable(moreVideosButton, focusable);
		setViewFocusable(watchlistButton, focusable);
		setViewFocusable(previousButton, focusable);
		setViewFocusable(nextButton, focusable);
		setViewFocusable(playButton, focusable);
		setViewFocusable(pauseButton, focusable);
		setViewFocusable(fastForwardButton, focusable);
		setViewFocusable(rewindButton, focusable);
		setViewFocusable(replayButton, focusable);
		setViewFocusable(infoButton, focusable);
		setViewFocusable(statsButton, focusable);
		setViewFocusable(epgButton, focusable);
		setViewFocusable(subtitleButton, focusable);
		setViewFocusable(audioLanguageButton, focusable);
	}
	
	private void setViewFocusable(View view, boolean focusable) {
		if (view == null) {
			return;
		}
		
		if (isViewVisibleAndEnabled(view)) {
			view.setFocusable(focusable);
		}
	}
	
	// Same rule as setFocusable: only children visible and enabled at call time are changed.
	@Override
	public void setFocusableInTouchMode(boolean focusableInTouchMode) {
		super.setFocusableInTouchMode(focusableInTouchMode);
		
		setViewFocusableInTouchMode(timeBar, focusableInTouchMode);
		setViewFocusableInTouchMode(favoriteButton, focusableInTouchMode);
		setViewFocusableInTouchMode(moreVideosButton, focusableInTouchMode);
		setViewFocusableInTouchMode(watchlistButton, focusableInTouchMode);
		setViewFocusableInTouchMode(previousButton, focusableInTouchMode);
		setViewFocusableInTouchMode(nextButton, focusableInTouchMode);
		setViewFocusableInTouchMode(playButton, focusableInTouchMode);
		setViewFocusableInTouchMode(pauseButton, focusableInTouchMode);
		setViewFocusableInTouchMode(fastForwardButton, focusableInTouchMode);
		setViewFocusableInTouchMode(rewindButton, focusableInTouchMode);
		setViewFocusableInTouchMode(replayButton, focusableInTouchMode);
		setViewFocusableInTouchMode(infoButton, focusableInTouchMode);
		setViewFocusableInTouchMode(statsButton, focusableInTouchMode);
		setViewFocusableInTouchMode(epgButton, focusableInTouchMode);
		setViewFocusableInTouchMode(subtitleButton, focusableInTouchMode);
		setViewFocusableInTouchMode(audioLanguageButton, focusableInTouchMode);
	}
	
	private void setViewFocusableInTouchMode(View view, boolean focusableInTouchMode) {
		if (view == null) {
			return;
		}
		
		if (isViewVisibleAndEnabled(view)) {
			view.setFocusableInTouchMode(focusableInTouchMode);
		}
	}
	
	// Null counts as unusable, and only VISIBLE (not INVISIBLE) together with isEnabled qualifies.
	private boolean isViewVisibleAndEnabled(View view) {
		boolean result = false;
		
		if (view == null) {
			return false;
		}
		
		if (view.getVisibility() == VISIBLE && view.isEnabled()) {
			result = true;
		}
		
		return result;
	}
	
	// Reapplies the stored flags and content; the tile array is applied only by
	// setMoreVideosTiles. updateTrackLists sets the subtitle and audio buttons again after
	// updateNavigation, without its visibility and attachment check.
	void updateAll() {
		updateNavigation();
		updateTrackLists();
		updateChannelLogo();
		updateTitleTextView();
		updateDescriptionTextView();
		updateLabels();
		updateLiveUi();
		updateControllerVisibility();
		updateFavoriteButton();
	}
	
	// Shows and enables each optional button together from one value, so a hidden button is also
	// disabled and dimmed. It then sets the time bar's down-focus target to the first usable of
	// favorite, more videos, watchlist, play and pause; if none qualifies, the earlier target
	// stays.
	private void updateNavigation() {
		if (!isVisible() || !isAttachedToWindow) {
			return;
		}
		
		updateButton(favoriteButton, showFavoriteButton, showFavoriteButton);
		updateButton(moreVideosButton, showMoreVideosButton, showMoreVideosButton);
		updateButton(watchlistButton, showWatchlistButton, showWatchlistButton);
		
		updateButton(replayButton, showReplayButton, showReplayButton);
		updateButton(infoButton, shouldShowInfoButton(), shouldShowInfoButton());
		updateButton(statsButton, showStatsButton, showStatsButton);
		updateButton(epgButton, showEpgButton, showEpgButton);
		updateButton(subtitleButton, shouldShowSubtitleButton(), shouldShowSubtitleButton());
		updateButton(audioLanguageButton, shouldShowAudioLanguageButton(), shouldShowAudioLanguageButton());
		
		if (timeBar != null) {
			if (isViewVisibleAndEnabled(favoriteButton)) {
				timeBar.setNextFocusDownId(R.id.favoriteButton);
			}
			else if (isViewVisibleAndEnabled(moreVideosButton)) {
				timeBar.setNextFocusDownId(R.id.moreVideosButton);
			}
			else if (isViewVisibleAndEnabled(watchlistButton)) {
				timeBar.setNextFocusDownId(R.id.watchlistButton);
			}
			else if (isViewVisibleAndEnabled(playButton)) {
				timeBar.setNextFocusDownId(R.id.exo_play);
			}
			else if (isViewVisibleAndEnabled(pauseButton)) {
				timeBar.setNextFocusDownId(R.id.exo_pause);
			}
		}
	}
	
	// The adapters must be rebuilt first, since both checks below read their item counts.
	private void updateTrackLists() {
		initTrackSelectionAdapter();
		updateButton(subtitleButton, shouldShowSubtitleButton(), shouldShowSubtitleButton());
		updateButton(audioLanguageButton, shouldShowAudioLanguageButton(), shouldShowAudioLanguageButton());
	}
	
	private boolean shouldShowInfoButton() {
		return showInfoButton && (description != null);
	}
	
	// Needs at least one text entry in the adapter.
	private boolean shouldShowSubtitleButton() {
		return showSubtitleButton && (textTrackSelectionAdapter.getItemCount() > 0);
	}
	
	// Needs at least two audio entries: counts 0 or 1 hide the button, 2 shows it.
	private boolean shouldShowAudioLanguageButton() {
		return showAudioLanguageButton && (audioTrackSelectionAdapter.getItemCount() > 1);
	}
	
	// Every caller passes the same value for showButton and enabled; alpha switches between the
	// enabled and disabled opacities.
	private void updateButton(View view, boolean showButton, boolean enabled) {
		if (view == null) {
			return;
		}
		
		view.setEnabled(enabled);
		view.setAlpha(enabled ? buttonAlphaEnabled : buttonAlphaDisabled);
		view.setVisibility(showButton ? VISIBLE : GONE);
	}
	
	// Loads the URL into the image view each time it runs, including on every updateAll.
	private void updateChannelLogo() {
		if (channelLogoImageView != null) {
			Picasso.get().load(channelLogoUrl).into(channelLogoImageView);
		}
	}
	
	private void updateTitleTextView() {
		if (titleTextView != null) {
			titleTextView.setText(title);
		}
		
		if (infoTitleTextView != null) {
			infoTitleTextView.setText(title);
		}
	}
	
	private void updateDescriptionTextView() {
		if (infoDescriptionTextView != null) {
			infoDescriptionTextView.setText(description);
		}
	}
	
	// Does nothing until labels are set. Visible texts on the live badge and label buttons are
	// upper-cased with the default locale, while content descriptions keep the original case.
	private void updateLabels() {
		if (labels == null) {
			return;
		}
		
		if (epgButton != null) {
			epgButton.setContentDescription(labels.getEpgLabel());
		}
		
		if (statsButton != null) {
			statsButton.setContentDescription(labels.getStatsLabel());
		}
		
		if (playButton != null) {
			playButton.setContentDescription(labels.getPlayLabel());
		}
		
		if (pauseButton != null) {
			pauseButton.setContentDescription(labels.getPauseLabel());
		}
		
		if (liveTextView != null) {
			liveTextView.setText(labels.getLiveLabel().toUpperCase());
		}
		
		if (this.favoriteButton != null) {
			this.favoriteButton.setLabel(labels.getFavoriteLabel().toUpperCase());
			this.favoriteButton.setContentDescription(labels.getFavoriteLabel());
		}
		
		if (this.watchlistButton != null) {
			this.watchlistButton.setLabel(labels.getWatchlistLabel().toUpperCase());
			this.watchlistButton.setContentDescription(labels.getWatchlistLabel());
		}
		
		if (this.moreVideosButton != null) {
			this.moreVideosButton.setLabel(labels.getMoreVideosLabel().toUpperCase());
			this.moreVideosButton.setContentDescription(labels.getMoreVideosLabel());
		}
		
		if (this.moreVideosView != null) {
			this.moreVideosView.setMoreVideosButtonLabel(labels.getMoreVideosLabel());
		}
		
		if (subtitleButton != null) {
			subtitleButton.setContentDescription(labels.getSubtitlesLabel());
		}
		
		if (rewindButton != null) {
			rewindButton.setContentDescription(labels.getRewindLabel());
		}
		
		if (fastForwardButton != null) {
			fastForwardButton.setContentDescription(labels.getFastForwardLabel());
		}
		
		if (audioLanguageButton != null) {
			audioLanguageButton.setContentDescription(labels.getAudioLanguagesLabel());
		}
		
		if (infoButton != null) {
			infoButton.setContentDescription(labels.getInfoLabel());
		}
	}
	
	// Live with a DVR window shows the time bar, logo and live badge but hides position, duration
	// and replay; live without one also hides the time bar and the play/pause, rewind and
	// fast-forward buttons; non-live shows the times, hides logo and badge, and shows replay only
	// when its flag is set.
	private void updateLiveUi() {
		if (isLive && hasDvrWindow) {
			if (timeBar != null) {
				timeBar.setVisibility(VISIBLE);
			}
			
			if (durationTextView != null) {
				durationTextView.setVisibility(GONE);
			}
			
			if (positionTextView != null) {
				positionTextView.setVisibility(GONE);
			}
			
			if (timeSeparatorTextView != null) {
				timeSeparatorTextView.setVisibility(GONE);
			}
			
			if (replayButton != null) {
				replayButton.setVisibility(GONE);
			}
			
			if (channelLogoImageView != null) {
				channelLogoImageView.setVisibility(VISIBLE);
			}
			
			if (liveConstraintLayout != null) {
				liveConstraintLayout.setVisibility(VISIBLE);
			}
			
			// Rewind and fast-forward use the base view's own switches, while play/pause goes
			// through the local method that progress updates reapply.
			setShowPlayPauseButton(true);
			setShowRewindButton(true);
			setShowFastForwardButton(true);
		}
		else if (isLive) {
			if (timeBar != null) {
				timeBar.setVisibility(GONE);
			}
			
			if (durationTextView != null) {
				durationTextView.setVisibility(GONE);
			}
			
			if (positionTextView != null) {
				positionTextView.setVisibility(GONE);
			}
			
			if (timeSeparatorTextView != null) {
				timeSeparatorTextView.setVisibility(GONE);
			}
			
			if (replayButton != null) {
				replayButton.setVisibility(GONE);
			}
			
			if (channelLogoImageView != null) {
				channelLogoImageView.setVisibility(VISIBLE);
			}
			
			if (liveConstraintLayout != null) {
				liveConstraintLayout.setVisibility(VISIBLE);
			}
			
			setShowPlayPauseButton(false);
			setShowRewindButton(false);
			setShowFastForwardButton(false);
		}
		else {
			if (timeBar != null) {
				timeBar.setVisibility(VISIBLE);
			}
			
			if (durationTextView != null) {
				durationTextView.setVisibility(VISIBLE);
			}
			
			if (positionTextView != null) {
				positionTextView.setVisibility(VISIBLE);
			}
			
			if (timeSeparatorTextView != null) {
				timeSeparatorTextView.setVisibility(VISIBLE);
			}
			
			if (replayButton != null) {
				replayButton.setVisibility(showReplayButton ? VISIBLE : GONE);
			}
			
			if (channelLogoImageView != null) {
				channelLogoImageView.setVisibility(GONE);
			}
			
			if (liveConstraintLayout != null) {
				liveConstraintLayout.setVisibility(GONE);
			}
			
			setShowPlayPauseButton(true);
			setShowRewindButton(true);
			setShowFastForwardButton(true);
		}
	}
	
	// Hands the current array, possibly null, to the panel.
	private void updateMoreVideosView() {
		if (moreVideosView != null) {
			moreVideosView.setVideoTiles(videoTiles);
		}
	}
	
	// When favorited, the ic_star_red drawable serves both the normal and focused icon; otherwise
	// ic_star_white is normal and ic_star_black focused.
	private void updateFavoriteButton() {
		if (favoriteButton == null) {
			return;
		}
		
		if (isFavorite) {
			favoriteButton.setIcon(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_star_red, null));
			favoriteButton.setFocusedIcon(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_star_red, null));
		}
		else {
			favoriteButton.setIcon(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_star_white, null));
			favoriteButton.setFocusedIcon(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_star_black, null));
		}
	}
	
	// Behind the live edge, the indicator uses ic_dot_white and the bar uses white_opacity_65 for
	// the played part with a white scrubber; at the edge it uses ic_dot_red and played_color for
	// both.
	private void updateBehindLiveEdgeUi(boolean isBehindLiveEdge) {
		if (isBehindLiveEdge) {
			if (liveIndicatorImageView != null) {
				liveIndicatorImageView.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_dot_white, null));
			}
			
			if (timeBar != null) {
				timeBar.setPlayedColor(getResources().getColor(R.color.white_opacity_65));
				timeBar.setScrubberColor(getResources().getColor(R.color.white));
			}
		}
		else {
			if (liveIndicatorImageView != null) {
				liveIndicatorImageView.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_dot_red, null));
			}
			
			if (timeBar != null) {
				timeBar.setPlayedColor(getResources().getColor(R.color.played_color));
				timeBar.setScrubberColor(getResources().getColor(R.color.played_color));
			}
		}
	}
	
	// ExoPlayer 2.14's PlayerControlView has no DVR window listener: onProgressUpdate reports
	// whether the current window can be seeked.
	public void onDvrWindowUpdate(boolean hasDvrWindow) {
		// Only a change of value re-runs updateLiveUi, so calling this on each progress tick costs
		// just a comparison.
		if (this.hasDvrWindow != hasDvrWindow) {
			this.hasDvrWindow = hasDvrWindow;
			
			updateLiveUi();
		}
	}
	
	// ExoPlayer 2.14's PlayerControlView has no switch for play/pause: it shows one of them on each
	// update, always followed by a progress update, where this hides both again while switched off.
	private void setShowPlayPauseButton(boolean showPlayPauseButton) {
		// Counts as playing when playWhenReady is set and the state is neither IDLE nor ENDED;
		// then pause shows and play hides, otherwise the reverse, and both hide while switched
		// off. With no player, play is shown.
		this.showPlayPauseButton = showPlayPauseButton;
		
		boolean playing = (player != null) && player.getPlayWhenReady()
				&& (player.getPlaybackState() != Player.STATE_IDLE) && (player.getPlaybackState() != Player.STATE_ENDED);
		
		if (playButton != null) {
			playButton.setVisibility(showPlayPauseButton && !playing ? VISIBLE : GONE);
		}
		
		if (pauseButton != null) {
			pauseButton.setVisibility(showPlayPauseButton && playing ? VISIBLE : GONE);
		}
	}
	
	@Override
	public void onProgressUpdate(long position, long bufferedPosition) {
		if (player != null) {
			onDvrWindowUpdate(player.isCurrentWindowSeekable());
		}
		setShowPlayPauseButton(showPlayPauseButton);
		
		// this method determines where we are when it comes to the length of the live stream
		// if we're behind the live edge beyond the live buffer length then we show it accordingly in the ui
		if ((player != null) && isLive && !isScrubbing) {
			updateBehindLiveEdgeUi((player.getDuration() - position) > LIVE_BUFFER_MILLISECONDS);
		}
	}
	
	@Override
	public void onScrubStart(TimeBar timeBar, long position) {
		isScrubbing = true;
		
		if ((player != null) && isLive && (scrubPositionTextView != null)) {
			scrubPositionTextView.setVisibility(VISIBLE);
			
			updateSeekPopup((DefaultTimeBar) timeBar, position);
			updateBehindLiveEdgeUi((player.getDuration() - position) > LIVE_BUFFER_MILLISECONDS);
		}
	}
	
	@Override
	public void onScrubMove(TimeBar timeBar, long position) {
		// Keeps the label and edge styling in step with the finger or key while scrubbing live
		// content.
		if ((player != null) && isLive && (scrubPositionTextView != null)) {
			updateSeekPopup((DefaultTimeBar) timeBar, position);
			updateBehindLiveEdgeUi((player.getDuration() - position) > LIVE_BUFFER_MILLISECONDS);
		}
	}
	
	@Override
	public void onScrubStop(TimeBar timeBar, long position, boolean canceled) {
		// The label is made INVISIBLE rather than GONE, so it keeps its place in the layout; the
		// edge styling is set from the final scrubbed position.
		isScrubbing = false;
		
		if ((player != null) && isLive && (scrubPositionTextView != null)) {
			scrubPositionTextView.setVisibility(INVISIBLE);
			updateBehindLiveEdgeUi((player.getDuration() - position) > LIVE_BUFFER_MILLISECONDS);
		}
	}
	
	// Shows the time left to the live edge with a leading minus: duration 600000 and position
	// 540000 give -01:00. The label's center follows position/duration across the bar's width
	// minus padding and a 16dp margin, shifted by half the margin; then the label's left edge is
	// clamped to the bar's start, or it is pulled back so its midpoint does not pass the bar's
	// end.
	private void updateSeekPopup(DefaultTimeBar timeBar, long positionInMilliseconds) {
		long duration = player.getDuration();
		
		String seekPositionString = Util.getStringForTime(formatBuilder, formatter, duration - positionInMilliseconds);
		
		scrubPositionTextView.setText(String.format("-%s", seekPositionString));
		
		float paddingOfTimeBar = timeBar.getPaddingStart() + (float) timeBar.getPaddingEnd();
		float marginPixels = convertDpToPixel(16f, getContext());
		// Half the label's width in whole pixels, since the division happens in int before the
		// float conversion.
		float width = scrubPositionTextView.getWidth() / 2;
		// Example: bar width 1000, padding 40, margin 32 px, half way through: (1000 - 40 - 32) *
		// 0.5 + 16 = 480 past the bar's x.
		float center = ((timeBar.getWidth() - paddingOfTimeBar - marginPixels) * ((float) positionInMilliseconds / duration)) + timeBar.getX() + marginPixels / 2f;
		float centeredPopup = center - width;
		
		// snap to the part of the time bar
		if (centeredPopup < timeBar.getX()) {
			centeredPopup = timeBar.getX();
		}
		else if ((centeredPopup + width) > (timeBar.getX() + timeBar.getWidth())) {
			centeredPopup = (timeBar.getX() + timeBar.getWidth()) - width;
		}
		
		scrubPositionTextView.setVisibility(VISIBLE);
		scrubPositionTextView.setX(centeredPopup);
	}
	
	// Scales by densityDpi over 160 and truncates: 16dp at 320 dpi gives 32 px, at 240 dpi 24 px.
	private int convertDpToPixel(float dp, Context context) {
		
		//noinspection NumericCast
		return (int) (dp * ((float) context.getResources().getDisplayMetrics().densityDpi / DisplayMetrics.DENSITY_DEFAULT));
	}
	
	// track windows
	private void displaySubtitleWindow(RecyclerView.Adapter<?> adapter) {
		if (subtitleButton == null) {
			return;
		}
		
		subtitleView.setAdapter(adapter);
		
		// first we do a measurement pass
		// and then we update the size of the window
		updateSubtitleWindowSize();
		
		// next we ensure it's not showing anymore
		subtitleWindow.dismiss();
		
		// and then we show it again, but as a drop down
		int x = (int) subtitleButton.getX() + subtitleButton.getWidth() - subtitleWindow.getWidth();
		// Example: button x 1700, button width 80 and popup width 400 give x 1380; a 300-high
		// popup gives y -445.
		int y = BASE_Y_OFFSET_FOR_POPUP_WINDOWS - subtitleWindow.getHeight();
		
		subtitleWindow.showAsDropDown(this, x, y);
		// Focus moves into the list so a remote or keyboard can pick a track at once.
		subtitleView.requestFocus();
		
		isSubtitlePopupWindowVisible = true;
		
		// With the flag set, this turns off the auto-hide while the popup is open.
		updateControllerVisibility();
	}
	
	// measure(0, 0) passes unspecified specs, so the list reports its full content size; width is
	// capped at the view width minus both margins and height at the view height plus 145 minus
	// both margins, so a 1080-high view with a 24 margin caps at 1177.
	private void updateSubtitleWindowSize() {
		// the recycler view doesn't know its measured width or height before it's laid out
		// so we'll have no heights or widths up until after we've measured it
		// so we measure
		subtitleView.measure(0, 0);
		
		int maxAvailableWidth = getWidth() - popupWindowMargin * 2;
		int viewWidth = Math.min(subtitleView.getMeasuredWidth(), maxAvailableWidth);
		
		subtitleWindow.setWidth(viewWidth);
		
		int maxAvailableHeight = getHeight() - BASE_Y_OFFSET_FOR_POPUP_WINDOWS - (popupWindowMargin * 2);
		int viewHeight = Math.min(maxAvailableHeight, subtitleView.getMeasuredHeight());
		
		subtitleWindow.setHeight(viewHeight);
	}
	
	// Same sequence as the subtitle popup, for the audio list anchored to the audio language
	// button.
	private void displayAudioLanguageWindow(RecyclerView.Adapter<?> adapter) {
		if (audioLanguageButton == null) {
			return;
		}
		
		audioLanguageView.setAdapter(adapter);
		
		// first we do a measurement pass
		// and then we update the size of the window
		updateAudioLanguageWindowSize();
		
		// next we ensure it's not showing anymore
		audioLanguageWindow.dismiss();
		
		// and then we show it again, but as a drop down
		int x = (int) audioLanguageButton.getX() + audioLanguageButton.getWidth() - audioLanguageWindow.getWidth();
		int y = BASE_Y_OFFSET_FOR_POPUP_WINDOWS - audioLanguageWindow.getHeight();
		
		audioLanguageWindow.showAsDropDown(this, x, y);
		audioLanguageView.requestFocus();
		
		isAudioLanguagePopupWindowVisible = true;
		
		updateControllerVisibility();
	}
	
	// Same limits as the subtitle popup: full content size capped by the view size, both margins
	// and the base offset.
	private void updateAudioLanguageWindowSize() {
		// the recycler view doesn't know its measured width or height before it's laid out
		// so we'll have no heights or widths up until after we've measured it
		// so we measure
		audioLanguageView.measure(0, 0);
		
		int maxAvailableWidth = getWidth() - popupWindowMargin * 2;
		int viewWidth = Math.min(audioLanguageView.getMeasuredWidth(), maxAvailableWidth);
		
		audioLanguageWindow.setWidth(viewWidth);
		
		int maxAvailableHeight = getHeight() - BASE_Y_OFFSET_FOR_POPUP_WINDOWS - (popupWindowMargin * 2);
		int viewHeight = Math.min(maxAvailableHeight, audioLanguageView.getMeasuredHeight());
		
		audioLanguageWindow.setHeight(viewHeight);
	}
	
	// Seeks to position 0 of the current window; onClick only reaches this with a player set.
	private void restartPlayback() {
		player.seekTo(0);
	}
	
	// Same dismiss-then-show order as the track popups, but with no adapter and no focus request,
	// so focus stays on the controls.
	private void displayInfoWindow() {
		if (infoButton == null) {
			return;
		}
		
		updateInfoWindowSize();
		
		// next we ensure it's not showing anymore
		infoWindow.dismiss();
		
		// and then we show it again, but as a drop down
		int x = (int) infoButton.getX() + infoButton.getWidth() - infoWindow.getWidth();
		int y = BASE_Y_OFFSET_FOR_POPUP_WINDOWS - infoWindow.getHeight();
		
		infoWindow.showAsDropDown(this, x, y);
		
		isInfoPopupWindowVisible = true;
		
		updateControllerVisibility();
	}
	
	// Only the height is measured; the width is the fixed infoWindowWidth, so long text wraps
	// within it.
	private void updateInfoWindowSize() {
		// we dutifully measure the window height
		// we set the width to the constant
		infoView.measure(0, 0);
		
		int viewHeight = infoView.getMeasuredHeight();
		
		infoWindow.setWidth(infoWindowWidth);
		infoWindow.setHeight(viewHeight);
	}
	
	// A timeout of 0 keeps the controls on screen while any popup flag or the more-videos flag is
	// set; otherwise they auto-hide after 5000 ms. Each call overwrites any timeout set elsewhere.
	private void updateControllerVisibility() {
		if (isInfoPopupWindowVisible || isSubtitlePopupWindowVisible || isAudioLanguagePopupWindowVisible || isMoreVideosViewVisible) {
			setShowTimeoutMs(0);
		}
		else {
			setShowTimeoutMs(5000);
		}
	}
	
	// more videos view
	public void showMoreVideosView() {
		if (moreVideosView == null) {
			return;
		}
		
		moreVideosView.setVisibility(VISIBLE);
		
		isMoreVideosViewVisible = true;
		
		if (playerControlsConstraintLayout != null) {
			playerControlsConstraintLayout.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.bg_more_videos, null));
		}
		
		updateControllerVisibility();
	}
	
	public void hideMoreVideosView() {
		if (moreVideosView == null) {
			return;
		}
		
		moreVideosView.setVisibility(GONE);
		
		isMoreVideosViewVisible = false;
		
		if (playerControlsConstraintLayout != null) {
			playerControlsConstraintLayout.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.bg_player_controls, null));
		}
		
		updateControllerVisibility();
	}
	
	// Passes the tile's own VideoTile to the listener; nothing happens while no listener is set.
	private void videoTileClicked(VideoTileView videoTileView) {
		if (listener == null) {
			return;
		}
		
		listener.onVideoTileClicked(videoTileView.getVideoTile());
	}
	
	// Reached from the panel's more-videos area, not from the toolbar button, which toggles the
	// panel instead.
	private void moreVideosButtonClicked() {
		if (listener == null) {
			return;
		}
		
		this.listener.onMoreVideosButtonClicked();
	}
	
	private void favoriteButtonClicked() {
		if (listener == null) {
			return;
		}
		
		this.listener.onFavoriteButtonClicked();
	}
	
	private void watchlistButtonClicked() {
		if (listener == null) {
			return;
		}
		
		this.listener.onWatchlistButtonClicked();
	}
	
	private void epgButtonClicked() {
		if (listener == null) {
			return;
		}
		
		this.listener.onEpgButtonClicked();
	}
	
	private void statsButtonClicked() {
		if (listener == null) {
			return;
		}
		
		this.listener.onStatsButtonClicked();
	}
	
	// handles player events, clicks, popup dismissals and focus changes
	private final class ComponentListener
			implements Player.EventListener, OnClickListener, PopupWindow.OnDismissListener, View.OnFocusChangeListener {
		
		// -- Player.EventListener methods ---------------------------------------------------------
		@Override
		public void onTracksChanged(@SuppressWarnings("unused") TrackGroupArray trackGroups,
		                            @SuppressWarnings("unused") TrackSelectionArray trackSelections) {
			// Rebuilds the track lists on every track change, which also refreshes the subtitle
			// and audio button visibility.
			updateTrackLists();
		}
		
		// -- OnClickListener methods --------------------------------------------------------------
		@Override
		public void onClick(View view) {
			// Every click, including those that only notify the listener, is ignored while no
			// player is set.
			if (player == null) {
				return;
			}
			
			if (view == subtitleButton) {
				displaySubtitleWindow(textTrackSelectionAdapter);
			}
			else if (view == audioLanguageButton) {
				displayAudioLanguageWindow(audioTrackSelectionAdapter);
			}
			else if (view == replayButton) {
				restartPlayback();
			}
			else if (view == infoButton) {
				displayInfoWindow();
			}
			else if (view == favoriteButton) {
				favoriteButtonClicked();
			}
			else if (view == moreVideosButton) {
				if (moreVideosView == null) {
					return;
				}
				
				// Toggles on the panel's actual visibility rather than on isMoreVideosViewVisible.
				if (moreVideosView.getVisibility() == GONE) {
					showMoreVideosView();
				}
				else {
					hideMoreVideosView();
				}
			}
			else if (view == watchlistButton) {
				watchlistButtonClicked();
			}
			else if ((view == videoTileView1) || (view == videoTileView2) || (view == videoTileView3)) {
				videoTileClicked((VideoTileView) view);
			}
			else if (view == moreVideosConstraintLayout) {
				moreVideosButtonClicked();
			}
			else if (view == epgButton) {
				epgButtonClicked();
			}
			else if (view == statsButton) {
				statsButtonClicked();
			}
		}
		
		// -- PopupWindow.OnDismissListener methods ------------------------------------------------
		@Override
		public void onDismiss() {
			// Shared by all three popups, so dismissing any one clears every popup flag and
			// restores the auto-hide if the more-videos panel is closed.
			isInfoPopupWindowVisible = false;
			isSubtitlePopupWindowVisible = false;
			isAudioLanguagePopupWindowVisible = false;
			
			updateControllerVisibility();
		}
		
		// -- View.OnFocusChangeListener methods ---------------------------------------------------
		@Override
		public void onFocusChange(View view, boolean hasFocus) {
			// Focus arriving on any watched control (time bar or a focus-listened button) closes
			// the more-videos panel; losing focus does nothing.
			if (hasFocus && isMoreVideosViewVisible) {
				hideMoreVideosView();
			}
		}
	}
}
