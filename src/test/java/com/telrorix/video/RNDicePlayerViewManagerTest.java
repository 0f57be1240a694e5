/*
 * Drives the React Native video view end to end in Robolectric against a local
 * VideoPlatformServer. Each test starts the server and MainActivity, takes the manager that the
 * app's React host registered, and puts a 1280 by 720 view with id 7 in the activity. It then sets
 * props and commands as JS would and advances the paused main looper until results arrive. What
 * the view sends to JS is read back from "ReactNativeJS" log lines of the form "receiveEvent [7,
 * name, payload]". The static helpers (manager, createView, mp3, events, number, runUntil, idle)
 * are shared with the IMA test. Teardown destroys the activity, stops the server and resets
 * process state, in that order.
 */
package com.telrorix.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.facebook.react.ReactApplication;
import com.facebook.react.ReactInstanceManager;
import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.ViewManager;
import com.alletec.doris.ext.audioonly.AudioService;
import com.ixvotro.dicemobile.MainActivity;
import com.ixvotro.dicemobile.ProcessReset;
import com.reactnativecommunity.asyncstorage.AsyncStorageModule;
import com.telrorix.platform.VideoPlatformServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

@RunWith(RobolectricTestRunner.class)
public class RNDicePlayerViewManagerTest {
    private VideoPlatformServer server;
    private ActivityController<MainActivity> controller;
    private RNDicePlayerViewManager manager;
    private RNDicePlayerView view;

    @Before
    public void launchAndCreateView() throws Exception {
        server = new VideoPlatformServer().start();
        // The view lays out its children on every frame; frames then come with the clock.
        ShadowChoreographer.setPaused(true);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        manager = manager();
        view = createView(manager, controller);
    }

    /** The view manager that the app's React host registered. */
    static RNDicePlayerViewManager manager() {
        ReactInstanceManager host = ((ReactApplication) RuntimeEnvironment.getApplication())
                .getReactNativeHost().getReactInstanceManager();
        ReactApplicationContext reactContext = (ReactApplicationContext) host.getCurrentReactContext();
        for (ViewManager viewManager : host.getOrCreateViewManagers(reactContext)) {
            // Matches the name under which JS refers to the manager, and fails the test when the
            // host registered none.
            if ("RNDReactNativeDiceVideo".equals(viewManager.getName())) {
                return (RNDicePlayerViewManager) viewManager;
            }
        }
        throw new AssertionError("no RNDReactNativeDiceVideo");
    }

    /** A view made by the manager, as tag 7, filling the activity. */
    static RNDicePlayerView createView(RNDicePlayerViewManager manager, ActivityController<MainActivity> controller) {
        ReactInstanceManager host = ((ReactApplication) RuntimeEnvironment.getApplication())
                .getReactNativeHost().getReactInstanceManager();
        ReactApplicationContext reactContext = (ReactApplicationContext) host.getCurrentReactContext();
        // The ThemedReactContext wraps the live activity, so views and dialogs the player creates
        // attach to it.
        RNDicePlayerView view = manager.createViewInstance(new ThemedReactContext(reactContext, controller.get()));
        // Id 7 is the tag that events() looks for in each "receiveEvent" line; any other id would
        // make every event check find nothing.
        view.setId(7);
        // A 16:9 size in pixels, on which the landscape test's expectation for the zoom button
        // depends.
        controller.get().setContentView(view, new ViewGroup.LayoutParams(1280, 720));
        return view;
    }

    @After
    public void endProcess() {
        controller.pause().stop().destroy();
        server.stop();
        ProcessReset.reset();
    }

    /** MPEG-1 Layer III frames (32 kbit/s, 44.1 kHz) with a silent payload. */
    static byte[] mp3(int seconds) {
        // Each frame carries 1152 samples at 44100 Hz. For 40 s that gives 1764000 / 1152 = 1531
        // frames by integer division, and 1531 × 104 = 159224 bytes.
        int frames = seconds * 44100 / 1152;
        byte[] out = new byte[frames * 104];
        for (int f = 0; f < frames; f++) {
            // Only the first four bytes of each 104-byte frame are set; the payload stays zero, as
            // the doc comment says.
            out[f * 104] = (byte) 0xFF;
            out[f * 104 + 1] = (byte) 0xFB;
            out[f * 104 + 2] = (byte) 0x10;
            out[f * 104 + 3] = (byte) 0xC4;
        }
        return out;
    }

    /** The payloads of the events of this name that the view sent to JS. */
    static List<String> events(String name) {
        List<String> found = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("ReactNativeJS")) {
            // The name is put into the pattern unescaped, so event names must not contain regex
            // metacharacters. The group is the payload as the log prints it, for example
            // {isPaused=true}.
            Matcher matcher = Pattern.compile("receiveEvent \\[7, " + name + ", (.*)\\]$").matcher(item.msg);
            if (matcher.find()) {
                found.add(matcher.group(1));
            }
        }
        return found;
    }

    static double number(String payload, String key) {
        // The character class admits a sign, a dot and E, so values printed in exponent form, such
        // as large epoch seconds, still parse. A missing key fails with the payload as the
        // message.
        Matcher matcher = Pattern.compile(key + "=([-0-9.E]+)").matcher(payload);
        assertTrue(payload, matcher.find());
        return Double.parseDouble(matcher.group(1));
    }

    static String last(List<String> list) {
        // Throws on an empty list, so callers first wait until at least one event has arrived.
        return list.get(list.size() - 1);
    }

    /** Runs the main looper in steps of 100 ms of its clock until done (at most 20 s of real time). */
    static void runUntil(BooleanSupplier done) throws InterruptedException {
        // Two clocks run here: the looper clock moves in fixed 100 ms steps, while the 20 s limit
        // is on real time. A condition that never comes true therefore fails instead of hanging.
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            // The short real sleep gives threads outside the main looper, such as loaders and the
            // local server, time to deliver what the next step waits for.
            Thread.sleep(5);
        }
    }

    static void idle(long ms) {
        // Moves only the looper clock, with no real waiting, so it suits checks whose results are
        // posted to the main thread.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void sourcePlaysVodFromResumePositionWithProgressPauseAndEnd() throws Exception {
        server.putFile("/vod/101.mp3", mp3(40));
        server.putFile("/vod/101-en.vtt", "WEBVTT\n\n00:00.000 --> 00:05.000\nKick-off\n".getBytes());
        manager.setSrc(view, JavaOnlyMap.of("uri", server.url("/vod/101.mp3"), "id", "101",
                "extension", "mp3", "title", "Final", "type", "vod", "resumePosition", 10, "delay", 2,
                "selectedAudioTrack", "en",
                "subtitles", JavaOnlyArray.of(JavaOnlyMap.of("uri", server.url("/vod/101-en.vtt"),
                        "language", "en", "format", "vtt"), JavaOnlyMap.of("uri", server.url("/vod/101-x.vtt"),
                        "language", "", "format", "vtt")),
                "config", JavaOnlyMap.of("muxData", JavaOnlyMap.of("env_key", "test", "video_title", "Final"))));

        // Loaded paused behind the resume countdown, which then plays on from the resume position.
        runUntil(() -> !events("onVideoPaused").isEmpty());
        // While the resume countdown holds playback, no progress is reported.
        assertTrue(events("onVideoProgress").isEmpty());
        runUntil(() -> !events("onVideoProgress").isEmpty());
        // The first progress comes from the resume position of 10 s, with a tolerance of 1 s.
        assertEquals(10, number(events("onVideoProgress").get(0), "currentTime"), 1);

        idle(5800);
        // Progress is reported on a period of about 6 s of looper time: 5800 ms after the first
        // event there is still one, and 400 ms more brings the second.
        assertEquals(1, events("onVideoProgress").size());
        idle(400);
        assertEquals(2, events("onVideoProgress").size());

        manager.setIsPaused(view, true);
        idle(100);
        // 100 ms of looper time is enough for the pause to reach JS; the same holds for the resume
        // below.
        assertEquals("{isPaused=true}", last(events("onVideoPaused")));
        manager.setIsPaused(view, false);
        idle(100);
        assertEquals("{isPaused=false}", last(events("onVideoPaused")));

        runUntil(() -> !events("onVideoEnded").isEmpty());
        // Reaching the end also sends a final paused state.
        assertEquals("{isPaused=true}", last(events("onVideoPaused")));
    }

    private ReactApplicationContext reactContext() {
        return (ReactApplicationContext) ((ReactApplication) RuntimeEnvironment.getApplication())
                .getReactNativeHost().getReactInstanceManager().getCurrentReactContext();
    }

    /** Stores the JS app's session as JS does, through the registered AsyncStorage module. */
    private void storeSession(String authToken, String refresh) {
        // The multiSet callback is ignored, and the keys match those that JS stores for the
        // session.
        reactContext().getNativeModule(AsyncStorageModule.class).multiSet(JavaOnlyArray.of(
                JavaOnlyArray.of("authToken", authToken), JavaOnlyArray.of("refresh", refresh),
                JavaOnlyArray.of("realm", "dce"), JavaOnlyArray.of("apiKey", "key-1")), args -> { });
    }

    private String stored(String key) {
        final String[] value = new String[1];
        // The value is read right after multiGet, so it is only set if the callback has already
        // run. args[1] holds key/value pairs, and getString(1) takes the value of the first pair.
        reactContext().getNativeModule(AsyncStorageModule.class).multiGet(JavaOnlyArray.of(key),
                args -> value[0] = ((ReadableArray) args[1]).getArray(0).getString(1));
        return value[0];
    }

    private JavaOnlyMap beaconSource(String id) {
        // 120 s of audio keeps playback going across several heartbeats at a 10 s interval.
        server.putFile("/vod/" + id + ".mp3", mp3(120));
        return JavaOnlyMap.of("uri", server.url("/vod/" + id + ".mp3"), "id", id, "type", "vod",
                "config", JavaOnlyMap.of("beacon", JavaOnlyMap.of("url", server.url("/api/v2/beacon"),
                        "authUrl", server.url("/api/v2"))));
    }

    private List<VideoPlatformServer.Request> heartbeats() {
        return server.received("/api/v2/beacon");
    }

    @Test
    public void beaconBeatsAtServerIntervalWithStoredTokenAndRefreshesExpiredOne() throws Exception {
        storeSession("token-1", "refresh-1");
        server.acceptToken("token-1");
        server.acceptRefreshToken("refresh-1");
        server.setHeartbeatInterval(10);
        manager.setSrc(view, beaconSource("101"));

        runUntil(() -> heartbeats().size() == 1);
        VideoPlatformServer.Request first = heartbeats().get(0);
        assertEquals("Bearer token-1", first.header("Authorization"));
        assertEquals("dce", first.header("Realm"));
        assertEquals("key-1", first.header("x-api-key"));
        // The beacon body carries the source id as a number, although the prop was the string
        // "101".
        assertEquals(101, new JSONObject(first.body).getInt("video"));
        // Nine seconds of looper time is less than the 10 s interval, so no second heartbeat may
        // have been sent yet. The real sleep lets an early request reach the server.
        idle(9000);
        Thread.sleep(200);
        assertEquals(1, heartbeats().size());
        runUntil(() -> heartbeats().size() == 2);

        // The token expires: the next heartbeat is refused, the token renewed, stored and used.
        server.acceptToken("token-2");
        // Four heartbeats are counted: two accepted, one refused with token-1, and one retried
        // with the renewed token.
        runUntil(() -> heartbeats().size() == 4);
        String renewed = stored("authToken");
        // The refresh endpoint was called exactly once, and the renewed token was written back to
        // AsyncStorage and used for the retry.
        assertEquals(1, server.received("/api/v2/token/refresh").size());
        assertEquals("Bearer " + renewed, heartbeats().get(3).header("Authorization"));
        assertTrue(events("onVideoError").isEmpty());
    }

    @Test
    public void beaconRefusalsStopPlaybackWithLocalizedErrors() throws Exception {
        manager.setTranslations(view, JavaOnlyMap.of("player_error_forbidden_access", "Sign in again",
                "player_error_forbidden_territory", "Not in your region",
                "player_error_conflict", "Too many screens", "player_error_general", "Something went wrong"));
        server.acceptToken("token-1");
        server.acceptRefreshToken("refresh-1");
        server.blockVideo(101);
        storeSession("token-1", "refresh-1");
        // Each case pairs a stored session and server state with the event payload and the
        // translated text expected on the error screen.
        assertBeaconError("101", "{error={errorString=MOB-003, errorException=403}}", "Not in your region");

        storeSession("token-0", "refresh-0");
        assertBeaconError("102", "{error={errorString=MOB-005, errorException=404}}", "Something went wrong");
        // After this failure the stored refresh value reads back as null.
        assertEquals(null, stored("refresh"));

        storeSession("token-0", "refresh-1");
        assertBeaconError("103", "{error={errorString=MOB-002, errorException=401}}", "Sign in again");

        storeSession("token-1", "refresh-1");
        server.limitStreams(1);
        RequestBody otherDevice = RequestBody.create(MediaType.parse("application/json"),
                "{\"action\":2,\"video\":104,\"cid\":\"other-device\"}");
        // Another device takes the only stream slot with the same token, so this view's beacon
        // gets a 409 conflict.
        new OkHttpClient().newCall(new Request.Builder().url(server.url("/api/v2/beacon/"))
                .header("Authorization", "Bearer token-1").post(otherDevice).build()).execute().close();
        assertBeaconError("104", "{error={errorString=MOB-004, errorException=409}}", "Too many screens");
    }

    private void assertBeaconError(String id, String error, String message) throws Exception {
        // The count is taken first, so the wait ends only on a new error event and not on one left
        // from an earlier case.
        int errors = events("onVideoError").size();
        manager.setSrc(view, beaconSource(id));
        runUntil(() -> events("onVideoError").size() > errors);
        assertEquals(error, last(events("onVideoError")));
        assertEquals(message, ((TextView) view.findViewById(R.id.dce_controls_error_message)).getText().toString());
        // Every beacon refusal also leaves the player paused.
        assertEquals("{isPaused=true}", last(events("onVideoPaused")));
    }

    private double progressAfter(String command, Object... args) {
        manager.receiveCommand(view, manager.getCommandsMap().get(command), JavaOnlyArray.of(args));
        // Six seconds of looper time covers one progress period, so the last progress event
        // reflects the position after the command.
        idle(6000);
        return number(last(events("onVideoProgress")), "currentTime");
    }

    @Test
    public void commandsSeekLiveSourceToPositionTimestampAndNow() throws Exception {
        StringBuilder playlist = new StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:10\n"
                + "#EXT-X-MEDIA-SEQUENCE:0\n#EXT-X-PROGRAM-DATE-TIME:2026-12-14T10:00:00.000Z\n");
        for (int i = 0; i < 12; i++) {
            server.putFile("/live/" + i + ".mp3", mp3(10));
            // Twelve segments of 10 s each give a 120 s live window, with the playlist's program
            // date-time as the start of segment 0.
            playlist.append("#EXTINF:10.0,\n").append(i).append(".mp3\n");
        }
        server.putFile("/live/index.m3u8", playlist.toString().getBytes());
        Locale home = Locale.getDefault();
        Locale.setDefault(new Locale("tr", "TR")); // where "live" upper-cases with a dotted capital I
        try {
            manager.setSrc(view, JavaOnlyMap.of("uri", server.url("/live/index.m3u8"), "id", "201",
                    "extension", "m3u8", "title", "Channel 1", "type", "live"));
        } finally {
            // Restored in a finally block so that later tests do not run under the Turkish locale.
            // Only setSrc runs under it, so only the parsing of the source type is tested this
            // way.
            Locale.setDefault(home);
        }

        runUntil(() -> !events("onVideoProgress").isEmpty());
        // Playback starts more than 60 s into the window, near the live edge, and not at its
        // start.
        assertTrue(number(last(events("onVideoProgress")), "currentTime") > 60);

        // Seeking to 20000 ms and then idling 6 s gives about 23 s; the 3.5 s tolerance covers
        // playback during the idle.
        assertEquals(23, progressAfter("seekToPosition", 20000), 3.5);
        // The timestamp is 40 s after the playlist's program date-time, so the position lands near
        // 43 s.
        assertEquals(43, progressAfter("seekToTimestamp", "2026-12-14T10:00:40Z"), 3.5);
        assertTrue(progressAfter("seekToNow") > 60);
    }

    private String errorMessage() {
        return ((TextView) view.findViewById(R.id.dce_controls_error_message)).getText().toString();
    }

    @Test
    public void sourceAndPlaybackErrorsShowTheErrorAndRetryReplays() throws Exception {
        // Robolectric has no CDM, so every Widevine source is unsupported: the error shows.
        manager.setSrc(view, JavaOnlyMap.of("uri", server.url("/vod/300.mpd"), "id", "300", "type", "vod",
                "drm", JavaOnlyMap.of("drmScheme", "widevine", "licensingServerUrl", server.url("/licence"))));
        assertEquals(View.VISIBLE, view.findViewById(R.id.dce_player_error_controls).getVisibility());

        manager.setSrc(view, JavaOnlyMap.of("error", JavaOnlyMap.of("code", 451, "description", "Not licensed here")));
        // An error map in place of a source goes straight to JS and to the error screen, using its
        // code and description.
        assertEquals("{error={errorString=Not licensed here, errorException=451}}", last(events("onVideoError")));
        assertEquals("Not licensed here", errorMessage());
        assertTrue(view.findViewById(R.id.dce_player_error_controls).isShown());

        // A failing source is asked of JS once more; failing again, it shows the localized error.
        JavaOnlyMap missing = JavaOnlyMap.of("uri", server.url("/vod/301.mp3"), "id", "301", "type", "vod");
        manager.setSrc(view, missing);
        runUntil(() -> events("onRequestPlayNextSource").size() == 1);
        // The id is passed on as given, and the type comes back upper-cased as VOD.
        assertEquals("{id=301, type=VOD}", last(events("onRequestPlayNextSource")));
        manager.setSrc(view, missing);
        runUntil(() -> events("onVideoError").size() == 2);
        // The second failure of the same source is not asked of JS again; it ends in a generic 500
        // error and the "Playback error" message.
        assertEquals("{error={errorString=Unable to start playback, errorException=500}}", last(events("onVideoError")));
        assertEquals("Playback error", errorMessage());

        server.putFile("/vod/301.mp3", mp3(30));
        view.findViewById(R.id.dce_controls_error_retry_button).performClick();
        // Retry asks JS for the source again, a second onRequestPlayNextSource, and does not
        // replay by itself.
        assertEquals(2, events("onRequestPlayNextSource").size());
        manager.setSrc(view, missing);
        runUntil(() -> !events("onVideoProgress").isEmpty());
    }

    @Test
    public void forbiddenSourceAsksJsOnceForANewOne() throws Exception {
        // The route answers 403 for this path, whatever file the server holds.
        server.route("GET", "/vod/302.mp3", request -> VideoPlatformServer.Response.status(403));
        manager.setSrc(view, JavaOnlyMap.of("uri", server.url("/vod/302.mp3"), "id", "302", "type", "vod"));
        runUntil(() -> events("onRequestPlayNextSource").size() == 1);
        assertEquals("{id=302, type=VOD}", last(events("onRequestPlayNextSource")));

        server.putFile("/vod/302-signed.mp3", mp3(30));
        manager.setSrc(view, JavaOnlyMap.of("uri", server.url("/vod/302-signed.mp3"), "id", "302", "type", "vod"));
        runUntil(() -> !events("onVideoProgress").isEmpty());
        // A source with the same id that then plays does not cause a second request or any error.
        assertEquals(1, events("onRequestPlayNextSource").size());
        assertTrue(events("onVideoError").isEmpty());
    }

    @Test
    public void playlistAsksForPagesAndOffersUpNextAtTheEnd() throws Exception {
        manager.setIsFullScreen(view, true);
        manager.setPlaylist(view, JavaOnlyMap.of("items", JavaOnlyArray.of(), "hasMore", true));
        // An empty page with hasMore true makes the view ask JS for the next page.
        runUntil(() -> !events("onRequestPlaylistNextPage").isEmpty());

        // The page JS sends has no head index: the video playing is not in the list.
        manager.setPlaylist(view, JavaOnlyMap.of("items", JavaOnlyArray.of(
                JavaOnlyMap.of("id", "402", "type", "vod", "title", "Episode 2"),
                JavaOnlyMap.of("id", "403", "type", "vod", "title", "Episode 3")), "hasMore", false));
        server.putFile("/vod/401.mp3", mp3(5));
        manager.setSrc(view, JavaOnlyMap.of("uri", server.url("/vod/401.mp3"), "id", "401", "type", "vod",
                "title", "Episode 1"));
        runUntil(() -> !events("onVideoEnded").isEmpty());
        // The 5 s source ends quickly, and the up-next panel offers the first playlist item.
        assertTrue(view.findViewById(R.id.dce_player_controls_up_next).isShown());
        assertEquals("Episode 2", ((TextView) view.findViewById(R.id.dce_up_next_title)).getText().toString());

        runUntil(() -> !events("onRequestPlayNextSource").isEmpty());
        assertEquals("{id=402, type=VOD}", last(events("onRequestPlayNextSource")));
        server.putFile("/vod/402.mp3", mp3(30));
        manager.setPlayNextSrc(view, JavaOnlyMap.of("uri", server.url("/vod/402.mp3"), "id", "402", "type", "vod"));
        int progress = events("onVideoProgress").size();
        runUntil(() -> events("onVideoProgress").size() > progress);
        // The next source set through setPlayNextSrc starts from 0 s, not from where the previous
        // one ended.
        assertEquals(0, number(last(events("onVideoProgress")), "currentTime"), 1);
    }

    private String click(int id, String event) {
        int before = events(event).size();
        view.findViewById(id).performClick();
        idle(100);
        // Exactly one new event of that name must follow each click; the event name is used as the
        // failure message.
        assertEquals(event, before + 1, events(event).size());
        return last(events(event));
    }

    @Test
    @Config(qualifiers = "land")
    public void propsShapeTheControlsAndTheirButtonsReachJs() throws Exception {
        manager.setIsFullScreen(view, true);
        manager.setTheme(view, JavaOnlyMap.of("colors", JavaOnlyMap.of("accentColor", "#FF5500")));
        manager.setTranslations(view, JavaOnlyMap.of("player_error_retry", "Nochmal"));
        manager.setPartialVideoInformation(view, JavaOnlyMap.of("title", "Derby"));
        manager.setButtonsVisibility(view, JavaOnlyMap.of("back", true, "info", true, "fullscreen", true,
                "favourite", true, "settings", true, "zoom", true, "stats", true));
        manager.setIsFavourite(view, true);
        manager.setCanMinimise(view, true);
        manager.setIsStatsOpen(view, false);
        manager.setIsJSOverlayShown(view, false);
        manager.setAnnotations(view, JavaOnlyArray.of(JavaOnlyMap.of("name", "Goal", "position", 30)));
        manager.setIsAnnotationsOn(view, true);
        server.putFile("/vod/501.mp3", mp3(60));
        manager.setSrc(view, JavaOnlyMap.of("uri", server.url("/vod/501.mp3"), "id", "501", "type", "vod",
                "title", "Derby", "titleInfo", JavaOnlyMap.of("title", "Derby", "isExternal", true)));
        runUntil(() -> !events("onVideoProgress").isEmpty());

        assertEquals("Derby", ((TextView) view.findViewById(R.id.dce_title)).getText().toString());
        assertEquals("Nochmal", ((TextView) view.findViewById(R.id.dce_controls_error_retry_label)).getText().toString());
        // Full screen in landscape at 16:9: the zoom button gives way, stats stays.
        assertEquals(View.GONE, view.findViewById(R.id.dce_zoom_btn).getVisibility());
        assertEquals(View.VISIBLE, view.findViewById(R.id.dce_stats).getVisibility());

        // The back button sends a null payload, unlike the empty maps of the other buttons.
        assertEquals("null", click(R.id.dce_close, "onBackButton"));
        assertEquals("{isFullScreen=true}", click(R.id.dce_fullscreen_btn, "onFullScreenButton"));
        assertEquals("{}", click(R.id.dce_favourite, "onFavouriteButton"));
        assertEquals("{}", click(R.id.dce_info, "onInfoButton"));
        assertEquals("{}", click(R.id.dce_stats, "onStatsButton"));

        view.findViewById(R.id.dce_settings).performClick();
        // The settings button opens a dialog, and its switch turns annotations off because
        // setIsAnnotationsOn had turned them on.
        ShadowDialog.getLatestDialog().findViewById(R.id.dce_settings_annotations_switch).performClick();
        assertEquals("{isAnnotationsOn=false}", last(events("onAnnotationsSwitchToggled")));

        manager.setIsPaused(view, true);
        idle(100);
        assertEquals("{isPaused=true}", last(events("onVideoPaused")));
    }

    @Test
    public void hostPauseAndResumePauseAndResumeThePlayer() throws Exception {
        server.putFile("/vod/601.mp3", mp3(60));
        manager.setSrc(view, JavaOnlyMap.of("uri", server.url("/vod/601.mp3"), "id", "601", "type", "vod"));
        runUntil(() -> !events("onVideoProgress").isEmpty());

        // Pausing the activity alone, with no prop change, pauses the player and tells JS.
        controller.pause();
        idle(100);
        assertEquals("{isPaused=true}", last(events("onVideoPaused")));
        controller.resume();
        idle(100);
        assertEquals("{isPaused=false}", last(events("onVideoPaused")));
    }

    @Test
    public void audioOnlySourcePlaysThroughTheAudioService() throws Exception {
        // Android would create and bind the service; Robolectric hands the binder to the binding.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AudioService.class);
        AudioService service = Robolectric.buildService(AudioService.class, intent).create().get();
        // Makes bindService for this intent return this service's binder, so the view talks to the
        // service built above.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                intent, new ComponentName(RuntimeEnvironment.getApplication(), AudioService.class), service.onBind(intent));
        server.putFile("/audio/701.mp3", mp3(60));
        manager.setSrc(view, JavaOnlyMap.of("uri", server.url("/audio/701.mp3"), "id", "701", "type", "vod",
                "title", "Commentary", "isAudioOnly", true));

        // Setting an audio-only source must start AudioService through the application.
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getAllStartedServices().stream()
                .anyMatch(started -> AudioService.class.getName().equals(started.getComponent().getClassName())));
        runUntil(() -> !events("onVideoProgress").isEmpty());
        assertEquals("701", service.getSource().getId());
        assertTrue(service.getPlayerInstance().isPlaying());
        // The service was built here, apart from the activity controller, so teardown does not
        // destroy it and the test must do so itself.
        service.onDestroy();
    }
}
