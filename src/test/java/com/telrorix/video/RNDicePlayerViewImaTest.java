/*
 * Plays IMA DAI streams through the React video view, using a local stream server that ImaStreams
 * sets up and the player's own time bar, key handling and logs. Each test registers a stream path
 * with its ad breaks on the server and passes a source with an "ima" map via setSrc. It then
 * advances the paused main looper with the manager test's runUntil and idle helpers. Results are
 * read from events sent to JS, from ImaStreamManager log lines and from private fields of the view
 * and the time bar. The tests cover VOD ad breaks, live streams by asset key, ad tag parameter
 * windows that ask JS for new values, ad errors that fall back to content, and stream text.
 */
package com.telrorix.video;

import static com.telrorix.video.RNDicePlayerViewManagerTest.events;
import static com.telrorix.video.RNDicePlayerViewManagerTest.idle;
import static com.telrorix.video.RNDicePlayerViewManagerTest.number;
import static com.telrorix.video.RNDicePlayerViewManagerTest.runUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import com.alletec.doris.ExoDoris;
import com.alletec.doris.ext.ima.ImaStreams;
import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.JavaOnlyMap;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ui.DefaultTimeBar;
import com.ixvotro.dicemobile.MainActivity;
import com.ixvotro.dicemobile.ProcessReset;
import com.telrorix.platform.VideoPlatformServer;
import com.telrorix.player.DicePlayerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;

/** IMA DAI streams played from the app's video view, as JS sets its source with an "ima" map. */
@RunWith(RobolectricTestRunner.class)
public class RNDicePlayerViewImaTest {
    /**
     * In seconds, because the startDate and endDate of the ima map and the "date" in
     * onRequireAdParameters payloads are compared in seconds. For example, START_S + 45 closes a
     * window 45 s into the stream.
     */
    private static final double START_S = ImaStreams.STREAM_START_MS / 1000d;

    private VideoPlatformServer server;
    private ActivityController<MainActivity> controller;
    private RNDicePlayerViewManager manager;
    private RNDicePlayerView view;

    @Before
    public void launchAndCreateView() throws Exception {
        server = ImaStreams.start();
        // As in the manager test, frames come only when runUntil or idle advances the looper
        // clock, so the view's layout work follows the test's clock.
        ShadowChoreographer.setPaused(true);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        // Reuses the manager test's helpers, so this view also gets id 7, which the events()
        // pattern depends on.
        manager = RNDicePlayerViewManagerTest.manager();
        view = RNDicePlayerViewManagerTest.createView(manager, controller);
    }

    @After
    public void endProcess() {
        // Destroys the activity before the server stops and the process resets, so the player is
        // not left running against a stopped server.
        controller.pause().stop().destroy();
        ImaStreams.stop(server);
        ProcessReset.reset();
    }

    @Test
    public void vodAdBreakShowsOnTimeBarReachesJsAndCannotBeSkipped() throws Exception {
        ImaStreams.registerStream(server, "/ima/vod/cms/vid", "/content.m3u8", "[{\"start\": 20, \"end\": 25}]");
        play("vod", JavaOnlyMap.of("contentSourceId", "cms", "videoId", "vid"));
        runUntil(() -> player() != null && player().getPlaybackState() == Player.STATE_READY);
        DefaultTimeBar timeBar = view.findViewById(R.id.dce_progress);
        // The ad cue arrives after the stream loads, so the test waits for the time bar to hold
        // one ad group; its time of 20000 ms matches the "start": 20 of the registered break.
        runUntil(() -> (int) field(timeBar, "adGroupCount") == 1);
        assertEquals(20000, ((long[]) field(timeBar, "adGroupTimesMs"))[0]);
        // Thirty seconds past the ready position lies beyond the break's 25 s end, so reaching it
        // shows content resumed after the ad.
        long target = player().getCurrentPosition() + 30000;

        fastForward();
        runUntil(() -> !events("onAdStarted").isEmpty());
        // The jump crossed the break start, so playback went into the ad at 20 s instead of
        // landing past 25 s.
        assertTrue(player().getCurrentPosition() < 25000);
        fastForward();
        // A second fast-forward during the ad leaves the position inside the break, showing that
        // the ad cannot be skipped.
        assertTrue(player().getCurrentPosition() < 25000);

        runUntil(() -> !events("onAdEnded").isEmpty());
        runUntil(() -> player().getCurrentPosition() >= target);
        // The first entry of playedAdGroups marks the single break as watched on the time bar.
        assertTrue(((boolean[]) field(timeBar, "playedAdGroups"))[0]);
    }

    @Test
    public void liveStreamByAssetKeyPlays() throws Exception {
        ImaStreams.writeHls(server, "live", 6, true);
        ImaStreams.registerStream(server, "/ima/live/key1", "/live.m3u8", "[]");
        play("live", JavaOnlyMap.of("assetKey", "key1"));

        runUntil(() -> player() != null && player().getPlaybackState() == Player.STATE_READY);
        // getSimpleExoPlayer exposes the underlying ExoPlayer, whose current window must be live
        // for the playlist that writeHls wrote.
        assertTrue(player().getSimpleExoPlayer().isCurrentWindowLive());
        long position = player().getCurrentPosition();
        // More than 2 s of position gain shows that the live stream keeps playing, not merely that
        // it reached the ready state.
        runUntil(() -> player().getCurrentPosition() > position + 2000);
        assertTrue(server.received("/content").isEmpty());
    }

    @Test
    public void adTagParametersOutsideTheirWindowAreAskedForAndReplaced() throws Exception {
        ImaStreams.writeHls(server, "live", 6, true);
        ImaStreams.registerStream(server, "/ima/live/key1", "/live.m3u8", "[]");
        // The parameter window runs from 60 s before to 5 s after the stream start. Live playback
        // soon passes START_S + 5 and leaves the window.
        play("live", JavaOnlyMap.of("assetKey", "key1", "startDate", START_S - 60, "endDate", START_S + 5,
                "adTagParameters", JavaOnlyMap.of("iu", "/1/first")));

        runUntil(() -> !events("onRequireAdParameters").isEmpty());
        // The first stream request still carried the initial iu, so the out-of-window parameters
        // were used while JS was asked.
        assertEquals("/1/first", server.received("/ima/live/key1").get(0).query.get("iu"));
        String asked = events("onRequireAdParameters").get(0);
        // A non-blocking request whose date is past the window end; the payload is passed as the
        // assertion message to show what was sent.
        assertTrue(asked, asked.contains("isBlocking=false") && number(asked, "date") > START_S + 5);

        // Command 4 carries a new window of one hour from the stream start together with the new
        // parameters. The ImaStreamManager log then shows the new iu in use.
        manager.receiveCommand(view, 4, JavaOnlyArray.of(JavaOnlyMap.of("startDate", START_S,
                "endDate", START_S + 3600, "adTagParameters", JavaOnlyMap.of("iu", "/1/second"))));
        assertTrue(logged("ImaStreamManager", "iu=/1/second"));
        int count = events("onRequireAdParameters").size();
        idle(2000);
        // Two seconds of looper time with no new request shows that the position now lies inside
        // the replaced window.
        assertEquals(count, events("onRequireAdParameters").size());
    }

    @Test
    public void seekOutsideAdTagParameterWindowAsksJsAndIsRunAgainOnceReplaced() throws Exception {
        ImaStreams.registerStream(server, "/ima/vod/cms/vid", "/content.m3u8", "[]");
        play("vod", JavaOnlyMap.of("contentSourceId", "cms", "videoId", "vid", "startDate", START_S,
                "endDate", START_S + 45));
        runUntil(() -> player() != null && player().getPlaybackState() == Player.STATE_READY);

        fastForward();
        runUntil(() -> player().getCurrentPosition() >= 30000);
        // At 30 s the position is still inside the 45 s window, so JS has not been asked yet.
        assertTrue(events("onRequireAdParameters").isEmpty());
        fastForward();
        runUntil(() -> !events("onRequireAdParameters").isEmpty());
        String asked = events("onRequireAdParameters").get(0);
        // The seek past 45 s is held and JS is asked with isBlocking=true. The asked date lies
        // past the window end but no later than 60 s into the stream.
        assertTrue(asked, asked.contains("isBlocking=true") && number(asked, "date") > START_S + 45
                && number(asked, "date") <= START_S + 60);

        manager.receiveCommand(view, 3, JavaOnlyArray.of(1000));
        // Widening the window to 90 s lets the held seek run again: the position passes 45000 ms
        // without a second request.
        manager.receiveCommand(view, 4, JavaOnlyArray.of(JavaOnlyMap.of("startDate", START_S,
                "endDate", START_S + 90)));
        assertTrue(player().getCurrentPosition() > 45000);
        assertEquals(1, events("onRequireAdParameters").size());
    }

    @Test
    public void adErrorFallsBackToContentAndReachesJs() throws Exception {
        // No stream is registered for "unknown", so the IMA request fails with 404. The view
        // reports this to JS and plays the source uri, which is fetched exactly once.
        play("vod", JavaOnlyMap.of("contentSourceId", "cms", "videoId", "unknown"));

        runUntil(() -> !events("onVideoError").isEmpty());
        assertTrue(events("onVideoError").get(0).contains("404"));
        runUntil(() -> player().getPlaybackState() == Player.STATE_READY);
        assertEquals(1, server.received("/content.m3u8").size());
    }

    @Test
    public void streamTextReachesImaPlayerCallback() throws Exception {
        ImaStreams.registerStream(server, "/ima/vod/cms/vid", "/content.m3u8", "[]");
        play("vod", JavaOnlyMap.of("contentSourceId", "cms", "videoId", "vid"));

        // Passes once ImaStreamManager logs the text carried in the stream's first segment.
        runUntil(() -> logged("ImaStreamManager", "User text: segment 0"));
    }

    /**
     * Every source shares id "7" and the /content.m3u8 uri, which the ad error test shows is what
     * plays when the IMA request fails.
     */
    private void play(String type, JavaOnlyMap ima) {
        manager.setSrc(view, JavaOnlyMap.of("uri", server.url("/content.m3u8"), "id", "7", "type", type, "ima", ima));
    }

    /**
     * Sends the key to the inner DicePlayerView held in the private playerView field, the same
     * path a remote control key takes.
     */
    private void fastForward() {
        ((DicePlayerView) field(view, "playerView"))
                .dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_FAST_FORWARD));
    }

    private ExoDoris player() {
        return (ExoDoris) field(view, "player");
    }

    /**
     * Walks up from the runtime class because fields such as adGroupCount may be declared in a
     * superclass. A NoSuchFieldException moves on to the parent class, and running out of classes
     * fails with the field name. Access errors become AssertionError, so the helper can be called
     * inside runUntil lambdas, which cannot throw checked exceptions.
     */
    private static Object field(Object owner, String name) {
        for (Class<?> type = owner.getClass(); type != null; type = type.getSuperclass()) {
            try {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return field.get(owner);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError(name);
    }

    private static boolean logged(String tag, String text) {
        // ShadowLog keeps every android.util.Log call by tag; a substring match is enough because
        // the tested text is embedded in longer messages.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            if (item.msg.contains(text)) {
                return true;
            }
        }
        return false;
    }
}
