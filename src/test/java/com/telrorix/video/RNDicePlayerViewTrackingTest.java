/*
 * Checks that a video that plays and is then stopped by an error from JavaScript ends up as a
 * PlayEvent for its media id on the inherited analytics server. The test starts a local media
 * server, creates a player view through the manager, plays a file from that server, then stops it
 * and reads back what was recorded.
 */
package com.telrorix.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;


import com.facebook.react.ReactApplication;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ThemedReactContext;
import com.mimerel.elveto.ElvetoSdkRun;
import com.telrorix.platform.VideoPlatformServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;

@RunWith(RobolectricTestRunner.class)
public class RNDicePlayerViewTrackingTest extends ElvetoSdkRun {

    /**
     * Returns the first recorded event whose "ws" is "PlayEvent" and whose "media_id" matches, or
     * null if none has arrived yet, so callers can poll it.
     */
    private JSONObject playEvent(String mediaId) {
        for (JSONObject event : server.events()) {
            if ("PlayEvent".equals(event.optString("ws")) && mediaId.equals(event.optString("media_id"))) {
                return event;
            }
        }
        return null;
    }

    @Test
    public void playbackBecomesConsumptionEventWhileTrackingIsOn() throws Exception {
        launch();
        // The server is stopped in the finally block, so its port is freed even when an assertion
        // fails.
        VideoPlatformServer media = new VideoPlatformServer().start();
        try {
            ShadowChoreographer.setPaused(true);
            ReactApplicationContext reactContext = (ReactApplicationContext) ((ReactApplication) RuntimeEnvironment
                    .getApplication()).getReactNativeHost().getReactInstanceManager().getCurrentReactContext();
            RNDicePlayerViewManager manager = RNDicePlayerViewManagerTest.manager();
            RNDicePlayerView view = manager.createViewInstance(new ThemedReactContext(reactContext,
                    Robolectric.buildActivity(android.app.Activity.class).setup().get()));
            view.setId(7);
            media.putFile("/vod/801.mp3", RNDicePlayerViewManagerTest.mp3(60));
            // The "id" of "801" is the media_id that playEvent later looks for.
            manager.setSrc(view, JavaOnlyMap.of("uri", media.url("/vod/801.mp3"), "id", "801", "type", "vod",
                    "config", JavaOnlyMap.of("muxData", JavaOnlyMap.of("video_series", "Cup"))));
            // Waits for the first progress event so that playback has really started before the
            // idle below lets it advance.
            RNDicePlayerViewManagerTest.runUntil(() -> !RNDicePlayerViewManagerTest.events("onVideoProgress").isEmpty());
            RNDicePlayerViewManagerTest.idle(4000);
            // An error from JS stops playback, which ends the consumption.
            manager.setSrc(view, JavaOnlyMap.of("error", JavaOnlyMap.of("code", 500, "description", "Stopped")));
            // The PlayEvent arrives asynchronously after the stop, so the test polls for it before
            // asserting.
            RNDicePlayerViewManagerTest.runUntil(() -> playEvent("801") != null);

            assertEquals("video", playEvent("801").getString("media_kind"));
            // Only a lower bound is checked, so the stop position must show that playback moved on
            // during the idle rather than match an exact value.
            assertTrue(playEvent("801").getLong("stop_position") >= 3);
        } finally {
            media.stop();
        }
    }
}
