/*
 * Runs ExoDoris end to end under Robolectric against a local media server. Each test loads a
 * source, waits with await for a player state, then checks tracks, controls, offline playback from
 * the shared download cache or error handling. setUp gives every test a fresh server and player.
 * tearDown releases the player, closes the server and calls ProcessReset, so a test that swaps the
 * player must leave its replacement in the field.
 */
package com.alletec.doris;

import static com.alletec.doris.MediaServer.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.net.Uri;

import com.alletec.doris.entity.Source;
import com.alletec.doris.entity.SourceBuilder;
import com.alletec.doris.entity.TextTrack;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.Player;
import com.ixvotro.dicemobile.ProcessReset;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.upstream.cache.CacheDataSource;
import com.google.android.exoplayer2.upstream.cache.CacheWriter;
import com.mux.stats.sdk.muxstats.MuxStatsExoPlayer;
import com.telrorix.shield.downloads.manager.DlmWrapper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ExoDorisTest {

    private MediaServer server;
    private ExoDoris player;

    @Before
    public void setUp() throws Exception {
        server = new MediaServer();
        player = new ExoDorisBuilder(context()).build();
    }

    @After
    public void tearDown() {
        player.release();
        server.close();
        ProcessReset.reset();
    }

    /**
     * The Robolectric application, also used by ExoDorisDrmTest.
     */
    static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Looks only at the first format of each track group, which is enough for the single-format
     * text groups these tests make.
     */
    private static boolean hasTextTrack(ExoDoris player, String language) {
        TrackGroupArray groups = player.getCurrentTrackGroups();
        for (int i = 0; i < groups.length; i++) {
            if (language.equals(groups.get(i).getFormat(0).language)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void playsProgressiveWithSubtitleAndActsOnControls() throws Exception {
        // Attaches a separate VTT file as a text track labelled Deutsch with language de.
        Source source = new SourceBuilder(server.put("/tone.wav", MediaServer.wav()), "tone")
                .setTextTracks(new TextTrack[]{new TextTrack(Uri.parse(server.put("/tone.vtt", MediaServer.vtt("hello"))), "Deutsch", "de")})
                .build();
        player.load(source);

        assertTrue(await(() -> player.getPlaybackState() == Player.STATE_READY));
        assertTrue(hasTextTrack(player, "de"));
        // Load leaves playWhenReady on, so playback starts without a call to play().
        assertTrue(player.getPlayWhenReady());

        player.pause();
        assertFalse(player.getPlayWhenReady());
        player.seekTo(500);
        assertEquals(500, player.getCurrentPosition());
        player.play();
        assertTrue(player.getPlayWhenReady());
        player.stop();
        assertTrue(await(() -> player.getPlaybackState() == Player.STATE_IDLE));

        // Releasing twice must not throw, and tearDown then releases a third time.
        player.release();
        player.release();
        // Reaches the wrapped player, which must report STATE_IDLE after release.
        assertTrue(player.getSimpleExoPlayer().getPlaybackState() == Player.STATE_IDLE);
    }

    @Test
    public void playsDashManifestChosenByExtension() throws Exception {
        // The manifest text refers to the VTT URL, so the DASH text track comes from the same
        // server.
        String manifest = MediaServer.dash(server.put("/text.vtt", MediaServer.vtt("dash")));
        // The path "/manifest" has no extension, so only setExtension("mpd") makes the player
        // build a DASH source.
        Source source = new SourceBuilder(server.put("/manifest", manifest), "dash")
                .setExtension("mpd")
                .build();
        player.load(source);

        assertTrue(await(() -> player.getPlaybackState() == Player.STATE_READY));
        // Proves the DASH path was taken, since only a DASH source yields a DashManifest.
        assertTrue(player.getCurrentManifest() instanceof com.google.android.exoplayer2.source.dash.manifest.DashManifest);
        assertTrue(hasTextTrack(player, "en"));
    }

    @Test
    public void offlineSourcePlaysFromTheDownloadsCache() throws Exception {
        String url = server.put("/offline.wav", MediaServer.wav());
        // Writes through the same cache that DlmWrapper gives the download manager, as a finished
        // download would.
        CacheDataSource downloads = new CacheDataSource.Factory()
                .setCache(DlmWrapper.getInstance(context()).getDownloadCache())
                .setUpstreamDataSourceFactory(new DefaultHttpDataSource.Factory())
                .createDataSource();
        // cache() returns once the whole file has been written.
        new CacheWriter(downloads, new DataSpec(Uri.parse(url)), null, null).cache();
        // With the server gone, reaching STATE_READY can only come from the cached bytes.
        server.close();

        player.load(new SourceBuilder(url, "offline").setShouldPlayOffline(true).build());

        assertTrue(await(() -> player.getPlaybackState() == Player.STATE_READY));
    }

    /**
     * A null envKey leaves that key out entirely rather than storing null.
     */
    static Map<String, Object> muxData(String envKey, String title) {
        Map<String, Object> data = new HashMap<>();
        if (envKey != null) {
            data.put("envKey", envKey);
        }
        data.put("videoTitle", title);
        return data;
    }

    /**
     * Loads the URL with Mux data and blocks until the player reports an error. It then removes
     * its listener and returns that error, so calls can follow one another on the same player.
     */
    private ExoPlaybackException playUntilError(String url, String title) throws Exception {
        // A one-element array lets the anonymous listener hand the error back to this method.
        ExoPlaybackException[] error = new ExoPlaybackException[1];
        Player.EventListener listener = new Player.EventListener() {
            @Override
            public void onPlayerError(ExoPlaybackException e) {
                error[0] = e;
            }
        };
        player.addListener(listener);
        player.load(new SourceBuilder(url, title).setMuxData(muxData("env", title), null).build());
        assertTrue(await(() -> error[0] != null));
        player.removeListener(listener);
        return error[0];
    }

    @Test
    public void forbiddenAndNotFoundStopThePlayerOtherErrorsGoToMux() throws Exception {
        // Counts the stop calls that reach the override below.
        int[] stops = new int[1];
        player.release();
        // Replaces the setUp player after releasing it, so tearDown releases this subclass
        // instead.
        player = new ExoDoris(context(), true, "ExoDoris") {
            @Override
            public void stop() {
                stops[0]++;
                super.stop();
            }
        };
        // Clears the recorded Mux events so only this test's events are checked.
        MuxStatsExoPlayer.clearSentEvents();
        // A 403 answer must stop the player once.
        playUntilError(server.status("/forbidden.wav", 403), "forbidden");
        assertEquals(1, stops[0]);
        playUntilError(server.status("/missing.wav", 404), "missing");
        assertEquals(2, stops[0]);
        // Neither the 403 nor the 404 may reach Mux as an error event.
        for (String event : MuxStatsExoPlayer.getSentEvents()) {
            assertFalse(event, event.startsWith("error"));
        }

        ExoPlaybackException error = playUntilError(server.put("/broken.mpd", "not a manifest"), "broken");
        assertEquals(ExoPlaybackException.TYPE_SOURCE, error.type);
        // The parse error leaves the stop count at two, so only 403 and 404 stop the player.
        assertEquals(2, stops[0]);
        // The expected event is "error 0", the ParserException class, " - ", its message, then ":"
        // and the video title from muxData.
        assertTrue(MuxStatsExoPlayer.getSentEvents().toString(), MuxStatsExoPlayer.getSentEvents().contains(
                "error 0 com.google.android.exoplayer2.ParserException - " + error.getSourceException().getMessage() + ":broken"));
    }
}
