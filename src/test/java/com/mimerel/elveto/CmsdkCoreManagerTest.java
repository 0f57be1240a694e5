package com.mimerel.elveto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import com.elveto.cmsdkCore.CMSDKTypes;
import com.elveto.cmsdkCore.logic.reporting.ReportingBroadcastReceiver;
import com.elveto.cmsdkCore.managers.CMSDKCoreManager;
import com.elveto.cmsdkCore.tags.BaseReadHolder;
import com.elveto.cmsdkCore.tags.ConsumerTagReadAllHolder;
import com.elveto.cmsdkCore.tags.MediaItemHolder;
import com.elveto.cmsdkCore.tags.MediaTagMultiHolder;
import com.elveto.cmsdkCore.tags.MediaTagReadHolder;
import com.elveto.cmsdkCore.tags.MediaTagReadRegisteredTagsHolder;
import com.elveto.cmsdkCore.tags.TagReadCallback;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/** The SDK's public API (CMSDKCoreManager) as the app makes it, against the web service stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CmsdkCoreManagerTest extends ElvetoSdkRun {

    private interface Reader {
        void read(TagReadCallback callback);
    }

    private CMSDKCoreManager start() throws Exception {
        launch();
        return DiceElvetoSdk.getCoreManager(RuntimeEnvironment.getApplication());
    }

    /** Runs a tag read and returns what its callback got (null on failure). */
    private static BaseReadHolder read(Reader reader) throws Exception {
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
                done[0] = true;
            }
        });
        await(() -> done[0]);
        return result[0];
    }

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
        sdk.createConsumerTag("league", "premier");
        sdk.deleteConsumerTag("league");
        await(() -> server.calls("ConsumerTag.Delete").size() == 1);

        ConsumerTagReadAllHolder all = (ConsumerTagReadAllHolder) read(sdk::readAllConsumerTags);
        assertEquals(Collections.singletonMap("team", "reds"), all.getTags());
        ConsumerTagReadAllHolder named = (ConsumerTagReadAllHolder) read(c -> sdk.readAllConsumerTags(Arrays.asList("league"), c));
        assertTrue(named.getTags().isEmpty());
    }

    @Test
    public void mediaTagsAreSentAndReadBackByPageDateAndMedia() throws Exception {
        CMSDKCoreManager sdk = start();
        for (int i = 1; i <= 4; i++) {
            sdk.createMediaTag("vod-" + i, CMSDKTypes.ContentType.video, "rating", i);
        }
        sdk.createMediaTag("vod-1", CMSDKTypes.ContentType.video, "watchlist", 1);
        sdk.deleteMediaTag("vod-4", CMSDKTypes.ContentType.video, "rating");
        await(() -> server.calls("MediaTag.Delete").size() == 1);

        assertEquals(Arrays.asList("vod-3", "vod-2", "vod-1"), mediaIds(read(c -> sdk.readMediaTag("rating", c))));
        assertEquals(Arrays.asList("vod-1"), mediaIds(read(c -> sdk.readMediaTag("rating", 1, 2, false, c))));
        Date now = new Date();
        assertEquals(3, mediaIds(read(c -> sdk.readMediaTag("rating", new Date(now.getTime() - 3600_000),
                new Date(now.getTime() + 3600_000), true, c))).size());
        assertTrue(mediaIds(read(c -> sdk.readMediaTag("rating", new Date(now.getTime() + 3600_000), true, c))).isEmpty());

        List<MediaItemHolder> vod1 = Collections.singletonList(new MediaItemHolder("vod-1", CMSDKTypes.ContentType.video));
        MediaTagMultiHolder.MediaTagMultiEntry entry = ((MediaTagMultiHolder) read(c -> sdk.readAllMediaTags(vod1, c))).getEntries().get(0);
        assertEquals(1, entry.getEntry("rating").getUserValue());
        assertEquals(1, entry.getEntry("watchlist").getUserValue());
        entry = ((MediaTagMultiHolder) read(c -> sdk.readAllMediaTags(vod1, Arrays.asList("watchlist"), c))).getEntries().get(0);
        assertEquals(Collections.singleton("watchlist"), entry.getData().keySet());

        assertEquals(Arrays.asList("rating", "watchlist"),
                ((MediaTagReadRegisteredTagsHolder) read(sdk::readRegisteredMediaTags)).getTags());
    }

    @Test
    public void partnerAppConfigValuesAreReadByName() throws Exception {
        server.setAppConfig(new JSONObject().put("batch_time_sec", 1).put("player_theme", "dark"));
        CMSDKCoreManager sdk = start();

        assertEquals("dark", sdk.getAppConfigString("player_theme", "light"));
        assertEquals("light", sdk.getAppConfigString("menu_theme", "light"));
    }

    @Test
    public void reportingListenerHearsSessionTagAndEventOutcomes() throws Exception {
        final List<String> heard = new ArrayList<>();
        new ReportingBroadcastReceiver().start(RuntimeEnvironment.getApplication(), new ReportingBroadcastReceiver.Listener() {
            @Override
            public void onBroadcastEventReceived(int eventId, int eventResult, String value, Bundle extras) {
                heard.add(eventId + ":" + eventResult);
            }
        });
        CMSDKCoreManager sdk = start();
        sdk.createConsumerTag("team", "reds");
        await(() -> heard.contains(ReportingBroadcastReceiver.ReportingEventId.TAG + ":0")
                && heard.contains(ReportingBroadcastReceiver.ReportingEventId.EVENT + ":0"));

        assertTrue(heard.contains(ReportingBroadcastReceiver.ReportingEventId.SESSION + ":0"));
    }
}
