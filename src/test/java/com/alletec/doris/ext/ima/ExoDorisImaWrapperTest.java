package com.alletec.doris.ext.ima;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.KeyEvent;

import com.alletec.doris.entity.SourceBuilder;
import com.alletec.doris.ext.ima.entity.AdTagParametersBuilder;
import com.alletec.doris.ext.ima.entity.ImaLanguage;
import com.alletec.doris.ext.ima.entity.ImaSourceBuilder;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.google.ads.interactivemedia.v3.api.AdErrorEvent;
import com.google.ads.interactivemedia.v3.api.AdEvent;
import com.google.android.exoplayer2.Player;
import com.ixvotro.dicemobile.ProcessReset;
import com.telrorix.player.DicePlayerView;
import com.telrorix.platform.VideoPlatformServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * The IMA wrapper and player on the player UI's view, driven through the view's controls. The jobs
 * played from the app are in RNDicePlayerViewImaTest.
 */
@RunWith(RobolectricTestRunner.class)
public class ExoDorisImaWrapperTest {
    private final List<String> heard = new CopyOnWriteArrayList<>();
    private VideoPlatformServer server;
    private DicePlayerView view;
    private ExoDorisImaPlayer player;
    private ExoDorisImaWrapper wrapper;

    @Before
    public void setUp() throws Exception {
        server = ImaStreams.start();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        if (!Fresco.hasBeenInitialized()) {
            Fresco.initialize(activity.getApplication());
        }
        view = new DicePlayerView(activity);
        activity.setContentView(view);
        player = new ExoDorisImaPlayer(activity, view);
        view.setPlayer(player.getExoDoris(), player.getTrackSelector(), null);
        wrapper = new ExoDorisImaWrapper(activity, player, view.getAdViewGroup(), ImaLanguage.SPANISH_MEXICO);
        wrapper.setExoDorisImaWrapperListener(new ExoDorisImaWrapperListener() {
            @Override
            public void onAdError(AdErrorEvent event) {
                heard.add("error " + event.getError().getMessage());
            }

            @Override
            public void onAdEvent(AdEvent event) {
                heard.add(event.getType().name());
            }

            @Override
            public void onRequireAdTagParameters(long positionMs) {
                heard.add("require " + positionMs);
            }
        });
    }

    @After
    public void tearDown() {
        wrapper.release();
        ImaStreams.stop(server);
        ProcessReset.reset();
    }

    @Test
    public void seekOutsideAdTagParameterWindowAsksForNewOnesAndRunsOnceReplaced() throws Exception {
        ImaStreams.registerStream(server, "/ima/vod/cms/vid", "/content.m3u8", "[]");
        wrapper.requestAndPlayAds(new ImaSourceBuilder(new SourceBuilder(server.url("/content.m3u8"), "1").build())
                .setContentSourceId("cms").setVideoId("vid")
                .setAdTagParametersValidFrom(ImaStreams.STREAM_START_MS)
                .setAdTagParametersValidUntil(ImaStreams.STREAM_START_MS + 45000).build());
        waitFor(() -> player.getExoDoris().getPlaybackState() == Player.STATE_READY);

        fastForward();
        waitFor(() -> player.getExoDoris().getCurrentPosition() >= 30000);
        assertTrue(heard.isEmpty());
        fastForward();
        waitFor(() -> !heard.isEmpty());
        long asked = Long.parseLong(heard.get(0).substring("require ".length()));
        assertTrue(asked > 45000);

        player.seekTo(1000);
        wrapper.replaceAdTagParameters(new AdTagParametersBuilder().setIu("/1/next").build(),
                ImaStreams.STREAM_START_MS, ImaStreams.STREAM_START_MS + 90000);
        waitFor(() -> player.getExoDoris().getCurrentPosition() >= asked);
        assertEquals(1, heard.size());
    }

    private void fastForward() {
        view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_FAST_FORWARD));
    }

    /** Runs the app (clock, main looper, loader threads) until the condition holds; 60 s at most. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 600 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
            Thread.sleep(5);
        }
        assertTrue(condition.getAsBoolean());
    }
}
