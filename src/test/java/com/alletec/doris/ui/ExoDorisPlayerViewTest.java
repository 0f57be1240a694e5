/*
 * Robolectric tests drive the TV player view on the example activity that
 * ExoDorisPlayerViewExample launches against a LocalMedia source. Each test starts with the
 * controller shown. It then clicks, focuses or sends keys to children of the view found by id, and
 * reads back text, visibility, drawable colours, popup contents, the player's position and play
 * state, or its track selections. Changes that land asynchronously are waited for with runUntil or
 * by idling the main looper. Teardown stops the activity and the media, then clears process-wide
 * static state so the next test starts clean.
 */
package com.alletec.doris.ui;

import static com.alletec.doris.ui.ExoDorisPlayerViewExample.launch;
import static com.alletec.doris.ui.ExoDorisPlayerViewExample.runUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.alletec.doris.entity.SourceBuilder;
import com.alletec.doris.ui.ExoDorisPlayerViewExample.PlayerActivity;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.trackselection.TrackSelection;
import com.google.android.exoplayer2.ui.DefaultTimeBar;
import com.ixvotro.dicemobile.ProcessReset;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;

/** The TV view's jobs, on the example's screen. */
@RunWith(RobolectricTestRunner.class)
public class ExoDorisPlayerViewTest {

    /**
     * Local media whose url() gives the sources loaded into the player; it is stopped in close().
     */
    private LocalMedia media;
    /**
     * Drives the activity's lifecycle; close() takes it through pause, stop and destroy.
     */
    private ActivityController<PlayerActivity> controller;
    private PlayerActivity activity;
    /**
     * The player view under test; find() looks up every child id inside it.
     */
    private ExoDorisPlayerView view;

    @Before
    public void launchExample() throws Exception {
        media = new LocalMedia();
        controller = launch(media);
        activity = controller.get();
        view = activity.playerView;
        // Controls start shown, so the buttons the tests click and focus are on screen; tests that
        // need them hidden hide them first.
        view.showController();
    }

    @After
    public void close() {
        // The activity is wound down before the media stops, and ProcessReset runs last so statics
        // such as the tiles' Picasso and the cast singletons don't carry this application into the
        // next test.
        controller.pause().stop().destroy();
        media.stop();
        ProcessReset.reset();
    }

    @Test
    public void showsTitleDescriptionLogoLabelsLiveBadgeAndFavourite() {
        assertEquals("Evening news", this.<TextView>find(R.id.titleTextView).getText().toString());
        assertEquals("LIVE", this.<TextView>find(R.id.liveTextView).getText().toString());
        IconButton favorite = find(R.id.favoriteButton);
        assertEquals("FAVOURITE", ((TextView) favorite.getChildAt(1)).getText().toString());
        // The description is not on the controller itself: it is read from the popup that the info
        // button opens.
        find(R.id.infoButton).performClick();
        assertEquals("The day's news, live from the studio.",
                ((TextView) latestPopup().getContentView().findViewById(R.id.infoDescriptionTextView)).getText().toString());
        ImageView logo = find(R.id.channelLogoImageView);
        // The logo arrives asynchronously, so the test waits until the image view has a drawable.
        runUntil(() -> logo.getDrawable() != null);

        // 60 s from the end is behind the live edge; 10 s from it is at the edge.
        assertEquals(View.VISIBLE, find(R.id.liveConstraintLayout).getVisibility());
        assertEquals(Color.WHITE, colorOf(find(R.id.liveIndicatorImageView)));
        // 50000 ms is 10 s short of the 60 s end, the at-the-edge case named above; the colour
        // changes on a later update, hence runUntil.
        activity.player.seekTo(50000);
        runUntil(() -> colorOf(find(R.id.liveIndicatorImageView)) != Color.WHITE);
        assertEquals(0xFFE50914, colorOf(find(R.id.liveIndicatorImageView)));

        // Not a favourite: white, black while focused (on a white background); a favourite: red.
        ImageView star = (ImageView) favorite.getChildAt(0);
        favorite.requestFocus();
        assertEquals(Color.BLACK, colorOf(star));
        find(R.id.watchlistButton).requestFocus();
        assertEquals(Color.WHITE, colorOf(star));
        // setIsFavorite repaints at once, so no wait is needed before the colour is read.
        view.setIsFavorite(true);
        assertEquals(0xFFE50914, colorOf(star));
    }

    @Test
    public void dpadCentreTogglesPlayPauseAndBackClosesMoreVideos() {
        view.hideController();
        // With the controller hidden, DPAD_CENTER is consumed by the view and starts playback
        // rather than focusing a control.
        assertTrue(view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER)));
        assertTrue(activity.player.getPlayWhenReady());
        view.showController();
        find(R.id.exo_progress).requestFocus();
        // With the controls shown and the time bar focused, the same key pauses instead.
        assertTrue(view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER)));
        assertFalse(activity.player.getPlayWhenReady());
        // Without a player the key has to be handled without throwing; nothing is asserted, and
        // the player is put back for the rest of the test.
        view.setPlayer(null);
        view.hideController();
        view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER));
        view.setPlayer(activity.player);

        view.showController();
        find(R.id.moreVideosButton).performClick();
        assertEquals(View.VISIBLE, find(R.id.moreVideosView).getVisibility());
        // BACK is consumed while the more-videos panel is open, and it hides the panel.
        assertTrue(view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(View.GONE, find(R.id.moreVideosView).getVisibility());
    }

    @Test
    public void subtitleAndAudioPopupsListTracksAndChangeSelection() {
        // Subtitles start off, so no text renderer has a selection, while audio starts on English.
        assertEquals(null, selectedLanguage(C.TRACK_TYPE_TEXT));
        assertEquals("en", selectedLanguage(C.TRACK_TYPE_AUDIO));

        find(R.id.subtitleButton).performClick();
        // Off, English, Français.
        assertEquals(3, chooseRow(2));
        // The choice reaches the player's track selection asynchronously, hence the wait.
        runUntil(() -> "fr".equals(selectedLanguage(C.TRACK_TYPE_TEXT)));

        find(R.id.languageButton).performClick();
        // The audio popup has two rows; row 1 selects Spanish.
        assertEquals(2, chooseRow(1));
        runUntil(() -> "es".equals(selectedLanguage(C.TRACK_TYPE_AUDIO)));
    }

    @Test
    public void buttonsReachListener() {
        // The info button opens a popup instead of reaching the listener, so it is absent from the
        // expected clicks.
        find(R.id.infoButton).performClick();
        assertTrue(latestPopup().isShowing());
        for (int id : new int[]{R.id.statsButton, R.id.epgButton, R.id.favoriteButton, R.id.watchlistButton}) {
            find(id).performClick();
        }
        find(R.id.moreVideosButton).performClick();
        MoreVideosView moreVideos = find(R.id.moreVideosView);
        moreVideos.getMoreVideosConstraintLayout().performClick();
        moreVideos.getVideoTile2().performClick();

        assertEquals(Arrays.asList("stats", "epg", "favourite", "watchlist", "more videos", "tile Sport"),
                activity.clicks);
        // Counts Picasso dispatcher threads before and after building a tile: tiles share one
        // Picasso, so a new tile must not add a thread.
        long loaderThreads = picassoDispatchers();
        new VideoTileView(activity);
        assertTrue("a new tile starts no image loader of its own", picassoDispatchers() <= loaderThreads);
    }

    @Test
    public void seeksByIncrementsAndScrubLabelFollowsTimeBar() {
        activity.player.seekTo(20000);
        // Fast-forward steps 10 s and rewind 5 s: 20000 becomes 30000, then 25000.
        find(R.id.exo_ffwd).performClick();
        assertEquals(30000, activity.player.getCurrentPosition());
        find(R.id.exo_rew).performClick();
        assertEquals(25000, activity.player.getCurrentPosition());

        // A live stream with a DVR window keeps its time bar; D-pad left scrubs back 3 s (1/20).
        shadowOf(Looper.getMainLooper()).idle();
        DefaultTimeBar timeBar = find(R.id.exo_progress);
        assertEquals(View.VISIBLE, timeBar.getVisibility());
        assertEquals(View.VISIBLE, find(R.id.exo_play).getVisibility());
        TextView label = find(R.id.scrubPositionTextView);
        // With a 3 s step being one twentieth, the bar spans 60 s; 25 s minus 3 s is 22 s, which
        // is 38 s short of the end and shows as -00:38. The next press gives 19 s and -00:41.
        timeBar.onKeyDown(KeyEvent.KEYCODE_DPAD_LEFT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT));
        assertEquals(View.VISIBLE, label.getVisibility());
        assertEquals("-00:38", label.getText().toString());
        float x = label.getX();
        timeBar.onKeyDown(KeyEvent.KEYCODE_DPAD_LEFT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT));
        assertEquals("-00:41", label.getText().toString());
        // The label follows the scrubber, moving left as the position goes back.
        assertTrue(label.getX() < x);
    }

    @Test
    public void liveWithoutDvrWindowHidesTimeBarAndPlayPause() {
        // Loading the unseekable source replaces the DVR stream; the time bar goes once the view
        // sees that the stream can't seek.
        activity.player.load(new SourceBuilder(media.url("/unseekable.mkv"), "no-dvr").build());
        runUntil(() -> find(R.id.exo_progress).getVisibility() == View.GONE);
        // Play and pause both stay hidden even after playback starts.
        activity.player.play();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, find(R.id.exo_play).getVisibility());
        assertEquals(View.GONE, find(R.id.exo_pause).getVisibility());
    }

    @SuppressWarnings("unchecked")
    private <T extends View> T find(int id) {
        // Unchecked: a wrong T fails with ClassCastException where the result is assigned.
        return (T) view.findViewById(id);
    }

    private static int colorOf(ImageView imageView) {
        // Expects the image's drawable to be a GradientDrawable and reads the default colour of
        // its colour state list.
        return ((GradientDrawable) imageView.getDrawable()).getColor().getDefaultColor();
    }

    private static PopupWindow latestPopup() {
        // Robolectric's application shadow keeps the most recently shown popup, which is the one
        // the last click opened.
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    /** Clicks a row of the track list popup that is showing; returns the number of rows. */
    private static int chooseRow(int position) {
        PopupWindow popup = latestPopup();
        RecyclerView list = (RecyclerView) popup.getContentView();
        // Laying the list out at its measured size creates the row views; without this step
        // findViewHolderForAdapterPosition can return null.
        list.layout(0, 0, list.getMeasuredWidth(), list.getMeasuredHeight());
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        // Choosing a row has to close the popup.
        assertFalse(popup.isShowing());
        return list.getAdapter().getItemCount();
    }

    private String selectedLanguage(int trackType) {
        // Scans renderers in index order and returns the language of the first selected format of
        // the first renderer of that type that has a selection. It returns null when none has one,
        // as with subtitles off.
        for (int i = 0; i < activity.player.getSimpleExoPlayer().getRendererCount(); i++) {
            TrackSelection selection = activity.player.getCurrentTrackSelections().get(i);
            if (activity.player.getSimpleExoPlayer().getRendererType(i) == trackType && selection != null) {
                return selection.getFormat(0).language;
            }
        }
        return null;
    }

    private static long picassoDispatchers() {
        // Counts live threads that carry the name Picasso gives its dispatcher thread.
        return Thread.getAllStackTraces().keySet().stream()
                .filter(thread -> thread.getName().equals("Picasso-Dispatcher")).count();
    }
}
