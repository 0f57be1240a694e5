/*
 * Maps the props and commands that a React Native screen sets on the "RNDReactNativeDiceVideo"
 * component onto calls on RNDicePlayerView. Each @ReactProp setter reads a ReadableMap or
 * ReadableArray and turns it into player entities, through Gson round trips or fromMap factories.
 * It fills in defaults such as the 3000 ms resume delay and hands the result to the view. Commands
 * arrive by name through getCommandsMap and are dispatched by id in receiveCommand. The themed
 * context built in createViewInstance is kept in a field and reused by the theme setter.
 * Translations, theme colours and fonts go to shared singletons or static state, so every player
 * view sees them.
 */
package com.telrorix.video;

import android.text.TextUtils;
import android.view.ContextThemeWrapper;

import com.telrorix.player.entity.Annotation;
import com.telrorix.player.entity.PlayListData;
import com.telrorix.player.entity.PlayListItem;
import com.telrorix.player.entity.PlayerButtonsVisibility;
import com.telrorix.player.entity.SourceError;
import com.telrorix.player.entity.SubtitleTrack;
import com.telrorix.player.entity.VideoType;
import com.telrorix.player.theme.DiceTheme;
import com.telrorix.player.theme.Fonts;
import com.telrorix.player.translations.DiceLocalizedStrings;
import com.telrorix.player.widget.DceTimeBar;
import com.telrorix.shield.drm.entity.ActionToken;
import com.telrorix.video.beacon.entity.BeaconConfig;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.ReadableMapKeySetIterator;
import com.facebook.react.common.MapBuilder;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.ViewGroupManager;
import com.facebook.react.uimanager.annotations.ReactProp;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Dice Player React Native View Manager.
 * Allows us to send commands to Dice Player native module like play, pause etc.
 */
public class RNDicePlayerViewManager extends ViewGroupManager<RNDicePlayerView> {

    /**
     * Name under which the view is registered with React Native; JS must use exactly this string
     * to get this component.
     */
    private static final String REACT_CLASS = "RNDReactNativeDiceVideo";
    /**
     * Top-level prop keys and the keys read inside the source, config and playlist maps; each must
     * match the JS property name exactly, and most lookups are guarded by hasKey, so a misspelt
     * key usually reads as absent rather than failing.
     */
    private static final String PROP_SRC = "source";
    private static final String PROP_SRC_ID = "id";
    private static final String PROP_SRC_URI = "uri";
    private static final String PROP_SRC_DRM = "drm";
    private static final String PROP_SRC_TITLE = "title";
    private static final String PROP_SRC_EXTENSION = "extension";
    private static final String PROP_SRC_LIVE = "live";
    private static final String PROP_SRC_PREVIEW = "thumbnailsPreview";
    private static final String PROP_SRC_TYPE = "type";
    private static final String PROP_SRC_IS_AUDIO_ONLY = "isAudioOnly";
    private static final String PROP_SRC_TITLE_INFO = "titleInfo";
    private static final String PROP_SRC_DELAY = "delay";
    private static final String PROP_SRC_RESUME_POSITION = "resumePosition";
    private static final String PROP_SRC_PLAY_OFFLINE = "shouldPlayOffline";
    private static final String PROP_SRC_HEADERS = "requestHeaders";
    @Deprecated
    private static final String PROP_PLAY_NEXT_SRC = "playNextSource";
    private static final String PROP_PLAY_NEXT_SRC_TIMEOUT = "playNextSourceTimeoutMillis";
    private static final String PROP_SRC_CONFIG = "config";
    private static final String PROP_SRC_BEACON = "beacon";
    private static final String PROP_SRC_MUX_DATA = "muxData";
    private static final String PROP_SRC_ERROR = "error";
    private static final String PROP_SRC_SUBTITLES = "subtitles";
    private static final String PROP_SRC_SELECTED_AUDIO_TRACK = "selectedAudioTrack";
    private static final String PROP_SRC_IMAGE = "imageUri";
    private static final String PROP_SRC_IMA = "ima";
    private static final String PROP_BUTTONS_VISIBILITY = "buttons";
    private static final String PROP_IS_PAUSED = "isPaused";
    private static final String PROP_CAN_MINIMISE = "canMinimise";
    private static final String PROP_IS_FULL_SCREEN = "isFullScreen";
    private static final String PROP_IS_ANNOTATIONS_ON = "isAnnotationsOn";
    private static final String PROP_IS_STATS_OPEN = "isStatsOpen";
    private static final String PROP_IS_JS_OVERLAY_SHOWN = "isJSOverlayShown";
    private static final String PROP_PLAYLIST = "playlist";
    private static final String PROP_PLAYLIST_ITEMS = "items";
    private static final String PROP_PLAYLIST_HEAD_INDEX = "headIndex";
    private static final String PROP_PLAYLIST_HAS_MORE = "hasMore";
    private static final String PROP_PARTIAL_INFORMATION = "partialVideoInformation";
    private static final String PROP_ANNOTATIONS = "annotations";
    private static final String PROP_THEME = "theme";
    private static final String PROP_IS_FAVOURITE = "isFavourite";
    private static final String PROP_TRANSLATIONS = "translations";
    /**
     * Resume delay in milliseconds used by both setSource and setPlaylistInternal whenever the JS
     * delay is missing or converts to 0.
     */
    private static final int DEFAULT_RESUME_DELAY = 3000;

    /**
     * Command ids exposed to JS through getCommandsMap and matched in receiveCommand; the two must
     * stay in sync, since an id with no case is silently ignored.
     */
    private static final int COMMAND_SEEK_TO_NOW = 1;
    private static final int COMMAND_SEEK_TO_TIMESTAMP = 2;
    private static final int COMMAND_SEEK_TO_POSITION = 3;
    private static final int COMMAND_REPLACE_AD_TAG_PARAMETERS = 4;

    private final ReactApplicationContext reactApplicationContext;
    /**
     * Overwritten by every createViewInstance call, so with several player views it holds the
     * context of the most recently created one; setPlayerTheme passes it to Fonts.overrideFont.
     */
    private RNDiceAppContext themedReactContext;

    public RNDicePlayerViewManager(ReactApplicationContext reactApplicationContext) {
        this.reactApplicationContext = reactApplicationContext;
    }

    @Override
    @Nonnull
    public String getName() {
        return REACT_CLASS;
    }

    @Override
    @Nonnull
    protected RNDicePlayerView createViewInstance(@Nonnull ThemedReactContext themedReactContext) {
        // Wraps React's context in a ContextThemeWrapper using DicePlayerTheme, then combines that
        // with the application context in RNDiceAppContext; the view is built on this wrapper
        // rather than on the raw ThemedReactContext.
        this.themedReactContext = new RNDiceAppContext(this.reactApplicationContext, new ContextThemeWrapper(themedReactContext, R.style.DicePlayerTheme));
        return new RNDicePlayerView(this.themedReactContext);
    }

    @Override
    @Nullable
    public Map<String, Object> getExportedCustomDirectEventTypeConstants() {
        MapBuilder.Builder<String, Object> builder = MapBuilder.builder();
        // Registers each event name with a registrationName equal to itself, so a JS handler prop
        // must carry exactly the event name, e.g. an event "onX" is received through the prop
        // "onX".
        for (String event : RNDiceVideoEventEmitter.Events) {
            builder.put(event, MapBuilder.of("registrationName", event));
        }
        return builder.build();
    }

    @ReactProp(name = PROP_SRC)
    public void setSrc(final RNDicePlayerView videoView, @Nullable ReadableMap src) {
        setSource(videoView, src);
    }

    @ReactProp(name = PROP_PLAYLIST)
    public void setPlaylist(final RNDicePlayerView videoView, @Nullable ReadableMap playlist) {
        // While the view is loading the next item, playlist updates from JS are dropped rather
        // than queued, so a playlist sent in that window has no effect unless JS sends it again.
        if(videoView.isLoadingNext()){
            return;
        }
        setPlaylistInternal(videoView, playlist);
    }

    @ReactProp(name = PROP_ANNOTATIONS)
    public void setAnnotations(final RNDicePlayerView videoView, @Nullable ReadableArray annotations) {
        setAnnotationsInternal(videoView, annotations);
    }

    @ReactProp(name = PROP_THEME)
    public void setTheme(final RNDicePlayerView videoView, @Nullable ReadableMap theme) {
        setPlayerTheme(videoView, theme);
    }

    @ReactProp(name = PROP_PARTIAL_INFORMATION)
    public void setPartialVideoInformation(final RNDicePlayerView videoView, @Nullable ReadableMap partialInformation) {
        // Only the title and imageUri keys are read; a null map or a missing key passes null for
        // that value, so clearing the prop passes null for both.
        videoView.setPartialVideoInformation(partialInformation != null && partialInformation.hasKey(PROP_SRC_TITLE) ? partialInformation.getString(PROP_SRC_TITLE) : null,
                partialInformation != null && partialInformation.hasKey(PROP_SRC_IMAGE) ? partialInformation.getString(PROP_SRC_IMAGE) : null);
    }

    @ReactProp(name = PROP_IS_FULL_SCREEN, defaultBoolean = false)
    public void setIsFullScreen(final RNDicePlayerView videoView, boolean isFullScreen) {
        videoView.setIsFullScreen(isFullScreen);
    }

    @ReactProp(name = PROP_IS_ANNOTATIONS_ON, defaultBoolean = false)
    public void setIsAnnotationsOn(final RNDicePlayerView videoView, boolean isAnnotationsOn) {
        videoView.setIsAnnotationsOn(isAnnotationsOn);
    }

    @ReactProp(name = PROP_IS_STATS_OPEN, defaultBoolean = false)
    public void setIsStatsOpen(final RNDicePlayerView videoView, boolean isStatsOpen) {
        videoView.setIsStatsOpen(isStatsOpen);
    }

    @ReactProp(name = PROP_IS_JS_OVERLAY_SHOWN, defaultBoolean = false)
    public void setIsJSOverlayShown(final RNDicePlayerView videoView, boolean isJSOverlayShown) {
        videoView.setIsJSOverlayShown(isJSOverlayShown);
    }

    @ReactProp(name = PROP_TRANSLATIONS)
    public void setTranslations(final RNDicePlayerView videoView, @Nullable ReadableMap translations) {
        // Translations go into a shared singleton, so they affect every player view, and then this
        // view is told to reapply its strings. A null or empty map reaches updateTranslations as
        // null, because toStringMap returns null for both.
        DiceLocalizedStrings.getInstance().updateTranslations(toStringMap(translations));
        videoView.applyTranslations();
    }

    @ReactProp(name = PROP_IS_FAVOURITE, defaultBoolean = false)
    public void setIsFavourite(final RNDicePlayerView videoView, boolean isFavourite) {
        videoView.setIsFavourite(isFavourite);
    }

    @ReactProp(name = PROP_BUTTONS_VISIBILITY)
    public void setButtonsVisibility(final RNDicePlayerView videoView, @Nullable ReadableMap buttonsVisibility) {
        final PlayerButtonsVisibility playerButtonsVisibility;
        final HashMap<String, Object> object;
        // A null prop, for example after JS removes it, yields a null PlayerButtonsVisibility
        // rather than one built from an empty map.
        if (buttonsVisibility != null) {
            object = buttonsVisibility.toHashMap();
        } else {
            object = null;
        }
        // Convert the JS map into the visibility entity through a JSON round trip
        playerButtonsVisibility = object != null ? new Gson().fromJson(new Gson().toJson(object), PlayerButtonsVisibility.class) : null;
        videoView.setButtonsVisibility(playerButtonsVisibility);
    }

    @ReactProp(name = PROP_IS_PAUSED, defaultBoolean = false)
    public void setIsPaused(final RNDicePlayerView videoView, boolean isPaused) {
        // The default is false, so removing the prop from JS calls play(); the view receives play
        // or pause every time React sets the prop.
        if (isPaused) {
            videoView.pause();
        } else {
            videoView.play();
        }
    }

    @ReactProp(name = PROP_CAN_MINIMISE, defaultBoolean = false)
    public void setCanMinimise(final RNDicePlayerView videoView, boolean canMinimise) {
        videoView.setCanMinimise(canMinimise);
    }

    private void setPlaylistInternal(final RNDicePlayerView videoView, @Nullable ReadableMap playlist) {
        // JS sends the delay in seconds; it is scaled to milliseconds and truncated, e.g. 2.5
        // becomes 2500, while 0.0004 becomes 0 and so falls back to DEFAULT_RESUME_DELAY at the
        // call below.
        final long delay = playlist != null && playlist.hasKey(PROP_SRC_DELAY) ? Double.valueOf(playlist.getDouble(PROP_SRC_DELAY) * 1000).longValue() : 0;
        List<PlayListItem> playListItems;
        // Stays UNDEFINED_CURRENT_INDEX when the map has no headIndex, and always for a null
        // playlist.
        int headIndex = PlayListData.UNDEFINED_CURRENT_INDEX;
        boolean hasMore = false;
        if (playlist != null) {
            ReadableArray items = playlist.getArray(PROP_PLAYLIST_ITEMS);
            playListItems = null;
            // The list stays null when "items" is empty, so the view sees an empty playlist and an
            // absent one the same way; with more items to come it is an empty list, which gets
            // the loading placeholder.
            for (int i = 0; i < items.size(); i++) {
                if(playListItems==null){
                    playListItems = new ArrayList<>();
                }
                // Each item is converted through its plain HashMap form, so PlayListItem.fromMap
                // works on Java maps and lists rather than bridge types.
                playListItems.add(PlayListItem.fromMap(items.getMap(i).toHashMap()));
            }
            if (playlist.hasKey(PROP_PLAYLIST_HEAD_INDEX))
                headIndex = playlist.getInt(PROP_PLAYLIST_HEAD_INDEX);
            if (playlist.hasKey(PROP_PLAYLIST_HAS_MORE))
                hasMore = playlist.getBoolean(PROP_PLAYLIST_HAS_MORE);
            // Example: items [] with hasMore true gives an empty list; items [] with hasMore false
            // gives null; two items give a two-element list whatever hasMore says.
            if (playListItems == null && hasMore)
                playListItems = new ArrayList<>();
        } else {
            playListItems = null;
        }
        // A delay of 0, whether from a missing key or a value under one millisecond, is replaced
        // with 3000 ms.
        videoView.setPlaylist(delay == 0 ? DEFAULT_RESUME_DELAY : delay, playListItems, headIndex, hasMore);
    }

    private void setAnnotationsInternal(final RNDicePlayerView videoView, ReadableArray annotations) {
        List<Annotation> annotationList;
        if (annotations != null) {
            // As with the playlist, an empty array produces null rather than an empty list, so the
            // view gets null both for no annotations and for a removed prop.
            annotationList = null;
            for (int i = 0; i < annotations.size(); i++) {
                if(annotationList==null){
                    annotationList = new ArrayList<>();
                }
                annotationList.add(Annotation.fromMap(annotations.getMap(i).toHashMap()));
            }
        } else {
            annotationList = null;
        }
        videoView.setAnnotations(annotationList);
    }

    /**
     * Works in a fixed order: a null map is ignored, an error entry short-circuits everything
     * else, an empty uri returns before subtitles are parsed, and a uri without an accepted scheme
     * reaches the end without calling setSrc, leaving the view unchanged.
     */
    private void setSource(RNDicePlayerView videoView, @Nullable ReadableMap src) {
        if (src == null) {
            return;
        }
        ReadableMap error = null;
        if (src.hasKey(PROP_SRC_ERROR)) {
            error = src.getMap(PROP_SRC_ERROR);
        }
        // When JS reports an error for the source, the view only gets its code and description; no
        // playback fields are read.
        if (error != null) {
            HashMap<String, Object> errorMap = error.toHashMap();
            SourceError sourceError = SourceError.fromJson(new Gson().toJson(errorMap));
            videoView.setSrcError(sourceError.getCode(), sourceError.getDescription());
            return;
        }
        String uriString = src.hasKey(PROP_SRC_URI) ? src.getString(PROP_SRC_URI) : null;
        String id = src.hasKey(PROP_SRC_ID) ? src.getString(PROP_SRC_ID) : null;
        String extension = src.hasKey(PROP_SRC_EXTENSION) ? src.getString(PROP_SRC_EXTENSION) : null;
        String title = src.hasKey(PROP_SRC_TITLE) ? src.getString(PROP_SRC_TITLE) : null;
        // The type string is upper-cased with Locale.ROOT so the enum lookup does not depend on
        // device language, e.g. "vod" becomes "VOD"; a name with no matching VideoType constant
        // makes Enum.valueOf throw.
        VideoType type = src.hasKey(PROP_SRC_TYPE) ? VideoType.valueOf(src.getString(PROP_SRC_TYPE).toUpperCase(Locale.ROOT)) : null;
        boolean isAudioOnly = src.hasKey(PROP_SRC_IS_AUDIO_ONLY) && src.getBoolean(PROP_SRC_IS_AUDIO_ONLY);
        ReadableMap titleInfoMap = null;
        if (src.hasKey(PROP_SRC_TITLE_INFO)) {
            titleInfoMap = src.getMap(PROP_SRC_TITLE_INFO);
        }
        // The resume position arrives as whole seconds and is scaled to milliseconds, e.g. 90
        // becomes 90000; a missing or null value gives 0.
        int resumePositionInteger = (src.hasKey(PROP_SRC_RESUME_POSITION) && !src.isNull(PROP_SRC_RESUME_POSITION)) ? src.getInt(PROP_SRC_RESUME_POSITION) : 0;
        long resumePosition = resumePositionInteger * 1000;
        // Same seconds-to-milliseconds conversion as the playlist delay: 1.5 gives 1500, and a
        // missing or null value gives 0, which the setSrc call turns into DEFAULT_RESUME_DELAY.
        double resumeDelayInSeconds = (src.hasKey(PROP_SRC_DELAY) && !src.isNull(PROP_SRC_DELAY)) ? src.getDouble(PROP_SRC_DELAY) : 0;
        long resumeDelay = Double.valueOf(resumeDelayInSeconds * 1000).longValue();

        ReadableMap drmProps = src.hasKey(PROP_SRC_DRM) ? src.getMap(PROP_SRC_DRM) : null;
        Map<String, String> headers = src.hasKey(PROP_SRC_HEADERS) ? toStringMap(src.getMap(PROP_SRC_HEADERS)) : null;
        boolean shouldPlayOffline = src.hasKey(PROP_SRC_PLAY_OFFLINE) && src.getBoolean(PROP_SRC_PLAY_OFFLINE);
        ReadableMap config = src.hasKey(PROP_SRC_CONFIG) ? src.getMap(PROP_SRC_CONFIG) : null;
        // Mux data and beacon settings are read from inside the config map, not from the top level
        // of the source.
        ReadableMap muxData = config != null && config.hasKey(PROP_SRC_MUX_DATA) ? config.getMap(PROP_SRC_MUX_DATA) : null;
        String thumbnailsPrevSrc = src.hasKey(PROP_SRC_PREVIEW) ? src.getString(PROP_SRC_PREVIEW) : null;
        String imageUri = src.hasKey(PROP_SRC_IMAGE) ? src.getString(PROP_SRC_IMAGE) : null;
        String selectedAudioTrack = src.hasKey(PROP_SRC_SELECTED_AUDIO_TRACK) ? src.getString(PROP_SRC_SELECTED_AUDIO_TRACK) : null;
        ReadableMap ima = src.hasKey(PROP_SRC_IMA) ? src.getMap(PROP_SRC_IMA) : null;
        ReadableMap beacon = config != null && config.hasKey(PROP_SRC_BEACON) ? config.getMap(PROP_SRC_BEACON) : null;
        // This check runs after all fields are read but before subtitles are built, so a source
        // with no uri leaves the view untouched.
        if (TextUtils.isEmpty(uriString)) {
            return;
        }
        ReadableArray subs = src.hasKey(PROP_SRC_SUBTITLES) ? src.getArray(PROP_SRC_SUBTITLES) : null;
        ArrayList<SubtitleTrack> subtitles = null;
        if (subs != null && subs.size() > 0) {
            subtitles = new ArrayList<>();
            for (int i = 0; i < subs.size(); i++) {
                ReadableMap subtitleMap = subs.getMap(i);
                SubtitleTrack subtitle;
                // Null entries and formats SubtitleTrack rejects are skipped silently; a non-empty
                // JS array can therefore still produce an empty list, while an absent or empty
                // array leaves subtitles null.
                if(subtitleMap == null) continue;
                if (SubtitleTrack.isSupportedFormat(subtitleMap)) {
                    subtitle = SubtitleTrack.create(subtitleMap, null);
                } else {
                    continue;
                }
                if (subtitle != null) {
                    subtitles.add(subtitle);
                }
            }
        }
        if (startsWithValidScheme(uriString)) {
            // DRM and beacon maps are flattened to string-to-string maps and read back through
            // JSON into their entities; an empty JS map becomes null here and so yields no
            // ActionToken or BeaconConfig.
            Map<String, String> drmPropsStringMap = toStringMap(drmProps);
            Map<String, String> beaconConfigStringMap = toStringMap(beacon);
            @Nullable
            ActionToken drm = drmPropsStringMap != null ? ActionToken.fromJson(new Gson().toJson(drmPropsStringMap)) : null;
            @Nullable
            BeaconConfig beaconConfig = beaconConfigStringMap != null ? BeaconConfig.fromJson(new Gson().toJson(beaconConfigStringMap)) : null;
            // Optional maps are passed as plain HashMaps or null, and a zero resume delay becomes
            // DEFAULT_RESUME_DELAY just as in setPlaylistInternal.
            videoView.setSrc(uriString, id, extension, title, type, isAudioOnly, titleInfoMap != null ? titleInfoMap.toHashMap() : null, (resumeDelay == 0) ? DEFAULT_RESUME_DELAY : resumeDelay, resumePosition, shouldPlayOffline, subtitles, thumbnailsPrevSrc, drm, headers, muxData != null ? muxData.toHashMap() : null, beaconConfig, imageUri, selectedAudioTrack, ima != null ? ima.toHashMap() : null);
        }
    }

    private boolean startsWithValidScheme(String uriString) {
        return uriString.startsWith("http://")
                || uriString.startsWith("https://")
                || uriString.startsWith("content://")
                || uriString.startsWith("file://")
                || uriString.startsWith("asset://");
    }

    @ReactProp(name = PROP_PLAY_NEXT_SRC)
    @Deprecated
    public void setPlayNextSrc(RNDicePlayerView videoView, @Nullable ReadableMap src) {
        if(src != null) {
            // The inverse of setPlaylist: this source is applied only while the view is loading
            // the next item, and ignored otherwise.
            if(videoView.isLoadingNext()){
                setSource(videoView, src);
            }
        }
    }

    @ReactProp(name = PROP_PLAY_NEXT_SRC_TIMEOUT, defaultInt = 30000)
    public void setPlayNextSrcTimeout(RNDicePlayerView videoView, int timeout) {
        // Passed straight to the view; when JS omits the prop, React supplies the 30000 default.
        videoView.setLoadingNextTimeout(timeout);
    }

    /**
     * Returns null both for a null map and for a map with no keys, so callers treat empty and
     * absent alike; otherwise each value is read with getString, so entries are expected to hold
     * strings.
     */
    public static Map<String, String> toStringMap(@Nullable ReadableMap readableMap) {
        if (readableMap == null) {
            return null;
        }

        ReadableMapKeySetIterator iterator = readableMap.keySetIterator();
        if (!iterator.hasNextKey()) {
            return null;
        }

        Map<String, String> result = new HashMap<>();
        while (iterator.hasNextKey()) {
            String key = iterator.nextKey();
            String value = readableMap.getString(key);
            result.put(key, value);
        }
        return result;
    }

    private void setPlayerTheme(RNDicePlayerView videoView, ReadableMap theme) {
        final DiceTheme diceTheme = DiceTheme.getInstance();
        if (theme != null) {
            // Reads the "colors" and "fonts" sub-maps; a theme without one skips that part, and a
            // null theme changes nothing, so earlier settings in the shared DiceTheme and Fonts
            // stay in effect.
            final ReadableMap colors = theme.getMap("colors");
            final ReadableMap fonts = theme.getMap("fonts");
            if (colors != null) {
                if (colors.hasKey("accentColor")) {
                    final String accentColor = colors.getString("accentColor");
                    // The accent colour goes into the shared DiceTheme, then DceTimeBar is
                    // restyled on this view so the change shows without recreating it.
                    diceTheme.colors.setAccentColor(DiceTheme.getColor(accentColor));
                    DceTimeBar.setTheme(videoView);
                }
            }
            if (fonts != null) {
                if (fonts.hasKey("primaryFontPath")) {
                    // The font name is read only when a path is present. The previous path comes
                    // from Fonts, or from the resource font name if none has been set yet. It is
                    // handed to overrideFont before the new path and name are stored, so the next
                    // theme update replaces this font in turn.
                    final String fontName = fonts.getString("primaryFontName");
                    final String fontPath = fonts.getString("primaryFontPath");
                    String oldFontName = reactApplicationContext.getResources().getString(R.string.dce_player_font_name);
                    String oldFontPath = Fonts.getPrimaryFontPath() != null ? Fonts.getPrimaryFontPath() : oldFontName;
                    Fonts.overrideFont(themedReactContext, fontPath, fontName, oldFontPath);
                    Fonts.setPrimaryFontPath(fontPath);
                    Fonts.setPrimaryFontName(fontName);
                }
            }
        }
    }

    @Nullable
    @Override
    public Map<String, Integer> getCommandsMap() {
        // Builds a new map on each call; the keys are the command names JS dispatches, and the
        // values must match the cases in receiveCommand.
        Map<String, Integer> commandMap = new HashMap<>();
        commandMap.put("seekToNow", COMMAND_SEEK_TO_NOW);
        commandMap.put("seekToTimestamp", COMMAND_SEEK_TO_TIMESTAMP);
        commandMap.put("seekToPosition", COMMAND_SEEK_TO_POSITION);
        commandMap.put("replaceAdTagParameters", COMMAND_REPLACE_AD_TAG_PARAMETERS);
        return commandMap;
    }

    @Override
    public void receiveCommand(RNDicePlayerView videoPlayer, int commandId, @Nullable ReadableArray args) {
        // Each case reads its argument from index 0 of args: a timestamp string, an integer
        // position or a parameter map; an id with no case does nothing.
        switch (commandId) {
            case COMMAND_SEEK_TO_NOW:
                // Seek to now passes a fixed long constant instead of a value from JS, unlike the
                // position and timestamp commands.
                videoPlayer.playerSeekTo(-9223372036854775807L);
                break;
            case COMMAND_SEEK_TO_TIMESTAMP:
                videoPlayer.playerSeekTo(args.getString(0));
                break;
            case COMMAND_SEEK_TO_POSITION:
                videoPlayer.playerSeekTo(args.getInt(0));
                break;
            case COMMAND_REPLACE_AD_TAG_PARAMETERS:
                // A null map at index 0 is passed on as null parameters rather than as an empty
                // map.
                HashMap<String, Object> parameters = args.getMap(0) != null ? args.getMap(0).toHashMap() : null;
                videoPlayer.replaceAdTagParameters(parameters);
                break;
        }
    }
}
