/*
 * Builds React Native event payloads for the player view and sends them to JavaScript under fixed
 * event names. Each notifying method packs its arguments into a WritableMap, or sends none, and
 * passes it to receiveEvent. receiveEvent looks up the current React context through the
 * application's ReactNativeHost and dispatches the event tagged with viewId. The only state is the
 * context given at construction and the view id, which stays View.NO_ID until setViewId is called,
 * so the id should be set before player callbacks begin.
 */
package com.telrorix.video;

import android.view.View;

import androidx.annotation.StringDef;

import com.telrorix.player.entity.VideoType;
import com.facebook.react.ReactApplication;
import com.facebook.react.ReactInstanceManager;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.uimanager.events.RCTEventEmitter;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

class RNDiceVideoEventEmitter
{
    /**
     * These are the event names JavaScript sees; the EVENT_PROP_ constants further down are keys
     * inside the payload maps, not event names.
     */
    private static final String EVENT_PROGRESS = "onVideoProgress";
    private static final String EVENT_ERROR = "onVideoError";
    private static final String EVENT_BACK_BUTTON = "onBackButton";
    private static final String EVENT_REQUEST_PLAY_NEXT_SOURCE = "onRequestPlayNextSource";
    private static final String EVENT_REQUEST_PLAYLIST_NEXT_PAGE = "onRequestPlaylistNextPage";
    private static final String EVENT_VIDEO_ENDED = "onVideoEnded";
    private static final String EVENT_VIDEO_PAUSED = "onVideoPaused";
    private static final String EVENT_FULL_SCREEN_BUTTON = "onFullScreenButton";
    private static final String EVENT_ANNOTATIONS_SWITCH_TOGGLED = "onAnnotationsSwitchToggled";
    private static final String EVENT_INFO_BUTTON = "onInfoButton";
    private static final String EVENT_FAV_BUTTON = "onFavouriteButton";
    private static final String EVENT_STATS_BUTTON = "onStatsButton";
    private static final String EVENT_VIDEO_ABOUT_TO_END = "onVideoAboutToEnd";
    private static final String EVENT_REQUIRE_AD_PARAMETERS = "onRequireAdParameters";
    private static final String EVENT_AD_STARTED = "onAdStarted";
    private static final String EVENT_AD_ENDED = "onAdEnded";
    private static final String EVENT_AD_PAUSE = "onAdPause";
    private static final String EVENT_AD_RESUME = "onAdResume";
    private static final String EVENT_PROP_CURRENT_TIME = "currentTime";
    private static final String EVENT_PROP_PLAYABLE_DURATION = "playableDuration";
    private static final String EVENT_PROP_SEEKABLE_DURATION = "seekableDuration";
    private static final String EVENT_PROP_ERROR_STRING = "errorString";
    private static final String EVENT_PROP_ERROR_EXCEPTION = "errorException";
    private static final String EVENT_PROP_ERROR = "error";
    private static final String EVENT_PROP_PLAY_NEXT_ID = "id";
    private static final String EVENT_PROP_PLAY_NEXT_TYPE = "type";
    private static final String EVENT_PROP_IS_FULL_SCREEN = "isFullScreen";
    private static final String EVENT_PROP_IS_PAUSED = "isPaused";
    private static final String EVENT_PROP_IS_ANNOTATIONS_ON = "isAnnotationsOn";
    private static final String EVENT_PROP_DATE = "date";
    private static final String EVENT_PROP_IS_BLOCKING = "isBlocking";
    private static final String EVENT_PROP_IS_ABOUT_TO_END = "isAboutToEnd";

    /**
     * Collects the event names the emitter can send in one array for other code in the package;
     * this list and VideoEvents below are kept by hand, so a new event needs adding to both.
     */
    static final String[] Events = {
            EVENT_PROGRESS,
            EVENT_ERROR,
            EVENT_BACK_BUTTON,
            EVENT_REQUEST_PLAY_NEXT_SOURCE,
            EVENT_REQUEST_PLAYLIST_NEXT_PAGE,
            EVENT_VIDEO_ENDED,
            EVENT_VIDEO_PAUSED,
            EVENT_FULL_SCREEN_BUTTON,
            EVENT_ANNOTATIONS_SWITCH_TOGGLED,
            EVENT_INFO_BUTTON,
            EVENT_FAV_BUTTON,
            EVENT_STATS_BUTTON,
            EVENT_VIDEO_ABOUT_TO_END,
            EVENT_REQUIRE_AD_PARAMETERS,

            EVENT_AD_STARTED,
            EVENT_AD_ENDED,
            EVENT_AD_PAUSE,
            EVENT_AD_RESUME
    };

    /**
     * Lint-only constraint on the name that receiveEvent takes; with SOURCE retention it is
     * dropped at compile time and checks nothing at runtime.
     */
    @StringDef({
            EVENT_PROGRESS,
            EVENT_ERROR,
            EVENT_BACK_BUTTON,
            EVENT_REQUEST_PLAY_NEXT_SOURCE,
            EVENT_REQUEST_PLAYLIST_NEXT_PAGE,
            EVENT_VIDEO_ENDED,
            EVENT_VIDEO_PAUSED,
            EVENT_FULL_SCREEN_BUTTON,
            EVENT_ANNOTATIONS_SWITCH_TOGGLED,
            EVENT_INFO_BUTTON,
            EVENT_STATS_BUTTON,
            EVENT_VIDEO_ABOUT_TO_END,
            EVENT_REQUIRE_AD_PARAMETERS,

            EVENT_AD_STARTED,
            EVENT_AD_ENDED,
            EVENT_AD_PAUSE,
            EVENT_AD_RESUME
    })
    @Retention(RetentionPolicy.SOURCE)
    @interface VideoEvents { }

    /**
     * Used only to reach the application context; events go through whatever React context the
     * host holds at the time, not through this one.
     */
    private final ReactContext context;

    /**
     * Target view tag passed with every event; it is View.NO_ID until setViewId is called.
     */
    private int viewId = View.NO_ID;

    RNDiceVideoEventEmitter(ReactContext context)
    {
        this.context = context;
    }

    void setViewId(int viewId)
    {
        this.viewId = viewId;
    }

    /**
     * Each value is divided by 1000 before sending, so a currentTime of 12500 reaches JavaScript
     * as 12.5.
     */
    void progressChanged(double currentTime, double playableDuration, double seekableDuration)
    {
        WritableMap event = Arguments.createMap();
        event.putDouble(EVENT_PROP_CURRENT_TIME, currentTime / 1000D);
        event.putDouble(EVENT_PROP_PLAYABLE_DURATION, playableDuration / 1000D);
        event.putDouble(EVENT_PROP_SEEKABLE_DURATION, seekableDuration / 1000D);
        receiveEvent(EVENT_PROGRESS, event);
    }

    /**
     * Nests the details under an error key, so the payload is {error: {errorString,
     * errorException}}. exception must be non-null because getMessage is called on it, though its
     * message itself may be null.
     */
    void error(String errorString, Exception exception)
    {
        WritableMap error = Arguments.createMap();
        error.putString(EVENT_PROP_ERROR_STRING, errorString);
        error.putString(EVENT_PROP_ERROR_EXCEPTION, exception.getMessage());
        WritableMap event = Arguments.createMap();
        event.putMap(EVENT_PROP_ERROR, error);
        receiveEvent(EVENT_ERROR, event);
    }


    /**
     * Sends no payload at all, as videoEnded does, while most other button events send an empty
     * map.
     */
    public void backPressed()
    {
        receiveEvent(EVENT_BACK_BUTTON, null);
    }

    /**
     * type travels as its enum constant name, so renaming a VideoType constant changes what
     * JavaScript receives; a null type throws here.
     */
    public void requestPlayNextSource(String id, VideoType type)
    {
        WritableMap event = Arguments.createMap();
        event.putString(EVENT_PROP_PLAY_NEXT_ID, id);
        event.putString(EVENT_PROP_PLAY_NEXT_TYPE, type.name());
        receiveEvent(EVENT_REQUEST_PLAY_NEXT_SOURCE, event);
    }

    public void videoEnded()
    {
        receiveEvent(EVENT_VIDEO_ENDED, null);
    }

    /**
     * Carries the new paused state, so this one event reports both pausing and resuming.
     */
    public void videoPaused(boolean isPaused)
    {
        WritableMap event = Arguments.createMap();
        event.putBoolean(EVENT_PROP_IS_PAUSED, isPaused);
        receiveEvent(EVENT_VIDEO_PAUSED, event);
    }

    /**
     * An empty map rather than null, so JavaScript handlers get an object with no fields.
     */
    public void requestPlayListNextPage()
    {
        WritableMap event = Arguments.createMap();
        receiveEvent(EVENT_REQUEST_PLAYLIST_NEXT_PAGE, event);
    }

    public void fullScreenPressed(boolean isFullScreen) {
        WritableMap event = Arguments.createMap();
        event.putBoolean(EVENT_PROP_IS_FULL_SCREEN, isFullScreen);
        receiveEvent(EVENT_FULL_SCREEN_BUTTON, event);
    }

    public void annotationsSwitchToggled(boolean isAnnotationsOn) {
        WritableMap event = Arguments.createMap();
        event.putBoolean(EVENT_PROP_IS_ANNOTATIONS_ON, isAnnotationsOn);
        receiveEvent(EVENT_ANNOTATIONS_SWITCH_TOGGLED, event);
    }

    public void infoPressed()
    {
        WritableMap event = Arguments.createMap();
        receiveEvent(EVENT_INFO_BUTTON, event);
    }

    public void favouritePressed()
    {
        WritableMap event = Arguments.createMap();
        receiveEvent(EVENT_FAV_BUTTON, event);
    }

    public void statsPressed()
    {
        WritableMap event = Arguments.createMap();
        receiveEvent(EVENT_STATS_BUTTON, event);
    }

    void videoAboutToEnd(boolean isPlayerAboutToEnd) {
        WritableMap event = Arguments.createMap();
        event.putBoolean(EVENT_PROP_IS_ABOUT_TO_END, isPlayerAboutToEnd);
        receiveEvent(EVENT_VIDEO_ABOUT_TO_END, event);
    }

    /**
     * date is forwarded unchanged, unlike progressChanged, which divides its values by 1000.
     */
    void requireAdParameters(double date, boolean isBlocking) {
        WritableMap event = Arguments.createMap();
        event.putDouble(EVENT_PROP_DATE, date);
        event.putBoolean(EVENT_PROP_IS_BLOCKING, isBlocking);
        receiveEvent(EVENT_REQUIRE_AD_PARAMETERS, event);
    }

    /**
     * The four ad callbacks send empty maps; only the event name tells them apart.
     */
    void adBreakStarted() {
        WritableMap event = Arguments.createMap();
        receiveEvent(EVENT_AD_STARTED, event);
    }

    void adBreakEnded() {
        WritableMap event = Arguments.createMap();
        receiveEvent(EVENT_AD_ENDED, event);
    }

    void adPaused() {
        WritableMap event = Arguments.createMap();
        receiveEvent(EVENT_AD_PAUSE, event);
    }

    void adResumed() {
        WritableMap event = Arguments.createMap();
        receiveEvent(EVENT_AD_RESUME, event);
    }

    /**
     * Resolves the bridge on every call. The application context must be a ReactApplication or the
     * cast throws, and the host's current React context is used, so events reach whichever React
     * instance is current when the call is made.
     */
    private void receiveEvent(@VideoEvents String videoEvent, WritableMap event)
    {
        ReactNativeHost reactNativeHost = ((ReactApplication) context.getApplicationContext()).getReactNativeHost();
        ReactInstanceManager reactInstanceManager = reactNativeHost.getReactInstanceManager();
        ReactContext reactContext = reactInstanceManager.getCurrentReactContext();
        RCTEventEmitter rctEventEmitter = reactContext.getJSModule(RCTEventEmitter.class);
        // Dispatch is keyed by viewId, so events reach the JavaScript side of the view whose id
        // was set.
        rctEventEmitter.receiveEvent(viewId, videoEvent, event);
    }
}
