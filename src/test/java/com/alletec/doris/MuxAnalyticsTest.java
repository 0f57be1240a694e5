/*
 * Checks which analytics events the player sends through MuxStatsExoPlayer while it loads sources
 * that carry Mux data, using a tone served by MediaServer. setUp starts the server and a paused
 * player and clears the sent events. tearDown releases the player, stops the server and calls
 * ProcessReset.reset.
 */
package com.alletec.doris;

import static com.alletec.doris.MediaServer.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.alletec.doris.entity.SourceBuilder;
import com.google.android.exoplayer2.Player;
import com.ixvotro.dicemobile.ProcessReset;
import com.mux.stats.sdk.muxstats.MuxStatsExoPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class MuxAnalyticsTest {

    private MediaServer server;
    private ExoDoris player;
    private String url;

    @Before
    public void setUp() throws Exception {
        server = new MediaServer();
        url = server.put("/tone.wav", MediaServer.wav());
        player = new ExoDorisBuilder(ExoDorisTest.context()).setPlayWhenReady(false).build();
        // Clearing here means the lists compared at the end hold only events from this test.
        MuxStatsExoPlayer.clearSentEvents();
    }

    @After
    public void tearDown() {
        player.release();
        server.close();
        ProcessReset.reset();
    }

    @Test
    public void muxSeesViewStartVideoChangeAndRelease() throws Exception {
        player.load(new SourceBuilder(url, "a").setMuxData(ExoDorisTest.muxData("env", "A"), null).build());
        assertTrue(await(() -> player.getPlaybackState() == Player.STATE_READY));
        // Loading the same source "a" again adds no event to the expected list. Loading "b" then
        // appears as viewend:A, videochange:B and viewstart:B.
        player.load(new SourceBuilder(url, "a").setMuxData(ExoDorisTest.muxData("env", "A"), null).build());
        player.load(new SourceBuilder(url, "b").setMuxData(ExoDorisTest.muxData("env", "B"), null).build());
        assertTrue(await(() -> MuxStatsExoPlayer.getSentEvents().contains("viewstart:B")));
        // The release is what produces the final viewend:B in the expected list.
        player.release();

        assertEquals(Arrays.asList("viewinit:A", "orientationchange PORTRAIT:A", "viewstart:A",
                "viewend:A", "videochange:B", "viewstart:B", "viewend:B"), MuxStatsExoPlayer.getSentEvents());
    }

    @Test
    public void withoutEnvironmentKeyNothingIsSent() throws Exception {
        // With a null environment key, the list must stay empty even after the player reaches
        // READY.
        player.load(new SourceBuilder(url, "a").setMuxData(ExoDorisTest.muxData(null, "A"), null).build());
        assertTrue(await(() -> player.getPlaybackState() == Player.STATE_READY));
        player.release();

        assertEquals(Collections.emptyList(), MuxStatsExoPlayer.getSentEvents());
    }
}
