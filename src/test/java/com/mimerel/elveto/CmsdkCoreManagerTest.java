/*
 * Each test starts the app through launch, takes the SDK's core manager and drives it with tag
 * calls, player integrations or events. It then checks what reached the test server (its calls and
 * events) or what the SDK reads back. SDK results arrive on callbacks, so helpers store them in
 * one-element arrays and wait with await. Players run on Robolectric: MediaPlayer takes its
 * duration from a registered MediaInfo, ExoPlayer streams a WAV from a local HttpServer, and
 * playback time advances by idling the main looper.
 */
package com.mimerel.elveto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Looper;

import com.elveto.cmsdkCore.CMSDKTypes;
import com.elveto.cmsdkCore.consumption.ConsumptionStateReadCallback;
import com.elveto.cmsdkCore.events.AppEvent;
import com.elveto.cmsdkCore.consumption.ConsumptionStateReadHolder;
import com.elveto.cmsdkCore.integrations.exoplayer.ExoPlayerEventsIntegration;
import com.elveto.cmsdkCore.integrations.mediaplayer.MediaPlayerEventsIntegration;
import com.elveto.cmsdkCore.logic.reporting.ReportingBroadcastReceiver;
import com.elveto.cmsdkCore.managers.CMSDKCoreManager;
import com.elveto.cmsdkCore.tags.BaseReadHolder;
import com.elveto.cmsdkCore.tags.ConsumerTagReadAllHolder;
import com.elveto.cmsdkCore.tags.MediaItemHolder;
import com.elveto.cmsdkCore.tags.MediaTagMultiHolder;
import com.elveto.cmsdkCore.tags.MediaTagReadHolder;
import com.elveto.cmsdkCore.tags.MediaTagReadRegisteredTagsHolder;
import com.elveto.cmsdkCore.tags.TagReadCallback;
import com.elveto.webservice.CmsdkWebService;

import com.alletec.doris.NoRenderers;
import com.google.android.exoplayer2.MediaItem;
import com.ixvotro.dicemobile.MainActivity;
import com.ixvotro.dicemobile.ProcessReset;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.net.InetSocketAddress;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/** The SDK's public API (CMSDKCoreManager) as the app makes it, against the web service stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CmsdkCoreManagerTest extends ElvetoSdkRun {

    /**
     * Lets read take a method reference or a lambda over any read overload that ends in a
     * TagReadCallback.
     */
    private interface Reader {
        void read(TagReadCallback callback);
    }

    private CMSDKCoreManager start() throws Exception {
        launch();
        Thread.sleep(1000); // lets the startup flush of stored tags end (see sent)
        return DiceElvetoSdk.getCoreManager(RuntimeEnvironment.getApplication());
    }

    /**
     * Waits until the server has the request and the SDK has ended its tag chain: a tag reported while
     * the chain runs waits in the database for the next periodic flush.
     */
    private void sent(String request, int count) throws Exception {
        // count is the running total for that request name, so successive calls pass 1, 2, and so
        // on, not 1 each time.
        await(() -> server.calls(request).size() == count);
        Thread.sleep(300);
    }

    /** Runs a tag read and returns what its callback got (null on failure). */
    private static BaseReadHolder read(Reader reader) throws Exception {
        // One-element arrays let the anonymous callback write values that the enclosing method
        // reads after await.
        final BaseReadHolder[] result = new BaseReadHolder[1];
        final boolean[] done = new boolean[1];
        reader.read(new TagReadCallback() {
            @Override
            public void onTagsReadSuccess(BaseReadHolder holder) {
                result[0] = holder;
                done[0] = true;
            }

            @Override
            public void onTagsReadFailure() {
                // Failure also sets done so await ends, leaving the result null.
                done[0] = true;
            }
        });
        await(() -> done[0]);
        return result[0];
    }

    /**
     * Works only on a MediaTagReadHolder and keeps the entries' order, which the assertions
     * compare.
     */
    private static List<String> mediaIds(BaseReadHolder holder) {
        List<String> ids = new ArrayList<>();
        for (MediaTagReadHolder.MediaTagReadEntry entry : ((MediaTagReadHolder) holder).getEntries()) {
            ids.add(entry.getMediaId());
        }
        return ids;
    }

    @Test
    public void consumerTagsAreSentAndReadBack() throws Exception {
        CMSDKCoreManager sdk = start();
        sdk.createConsumerTag("team", "reds");
        sent("ConsumerTag.Create", 1);
        sdk.createConsumerTag("league", "premier");
        sent("ConsumerTag.Create", 2);
        sdk.deleteConsumerTag("league");
        sent("ConsumerTag.Delete", 1);

        // After league was deleted, reading all tags leaves only team, and asking for league by
        // name gives an empty map.
        ConsumerTagReadAllHolder all = (ConsumerTagReadAllHolder) read(sdk::readAllConsumerTags);
        assertEquals(Collections.singletonMap("team", "reds"), all.getTags());
        ConsumerTagReadAllHolder named = (ConsumerTagReadAllHolder) read(c -> sdk.readAllConsumerTags(Arrays.asList("league"), c));
        assertTrue(named.getTags().isEmpty());
    }

    @Test
    public void mediaTagsAreSentAndReadBackByPageDateAndMedia() throws Exception {
        CMSDKCoreManager sdk = start();
        // Creates rating 1 to 4 on vod-1 to vod-4, one request at a time, so each reaches the
        // server before the next.
        for (int i = 1; i <= 4; i++) {
            sdk.createMediaTag("vod-" + i, CMSDKTypes.ContentType.video, "rating", i);
            sent("MediaTag.Create", i);
        }
        // vod-1 now carries rating 1 and watchlist 1; deleting vod-4's rating then leaves three
        // rated items.
        sdk.createMediaTag("vod-1", CMSDKTypes.ContentType.video, "watchlist", 1);
        sent("MediaTag.Create", 5);
        sdk.deleteMediaTag("vod-4", CMSDKTypes.ContentType.video, "rating");
        sent("MediaTag.Delete", 1);

        // The full read gives vod-3, vod-2, vod-1; the call with 1, 2 and false gives only the
        // last of those three.
        assertEquals(Arrays.asList("vod-3", "vod-2", "vod-1"), mediaIds(read(c -> sdk.readMediaTag("rating", c))));
        assertEquals(Arrays.asList("vod-1"), mediaIds(read(c -> sdk.readMediaTag("rating", 1, 2, false, c))));
        Date now = new Date();
        // A window from an hour before to an hour after now covers all three tags; one starting an
        // hour ahead covers none.
        assertEquals(3, mediaIds(read(c -> sdk.readMediaTag("rating", new Date(now.getTime() - 3600_000),
                new Date(now.getTime() + 3600_000), true, c))).size());
        assertTrue(mediaIds(read(c -> sdk.readMediaTag("rating", new Date(now.getTime() + 3600_000), true, c))).isEmpty());

        List<MediaItemHolder> vod1 = Collections.singletonList(new MediaItemHolder("vod-1", CMSDKTypes.ContentType.video));
        // Reading all tags of vod-1 gives both names with user value 1; naming watchlist narrows
        // the entry's data to that key alone.
        MediaTagMultiHolder.MediaTagMultiEntry entry = ((MediaTagMultiHolder) read(c -> sdk.readAllMediaTags(vod1, c))).getEntries().get(0);
        assertEquals(1, entry.getEntry("rating").getUserValue());
        assertEquals(1, entry.getEntry("watchlist").getUserValue());
        entry = ((MediaTagMultiHolder) read(c -> sdk.readAllMediaTags(vod1, Arrays.asList("watchlist"), c))).getEntries().get(0);
        assertEquals(Collections.singleton("watchlist"), entry.getData().keySet());

        // rating stays registered, as three items still carry it.
        assertEquals(Arrays.asList("rating", "watchlist"),
                ((MediaTagReadRegisteredTagsHolder) read(sdk::readRegisteredMediaTags)).getTags());
    }

    @Test
    public void partnerAppConfigValuesAreReadByName() throws Exception {
        // Set before start, so the values are already on the server when the SDK starts.
        server.setAppConfig(new JSONObject().put("batch_time_sec", 1).put("player_theme", "dark"));
        CMSDKCoreManager sdk = start();

        assertEquals("dark", sdk.getAppConfigString("player_theme", "light"));
        // A name absent from the configuration returns the given default.
        assertEquals("light", sdk.getAppConfigString("menu_theme", "light"));
    }

    @Test
    public void reportingListenerHearsSessionTagAndEventOutcomes() throws Exception {
        final List<String> heard = new ArrayList<>();
        // The receiver starts before the SDK, so the session outcome sent during start is not
        // missed.
        new ReportingBroadcastReceiver().start(RuntimeEnvironment.getApplication(), new ReportingBroadcastReceiver.Listener() {
            @Override
            public void onBroadcastEventReceived(int eventId, int eventResult, String value, Bundle extras) {
                heard.add(eventId + ":" + eventResult);
            }
        });
        CMSDKCoreManager sdk = start();
        sdk.createConsumerTag("team", "reds");
        // Each heard entry reads eventId:eventResult; waiting for tag and event outcomes with
        // result 0 also gives the earlier session outcome time to arrive.
        await(() -> heard.contains(ReportingBroadcastReceiver.ReportingEventId.TAG + ":0")
                && heard.contains(ReportingBroadcastReceiver.ReportingEventId.EVENT + ":0"));

        assertTrue(heard.contains(ReportingBroadcastReceiver.ReportingEventId.SESSION + ":0"));
    }

    /** Writes a WAV of silence (8 kHz, 8 bit, mono) of the given length. */
    private static File writeWav(int seconds) throws Exception {
        // Always the same name, so each call overwrites the file left by the previous one.
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "silence.wav");
        // 8000 one-byte samples per second: 20 s gives a 160000-byte data chunk, a RIFF size of
        // 160036 and a 160044-byte file.
        int size = 8000 * seconds;
        ByteBuffer header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        // Fields in order: RIFF size 36 + data, a 16-byte fmt chunk with format 1 (PCM), one
        // channel, 8000 Hz, 8000 bytes per second, block align 1 and 8 bits, then the data chunk's
        // size.
        header.put("RIFF".getBytes()).putInt(36 + size).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1)
                .putShort((short) 1).putInt(8000).putInt(8000).putShort((short) 1).putShort((short) 8)
                .put("data".getBytes()).putInt(size);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(header.array());
            out.write(new byte[size]);
        }
        return file;
    }

    /** A MediaPlayer prepared on a WAV of silence of the given length. */
    private static MediaPlayer preparedPlayer(int seconds) throws Exception {
        File wav = writeWav(seconds);
        // The Robolectric player takes its duration, seconds * 1000 ms, from this entry, and the 0
        // lets prepare finish without delay; the entry is registered for the path before
        // setDataSource uses it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(wav.getPath()), new ShadowMediaPlayer.MediaInfo(seconds * 1000, 0));
        MediaPlayer player = new MediaPlayer();
        player.setDataSource(wav.getPath());
        player.prepare();
        return player;
    }

    private static ConsumptionStateReadHolder readState(CMSDKCoreManager sdk, String mediaId,
                                                        CMSDKTypes.ContentType type) throws Exception {
        final ConsumptionStateReadHolder[] result = new ConsumptionStateReadHolder[1];
        // Only success fills result, and await waits for that value.
        sdk.readConsumptionState(mediaId, type, new ConsumptionStateReadCallback() {
            @Override
            public void onConsumptionStateReadSuccess(ConsumptionStateReadHolder state) {
                result[0] = state;
            }

            @Override
            public void onConsumptionStateReadFailure() {
            }
        });
        await(() -> result[0] != null);
        return result[0];
    }

    private JSONObject playEvent(String mediaId) {
        for (JSONObject event : server.events()) {
            // Returns the first PlayEvent for the media, or null, which serves as an await
            // condition.
            if ("PlayEvent".equals(event.optString("ws")) && mediaId.equals(event.optString("media_id"))) return event;
        }
        return null;
    }

    @Test
    public void mediaPlayerPlaybackBecomesConsumptionEventAndState() throws Exception {
        CMSDKCoreManager sdk = start();
        MediaPlayer player = preparedPlayer(20);
        MediaPlayerEventsIntegration integration = sdk.createMediaPlayerIntegration(RuntimeEnvironment.getApplication(),
                player, "track-9", CMSDKTypes.ContentType.track, new HashMap<String, String>(),
                new MediaPlayerEventsIntegration.MediaPlayerEventsIntegrationConfiguration(5, 30));

        integration.start();
        // Idling advances the main looper's clock, which the Robolectric player's position
        // follows: 3 s played, then a seek to 6 s and 2 s more.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        integration.pause();
        integration.seekTo(6000);
        integration.start();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        integration.stop();
        await(() -> playEvent("track-9") != null);

        JSONObject play = playEvent("track-9");
        // stop_position is in seconds, 6 + 2 = 8, while the stored consumption state holds the
        // same point in milliseconds, 8000.
        assertEquals(8, play.getLong("stop_position"));
        assertEquals(8000, readState(sdk, "track-9", CMSDKTypes.ContentType.track).getEntries().get(0).getLocation());
        // A null media id reads all states of a type: one for tracks, none for video.
        assertEquals(1, readState(sdk, null, CMSDKTypes.ContentType.track).getEntries().size());
        assertTrue(readState(sdk, null, CMSDKTypes.ContentType.video).getEntries().isEmpty());
    }

    @Test
    public void anotherPlayersMediaEndsTheRunningPlayEvent() throws Exception {
        CMSDKCoreManager sdk = start();
        MediaPlayerEventsIntegration first = sdk.createMediaPlayerIntegration(RuntimeEnvironment.getApplication(),
                preparedPlayer(20), "track-1", CMSDKTypes.ContentType.track, new HashMap<String, String>(),
                new MediaPlayerEventsIntegration.MediaPlayerEventsIntegrationConfiguration(5, 30));
        first.start();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));

        // The second integration is only created, never started, yet it closes track-1's play
        // event at 3 s of playback.
        sdk.createMediaPlayerIntegration(RuntimeEnvironment.getApplication(), preparedPlayer(20), "track-2",
                CMSDKTypes.ContentType.track, new HashMap<String, String>(),
                new MediaPlayerEventsIntegration.MediaPlayerEventsIntegrationConfiguration(5, 30));
        await(() -> playEvent("track-1") != null);

        assertEquals(3, playEvent("track-1").getLong("stop_position"));
        first.pause();
    }

    @Test
    public void exoPlayerPlaybackBecomesConsumptionEvent() throws Exception {
        CMSDKCoreManager sdk = start();
        // The WAV is served over HTTP from a second local server, so ExoPlayer loads it from a
        // URL.
        final byte[] wav = Files.readAllBytes(writeWav(20).toPath());
        HttpServer media = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        media.createContext("/silence.wav", exchange -> {
            // Every request gets the whole file with a fixed length.
            exchange.sendResponseHeaders(200, wav.length);
            exchange.getResponseBody().write(wav);
            exchange.close();
        });
        media.start();
        SimpleExoPlayer player = new SimpleExoPlayer.Builder(RuntimeEnvironment.getApplication())
                .setTrackSelector(NoRenderers.on(new DefaultTrackSelector(RuntimeEnvironment.getApplication()))).build();
        try {
            ExoPlayerEventsIntegration integration = sdk.createExoPlayerIntegration(RuntimeEnvironment.getApplication(),
                    player, "film-3", CMSDKTypes.ContentType.film, new HashMap<String, String>(),
                    new ExoPlayerEventsIntegration.ExoPlayerEventsIntegrationConfiguration(5, 30));
            // Added as a listener so it follows the player's state; the seek below goes through
            // the integration.
            player.addListener(integration);
            player.setMediaItem(MediaItem.fromUri("http://127.0.0.1:" + media.getAddress().getPort() + "/silence.wav"));
            player.prepare();
            player.setPlayWhenReady(true);
            await(() -> player.getPlaybackState() == Player.STATE_READY);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            player.setPlayWhenReady(false);
            integration.seekTo(9000);
            player.setPlayWhenReady(true);
            await(() -> player.getPlaybackState() == Player.STATE_READY);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            integration.stop();
            await(() -> playEvent("film-3") != null);

            // After seeking to 9000 ms and playing 1 s, stop_position in seconds is bounded only
            // from below; media_kind must match the film content type.
            assertTrue(playEvent("film-3").getLong("stop_position") >= 9);
            assertEquals("film", playEvent("film-3").getString("media_kind"));
        } finally {
            player.release();
            media.stop(0);
        }
    }

    @Test
    public void playbackLeftOpenIsReportedAfterRestart() throws Exception {
        CMSDKCoreManager sdk = start();
        MediaPlayer player = preparedPlayer(20);
        sdk.createMediaPlayerIntegration(RuntimeEnvironment.getApplication(), player, "track-5", CMSDKTypes.ContentType.track,
                new HashMap<String, String>(), new MediaPlayerEventsIntegration.MediaPlayerEventsIntegrationConfiguration())
                .start();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));

        ProcessReset.resetAnalyticsSdk(); // the process ends while playing
        // Gets the SDK again after its statics were cleared, then runs a whole activity lifecycle.
        // The play event left open before the reset must then be sent with auto_send "true" in
        // extra_data.
        DiceElvetoSdk.getCoreManager(RuntimeEnvironment.getApplication());
        Robolectric.buildActivity(MainActivity.class).setup().pause().stop().destroy();
        await(() -> playEvent("track-5") != null);

        assertEquals("true", playEvent("track-5").getJSONObject("extra_data").getString("auto_send"));
    }

    @Test
    public void eventsCarryTheLastKnownLocationWhenAllowed() throws Exception {
        // The permission, the enabled network provider and its last known location are all set
        // before start, so they are in place when the SDK starts.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager locations = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        Location here = new Location(LocationManager.NETWORK_PROVIDER);
        here.setLatitude(51.5);
        here.setLongitude(-0.12);
        here.setTime(System.currentTimeMillis());
        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        shadowOf(locations).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, here);
        CMSDKCoreManager sdk = start();

        sdk.reportEvent(new AppEvent("search", null));
        await(() -> event("search") != null);

        // Every AppEvent.Create whose descriptor mentions search must carry the stored latitude
        // and longitude within 0.001.
        for (CmsdkWebService.Call call : server.calls("AppEvent.Create")) {
            if (call.descriptor.toString().contains("search")) {
                assertEquals(51.5, call.descriptor.getDouble("latitude"), 0.001);
                assertEquals(-0.12, call.descriptor.getDouble("longitude"), 0.001);
            }
        }
    }
}
