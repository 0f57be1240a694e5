/*
 * Robolectric tests of the player's overlays: settings, info, resume, up next, playlist,
 * annotations, error, stats, cast and translated labels. Each test gets a fresh PlayerFixture with
 * full screen on and all buttons visible. It uses the fixture's view and player, clicks controls
 * by id, and advances time with idle or waitFor. It then checks visibility, text, positions, or
 * the listener calls the fixture records in f.calls and f.seeks. Media is served from URLs built
 * with f.url, mostly from PlayerFixture.wav bytes. tearDown closes the fixture after every test.
 */
package com.telrorix.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.IntentFilter;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.mediarouter.media.MediaRouteDescriptor;
import androidx.mediarouter.media.MediaRouteProvider;
import androidx.mediarouter.media.MediaRouteProviderDescriptor;
import androidx.mediarouter.media.MediaRouter;
import androidx.recyclerview.widget.RecyclerView;

import com.alletec.doris.entity.SourceBuilder;
import com.alletec.doris.entity.TextTrack;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.source.MergingMediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.SingleSampleMediaSource;
import com.google.android.exoplayer2.trackselection.TrackSelection;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.util.MimeTypes;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.gson.Gson;
import com.telrorix.player.cast.DceRouteDialogFragment;
import com.telrorix.player.entity.Annotation;
import com.telrorix.player.entity.PlayListData;
import com.telrorix.player.entity.PlayListItem;
import com.telrorix.player.entity.PlayerButtonsVisibility;
import com.telrorix.player.entity.PlayerError;
import com.telrorix.player.entity.VideoInformation;
import com.telrorix.player.statistics.DicePlayerAnalytics;
import com.telrorix.player.translations.DiceLocalizedStrings;
import com.telrorix.player.widget.DceUpNextOverlay;
import com.telrorix.video.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h360dp-land")
public class DicePlayerOverlaysTest {
    /**
     * Replaced in setUp before each test and closed in tearDown, so no player or view state
     * carries over between tests.
     */
    private PlayerFixture f;

    @Before
    public void setUp() throws Exception {
        f = new PlayerFixture();
        f.view.setIsFullScreen(true);
        // All seven flags are true so that every control the tests click is shown.
        f.view.setButtonsVisibility(new PlayerButtonsVisibility(true, true, true, true, true, true, true));
    }

    @After
    public void tearDown() {
        f.close();
    }

    /**
     * Builds an Annotation from the map form that Annotation.fromMap reads, with the position in
     * seconds; the markers test expects 120 to display as 02:00 and to seek to 120000 ms.
     */
    private static Annotation annotation(String name, double seconds) {
        Map<String, Object> map = new HashMap<>();
        map.put("name", name);
        map.put("thumbnailUrl", "http://127.0.0.1/" + name + ".png");
        map.put("position", seconds);
        return Annotation.fromMap(map);
    }

    /**
     * Builds a playlist item whose id gets .m3u8 appended and whose title is prefixed, with a
     * duration of 600 and a resume position of 60 for every item.
     */
    private static PlayListItem item(String id, String type) {
        Map<String, Object> map = new HashMap<>();
        map.put("id", id + ".m3u8");
        map.put("title", "Title " + id);
        map.put("type", type);
        map.put("duration", 600);
        map.put("resumePosition", 60);
        return PlayListItem.fromMap(map);
    }

    /**
     * Returns the index of the first renderer whose type equals trackType, which is the index used
     * to look up that renderer's current track selection.
     */
    private static int rendererOf(PlayerFixture f, int trackType) {
        for (int i = 0; ; i++) {
            if (f.player.getSimpleExoPlayer().getRendererType(i) == trackType) {
                return i;
            }
        }
    }

    @Test
    public void settingsChangeSpeedTracksAndAnnotations() throws Exception {
        DefaultHttpDataSource.Factory http = new DefaultHttpDataSource.Factory();
        ProgressiveMediaSource.Factory progressive = new ProgressiveMediaSource.Factory(http);
        SingleSampleMediaSource.Factory text = new SingleSampleMediaSource.Factory(http);
        byte[] vtt = "WEBVTT\n\n00:00.000 --> 00:05.000\nHello\n".getBytes();
        // Merges two WAV audio sources with two WebVTT subtitle sources, en then fr, so the
        // settings lists have two audio groups and two languages to offer.
        f.player.getSimpleExoPlayer().setMediaSource(new MergingMediaSource(
                progressive.createMediaSource(MediaItem.fromUri(f.url("/main.wav", PlayerFixture.wav(300)))),
                progressive.createMediaSource(MediaItem.fromUri(f.url("/commentary.wav", PlayerFixture.wav(300)))),
                text.createMediaSource(new MediaItem.Subtitle(Uri.parse(f.url("/en.vtt", vtt)), MimeTypes.TEXT_VTT, "en"), C.TIME_UNSET),
                text.createMediaSource(new MediaItem.Subtitle(Uri.parse(f.url("/fr.vtt", vtt)), MimeTypes.TEXT_VTT, "fr"), C.TIME_UNSET)));
        f.player.getSimpleExoPlayer().prepare();
        // Track lists exist only once the player is ready, so the settings dialog is opened after
        // this wait.
        f.waitFor(() -> f.player.getPlaybackState() == com.google.android.exoplayer2.Player.STATE_READY);
        f.view.setAnnotations(Arrays.asList(annotation("Goal", 60)));
        f.view.showController();
        f.click(R.id.dce_settings);
        Dialog dialog = ShadowDialog.getLatestDialog();

        RadioGroup speeds = dialog.findViewById(R.id.dce_settings_playback_speed);
        speeds.getChildAt(3).performClick();
        // The fourth speed option, index 3, is expected to set 2x playback.
        assertEquals(2f, f.player.getSimpleExoPlayer().getPlaybackParameters().speed, 0f);

        dialog.findViewById(R.id.dce_settings_commentary).performClick();
        f.idle(100);
        ListView list = dialog.findViewById(R.id.dce_settings_sublist);
        // Position 1 in the sublist picks the second audio group, from commentary.wav; the wait
        // compares the selected group by identity with group 1 of the mapped audio renderer.
        list.performItemClick(null, 1, 1);
        int audio = rendererOf(f, C.TRACK_TYPE_AUDIO);
        f.waitFor(() -> f.player.getCurrentTrackSelections().get(audio) != null
                && f.player.getCurrentTrackSelections().get(audio).getTrackGroup()
                == f.player.getTrackSelector().getCurrentMappedTrackInfo().getTrackGroups(audio).get(1));

        // Back returns to the main settings list; the short idle lets the dialog swap its content
        // before the next lookup.
        dialog.findViewById(R.id.dce_settings_back).performClick();
        f.idle(100);
        dialog.findViewById(R.id.dce_settings_subtitles).performClick();
        f.idle(100);
        list = dialog.findViewById(R.id.dce_settings_sublist);
        // The subtitle list starts with an Off entry, so position 2 is the second language, fr.
        assertEquals("Off", ((DcePlayerModel.DceTrack) list.getItemAtPosition(0)).getDisplayName());
        list.performItemClick(null, 2, 2);
        int textRenderer = rendererOf(f, C.TRACK_TYPE_TEXT);
        f.waitFor(() -> {
            TrackSelection selection = f.player.getCurrentTrackSelections().get(textRenderer);
            return selection != null && "fr".equals(selection.getFormat(0).language);
        });
        list.performItemClick(null, 0, 0);
        // Choosing Off disables the text renderer in the selector's parameters.
        assertTrue(f.player.getTrackSelector().getParameters().getRendererDisabled(textRenderer));

        dialog.findViewById(R.id.dce_settings_back).performClick();
        f.idle(100);
        dialog.findViewById(R.id.dce_settings_annotations).performClick();
        // The annotations toggle is reported to the fixture's listener, and no other listener call
        // was made during this test.
        assertEquals(Arrays.asList("annotations true"), f.calls);
    }

    @Test
    public void infoDialogShowsTheVideoInformationUnlessExternal() {
        // Gson fills VideoInformation from the JSON, so the keys must match its field names.
        f.view.setVideoInfo(new Gson().fromJson("{\"title\":\"Final\",\"date\":\"1 May 2021\",\"description\":\"Cup final\"}", VideoInformation.class));
        f.view.showController();
        f.click(R.id.dce_info);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Final", ((TextView) dialog.findViewById(R.id.dce_info_subtitle)).getText().toString());
        assertEquals("1 May 2021", ((TextView) dialog.findViewById(R.id.dce_info_date)).getText().toString());
        assertEquals("Cup final", ((TextView) dialog.findViewById(R.id.dce_info_description)).getText().toString());
        dialog.dismiss();
        // idle(0) runs pending main-thread work so the dismissal completes before the next click.
        f.idle(0);

        f.view.setVideoInfo(new Gson().fromJson("{\"title\":\"Soon\",\"isExternal\":true}", VideoInformation.class));
        f.view.showController();
        f.click(R.id.dce_info);
        // With isExternal true no new dialog opens, so the latest dialog is still the dismissed
        // one; one info call is recorded across both clicks.
        assertSame(dialog, ShadowDialog.getLatestDialog());
        assertEquals(Arrays.asList("info"), f.calls);
    }

    @Test
    public void resumeOverlayCountsDownOrRestarts() throws Exception {
        f.playWav(300);
        // The resume position is 90000 ms and the countdown is 3000 ms; idling for 3500 ms lets
        // the countdown run out.
        f.view.showResume(90000, 3000);
        assertEquals(View.VISIBLE, f.find(R.id.dce_player_controls_resume).getVisibility());
        f.idle(3500);
        // When the countdown ends, the player seeks to the resume position, starts playing and
        // hides the overlay.
        assertEquals(Arrays.asList(90000L), f.seeks);
        assertTrue(f.player.getPlayWhenReady());
        assertEquals(View.GONE, f.find(R.id.dce_player_controls_resume).getVisibility());

        f.player.pause();
        f.view.showResume(90000, 3000);
        // Restart, pressed before the countdown ends, seeks to 0 and plays, adding one seek after
        // the earlier 90000.
        f.click(R.id.dce_restart_button);
        assertEquals(Arrays.asList(90000L, 0L), f.seeks);
        assertTrue(f.player.getPlayWhenReady());
    }

    @Test
    public void upNextOverlayPlaysCancelsAndOffersTwoCards() {
        final List<String> upNext = new ArrayList<>();
        DceUpNextOverlay.UpNextListener listener = new DceUpNextOverlay.UpNextListener() {
            public void onCancel() { upNext.add("cancel"); }
            public void onStartPlayback() { upNext.add("start"); }
            public void onCardPlayback(int cardIndex) { upNext.add("card " + cardIndex); }
        };
        List<PlayListItem> cards = Arrays.asList(item("a", "vod"), item("b", "live"));
        // Shown with a 3000 ms countdown and two cards; the second card view is visible because
        // two items are given.
        f.view.showUpNext("Next one", 3000, listener, cards);
        assertEquals(View.VISIBLE, f.find(R.id.dce_player_controls_up_next).getVisibility());
        assertEquals("Next one", ((TextView) f.find(R.id.dce_up_next_title)).getText().toString());
        assertEquals(View.VISIBLE, f.find(R.id.dce_up_next_cards).getVisibility());
        assertEquals(View.VISIBLE, f.find(R.id.dce_up_next_card_02).getVisibility());
        // Letting the countdown expire calls onStartPlayback, which is the first recorded entry.
        f.idle(3500);

        f.view.showUpNext("Next one", 3000, listener, cards);
        f.click(R.id.dce_up_next_cancel_button);
        f.view.showUpNext("Next one", 3000, listener, cards);
        // Clicking card_02 reports the zero-based index 1.
        f.click(R.id.dce_up_next_card_02);
        assertEquals(Arrays.asList("start", "cancel", "card 1"), upNext);
    }

    @Test
    public void playlistSheetShowsItemsHighlightsCurrentAndAsksForMore() {
        final List<String> playlist = new ArrayList<>();
        DcePlayListWidgetListener listener = new DcePlayListWidgetListener(playlist);
        List<PlayListItem> items = new ArrayList<>(Arrays.asList(item("a", "vod"), item("b", "live"), item("c", "vod")));
        // The data holds three items with current index 1 and the flag true; the adapter then
        // reports four rows, one more than the items.
        f.view.setPlaylist(new PlayListData(items, 1, true), listener);
        f.idle(100);
        View sheet = f.find(R.id.dce_player_playlist_container);
        // The sheet starts collapsed yet visible.
        assertEquals(BottomSheetBehavior.STATE_COLLAPSED, BottomSheetBehavior.from(sheet).getState());
        assertEquals(View.VISIBLE, sheet.getVisibility());
        RecyclerView list = f.find(R.id.dce_playlist_list_view);
        assertEquals(4, list.getAdapter().getItemCount());
        assertTrue(list.findViewHolderForAdapterPosition(1).itemView.isSelected());
        assertFalse(list.findViewHolderForAdapterPosition(0).itemView.isSelected());
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        // more is recorded before the click, so onMoreItemsRequired fires while the list is shown,
        // not in response to the click.
        assertEquals(Arrays.asList("more", "click 0"), playlist);

        // With the flag false and current index 2, the row count equals the item count and the
        // selection moves from row 1 to row 2.
        f.view.setPlaylist(new PlayListData(new ArrayList<>(items.subList(0, 3)), 2, false), listener);
        f.idle(100);
        assertEquals(3, list.getAdapter().getItemCount());
        assertTrue(list.findViewHolderForAdapterPosition(2).itemView.isSelected());
        assertFalse(list.findViewHolderForAdapterPosition(1).itemView.isSelected());
    }

    /**
     * Records playlist callbacks as strings in one list so tests can compare their order.
     */
    static class DcePlayListWidgetListener implements com.telrorix.player.widget.DcePlayListWidget.DcePlayListListener {
        final List<String> calls;

        DcePlayListWidgetListener(List<String> calls) {
            this.calls = calls;
        }

        public void onItemClicked(int index) { calls.add("click " + index); }
        public void onMoreItemsRequired() { calls.add("more"); }
    }

    @Test
    public void annotationMarkersShowTheirPreviewAndSeek() throws Exception {
        f.playWav(300);
        // Annotations must be enabled and the controller shown for the widget to be visible, and
        // the bar holds one child per annotation.
        f.view.setAnnotationsEnabled(true);
        f.view.setAnnotations(Arrays.asList(annotation("Goal", 60), annotation("Card", 120)));
        f.view.showController();
        assertEquals(View.VISIBLE, f.find(R.id.dce_annotations_widget).getVisibility());
        ViewGroup bar = f.find(R.id.dce_annotations_bar);
        assertEquals(2, bar.getChildCount());
        bar.getChildAt(1).performClick();
        f.idle(0);
        assertEquals("Card", ((TextView) f.find(R.id.dce_annotation_title)).getText().toString());
        // The 120-second position shows as minutes and seconds, and tapping the preview image
        // seeks to 120000 ms.
        assertEquals("02:00", ((TextView) f.find(R.id.dce_annotation_time)).getText().toString());
        assertEquals(View.VISIBLE, f.find(R.id.dce_annotation_image_container).getVisibility());
        f.click(R.id.dce_annotation_image_container);
        assertEquals(120000, f.player.getCurrentPosition());
    }

    @Test
    public void errorOverlayRetriesAndLoadingHidesControls() throws Exception {
        f.playWav(300);
        // The retry call is expected to carry this 42000 ms position, as retry 42000.
        f.player.seekTo(42000);
        f.view.setCustomErrorMessage(new PlayerError("Playback failed", "E42"));
        f.view.showController();
        assertEquals(View.VISIBLE, f.find(R.id.dce_player_error_controls).getVisibility());
        assertEquals("Playback failed", ((TextView) f.find(R.id.dce_controls_error_message)).getText().toString());
        assertEquals("E42", ((TextView) f.find(R.id.dce_controls_error_code)).getText().toString());
        assertEquals("Tap to retry", ((TextView) f.find(R.id.dce_controls_error_retry_label)).getText().toString());
        f.click(R.id.dce_controls_error_retry_button);
        assertEquals(Arrays.asList("retry 42000"), f.calls);

        f.view.setCustomErrorMessage(null);
        // With the error cleared, request loading hides the main controls and shows the loading
        // view.
        f.view.showRequestLoading(true);
        assertEquals(View.GONE, f.find(R.id.dce_player_main_controls).getVisibility());
        assertEquals(View.VISIBLE, f.find(R.id.dce_loading).getVisibility());
    }

    @Test
    public void statsWidgetShowsThePlayersStatsEverySecond() throws Exception {
        DicePlayerAnalytics analytics = new DicePlayerAnalytics();
        // One DicePlayerAnalytics instance both listens to the player and feeds the stats widget,
        // and onPrepareMedia gives it the URL that the stats text starts with.
        f.player.addAnalyticsListener(analytics);
        f.view.setStatsProvider(analytics);
        String url = f.url("/video.wav", PlayerFixture.wav(300));
        analytics.onPrepareMedia(url);
        f.play(new SourceBuilder(url, "video").build());
        f.view.setIsStatsOpen(true);
        f.idle(0);
        TextView stats = f.find(R.id.dce_stats_text_view);
        assertEquals(View.VISIBLE, f.find(R.id.dce_stats_widget).getVisibility());
        assertTrue(stats.getText().toString().startsWith("Uri: " + url));
        // The text is cleared so that the check after one second of idle passes only if the widget
        // has written the text again.
        stats.setText("");
        f.idle(1000);
        assertTrue(stats.getText().toString().contains("Data downloaded"));
    }

    @Test
    public void castButtonAppearsWithARouteAndOpensTheChooser() {
        ViewGroup cast = f.find(R.id.dce_chromecast);
        View button = cast.getChildAt(0);
        // The cast button stays gone until MediaRouter knows an enabled route that matches the
        // cast category.
        assertEquals(View.GONE, button.getVisibility());
        MediaRouteProvider provider = new MediaRouteProvider(RuntimeEnvironment.getApplication()) { };
        MediaRouter.getInstance(RuntimeEnvironment.getApplication()).addProvider(provider);
        IntentFilter castFilter = new IntentFilter();
        castFilter.addCategory(CastContext.CATEGORY_CAST);
        // A provider added to MediaRouter publishes one enabled route with a CATEGORY_CAST control
        // filter, which makes the button visible once the looper runs.
        provider.setDescriptor(new MediaRouteProviderDescriptor.Builder()
                .addRoute(new MediaRouteDescriptor.Builder("tv", "Living room")
                        .addControlFilter(castFilter).setEnabled(true).build())
                .build());
        f.idle(0);
        assertEquals(View.VISIBLE, button.getVisibility());
        f.view.showController();
        // Clicking the cast container must open DceRouteDialogFragment as the activity's first
        // fragment.
        cast.performClick();
        f.idle(0);
        assertTrue(f.activity.getSupportFragmentManager().getFragments().get(0) instanceof DceRouteDialogFragment);
    }

    @Test
    public void translationsChangeTheLabels() {
        Map<String, String> translations = new HashMap<>();
        translations.put("player_live_badge_text", "En vivo");
        translations.put("player_error_retry", "Reintentar");
        translations.put("player_up_next_cancel", "Cancelar");
        // The translations are stored in the shared DiceLocalizedStrings instance and reach the
        // labels when applyTranslations runs.
        DiceLocalizedStrings.getInstance().updateTranslations(translations);
        f.view.applyTranslations();
        assertEquals("En vivo", ((TextView) f.find(R.id.dce_live_view)).getText().toString());
        assertEquals("Reintentar", ((TextView) f.find(R.id.dce_controls_error_retry_label)).getText().toString());
        assertEquals("Cancelar", ((TextView) f.find(R.id.dce_up_next_cancel_button)).getText().toString());
    }
}
