/*
 * Launches PlayerActivity. The activity builds an ExoDoris player, puts an ExoDorisPlayerView on
 * screen with title, logo, labels, tiles and seek increments, and loads a live source with two
 * text tracks. All of it comes from the base URL of a LocalMedia server passed in the intent.
 * ExoDorisPlayerViewTest shares launch and runUntil: launch sets up the activity paused and waits
 * for READY, and runUntil idles the main looper until a condition holds. start shows the
 * controller and prints the title, live badge, duration and the visibility of the subtitle and
 * audio buttons.
 */
package com.alletec.doris.ui;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.alletec.doris.ExoDoris;
import com.alletec.doris.ExoDorisBuilder;
import com.alletec.doris.entity.SourceBuilder;
import com.alletec.doris.entity.TextTrack;
import com.alletec.doris.ui.entity.Labels;
import com.alletec.doris.ui.entity.VideoTile;
import com.google.android.exoplayer2.Player;
import com.ixvotro.dicemobile.ProcessReset;
import com.squareup.picasso.PicassoProvider;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The player library's TV view as another app uses it (README: the example): an activity puts an
 * ExoDorisPlayerView on screen with an ExoDoris player playing a live channel served on 127.0.0.1,
 * then prints what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class ExoDorisPlayerViewExample {

    /** The app's player screen; the media server's address comes with the intent. */
    public static class PlayerActivity extends Activity implements ExoDorisPlayerViewListener {
        /**
         * Intent keys read in onCreate; launch sets both.
         */
        static final String EXTRA_BASE_URL = "baseUrl";
        static final String EXTRA_AUTOPLAY = "autoplay";

        /**
         * Listener calls in arrival order, such as "tile Sport"; the tests compare the list whole.
         */
        final List<String> clicks = new ArrayList<>();
        ExoDoris player;
        ExoDorisPlayerView playerView;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Every URL below is this prefix plus a path, so the server must serve /image.png,
            // /video.mkv, /en.vtt and /fr.vtt.
            String baseUrl = getIntent().getStringExtra(EXTRA_BASE_URL);

            // Playback starts on its own when the extra is missing; launch passes false.
            player = new ExoDorisBuilder(this)
                    .setPlayWhenReady(getIntent().getBooleanExtra(EXTRA_AUTOPLAY, true))
                    .build();
            playerView = new ExoDorisPlayerView(this);
            setContentView(playerView);
            playerView.setPlayer(player);
            playerView.setExoDorisPlayerViewListener(this);

            playerView.setTitle("Evening news");
            playerView.setDescription("The day's news, live from the studio.");
            playerView.setChannelLogo(baseUrl + "/image.png");
            // Labels go in constructor order; the tests read some of them back upper-cased, for
            // example "Live" shown as "LIVE".
            playerView.setLabels(new Labels("Guide", "Stats", "Play", "Pause", "Live", "Favourite", "Watchlist",
                    "More videos", "Subtitles", "Rewind", "Fast forward", "Audio", "Info"));
            playerView.setIsLive(true);
            playerView.setShowFavoriteButton(true);
            playerView.setShowWatchlistButton(true);
            playerView.setShowStatsButton(true);
            playerView.setShowEpgButton(true);
            // The tests click the second tile and expect "tile Sport".
            playerView.setMoreVideosTiles(new VideoTile[]{
                    new VideoTile(baseUrl + "/image.png", "Weather", "Tonight"),
                    new VideoTile(baseUrl + "/image.png", "Sport", "Highlights"),
                    new VideoTile(baseUrl + "/image.png", "Markets", "Closing bell")});
            // With these increments the tests expect fast forward from 20 s to reach 30 s, and
            // rewind from there to reach 25 s.
            playerView.setFastForwardIncrementMs(10000L);
            playerView.setRewindIncrementMs(5000L);

            // The two side-loaded text tracks give the subtitle popup its English and Français
            // rows after Off.
            player.load(new SourceBuilder(baseUrl + "/video.mkv", "evening-news")
                    .setTextTracks(new TextTrack[]{
                            new TextTrack(Uri.parse(baseUrl + "/en.vtt"), "English", "en"),
                            new TextTrack(Uri.parse(baseUrl + "/fr.vtt"), "Français", "fr")})
                    .build());
        }

        @Override
        protected void onDestroy() {
            // The activity owns the player, so destroying the activity through its controller
            // releases the player.
            player.release();
            super.onDestroy();
        }

        @Override
        public void onVideoTileClicked(VideoTile videoTile) {
            clicks.add("tile " + videoTile.getTitle());
        }

        @Override
        public void onMoreVideosButtonClicked() {
            clicks.add("more videos");
        }

        @Override
        public void onFavoriteButtonClicked() {
            clicks.add("favourite");
        }

        @Override
        public void onWatchlistButtonClicked() {
            clicks.add("watchlist");
        }

        @Override
        public void onEpgButtonClicked() {
            clicks.add("epg");
        }

        @Override
        public void onStatsButtonClicked() {
            clicks.add("stats");
        }
    }

    /**
     * Returns only once the player reports READY, so callers can read duration and tracks;
     * runUntil throws after 10 s otherwise.
     */
    static ActivityController<PlayerActivity> launch(LocalMedia media) {
        // Android creates the manifest's providers at app start; Robolectric leaves that to the caller.
        Robolectric.setupContentProvider(PicassoProvider.class);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PlayerActivity.class)
                .putExtra(PlayerActivity.EXTRA_BASE_URL, media.url(""))
                // Robolectric's audio output takes samples as fast as they come: paused, the player
                // stays where the caller puts it.
                .putExtra(PlayerActivity.EXTRA_AUTOPLAY, false);
        // Robolectric's setup takes the activity through create, start, resume and visible, so the
        // view is attached before the wait begins.
        ActivityController<PlayerActivity> controller = Robolectric.buildActivity(PlayerActivity.class, intent).setup();
        runUntil(() -> controller.get().player.getPlaybackState() == Player.STATE_READY);
        return controller;
    }

    /** Runs the main looper (and with it the clock the player runs on) until the condition holds. */
    static void runUntil(BooleanSupplier condition) {
        // The deadline is wall-clock time; the condition is checked before any idling, so a
        // condition that is already true returns at once.
        long deadline = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out");
            }
            // 10 ms of simulated time per round, then a 2 ms real sleep that lets the server and
            // player threads move on.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                Thread.sleep(2);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    @Test
    public void start() throws Exception {
        LocalMedia media = new LocalMedia();
        ActivityController<PlayerActivity> controller = launch(media);
        ExoDorisPlayerView view = controller.get().playerView;
        view.showController();
        // Runs the work that showController posted, so the controls have been updated before they
        // are read.
        shadowOf(Looper.getMainLooper()).idle();

        System.out.println("On screen: " + ((TextView) view.findViewById(R.id.titleTextView)).getText()
                + " | " + ((TextView) view.findViewById(R.id.liveTextView)).getText()
                + " | " + controller.get().player.getDuration() + " ms"
                + " | subtitle button " + (view.findViewById(R.id.subtitleButton).getVisibility() == View.VISIBLE)
                + " | audio language button " + (view.findViewById(R.id.languageButton).getVisibility() == View.VISIBLE));
        // Destroying the activity releases the player before the server it streams from stops.
        controller.pause().stop().destroy();
        media.stop();
    }

    @After
    public void endProcess() {
        // JUnit runs this after each test, whether it passed or failed.
        ProcessReset.reset();
    }
}
