/*
 * Drives a DicePlayerView through taps, clicks, key events and drags on its time bar on a
 * landscape Robolectric screen, and checks how the player and the controls respond. Each test gets
 * a fresh PlayerFixture from setUp and closes it in tearDown, so the view, the player, the local
 * server and the recorded seeks and listener calls never carry over between tests. All media is
 * built in memory and served over the fixture's local HTTP server. The media is a silent WAV made
 * by the fixture and a two-image BIF that bif builds from png images.
 */
package com.telrorix.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.view.View;
import android.widget.TextView;

import com.alletec.doris.NoRenderers;
import com.google.android.exoplayer2.ui.DefaultTimeBar;
import com.google.android.exoplayer2.util.Util;
import com.telrorix.player.common.BIFReader;
import com.telrorix.player.entity.PlayerButtonsVisibility;
import com.telrorix.video.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import javax.imageio.ImageIO;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Formatter;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h360dp-land")
public class DicePlayerViewTest {
    private PlayerFixture f;

    @Before
    public void setUp() throws Exception {
        f = new PlayerFixture();
    }

    @After
    public void tearDown() {
        f.close();
    }

    @Test
    public void tapShowsControlsAndTimeoutHidesThem() {
        View controls = f.find(R.id.dce_controller);
        // Hiding the controller first means only the tap can make the controls visible again.
        f.view.hideController();
        f.tap(10, f.view.getHeight() / 2f);
        assertEquals(View.VISIBLE, controls.getVisibility());
        // 2.1 s of virtual time with no input must be enough for the controller's hide timeout to
        // run out.
        f.idle(2100);
        assertEquals(View.GONE, controls.getVisibility());
    }

    @Test
    public void transportButtonsAndMediaKeysDriveThePlayer() throws Exception {
        // The player stays where the taps put it.
        NoRenderers.on(f.player.getTrackSelector());
        f.playWav(300);
        f.player.seekTo(60000);
        f.click(R.id.dce_ffwd);
        // One fast-forward moves the position 30 s, from 60000 to 90000. The two rewinds below
        // take it back through 60000 to 30000.
        assertEquals(90000, f.player.getCurrentPosition());
        f.click(R.id.dce_rew);
        f.click(R.id.dce_rew);
        assertEquals(30000, f.player.getCurrentPosition());

        TextView duration = f.find(R.id.dce_duration);
        f.view.showController();
        // At 30 s into a 300 s clip the label shows the time left, 300000 - 30000 = 270000 ms, as
        // -04:30. Clicking the label switches it to the total length.
        assertEquals("-04:30", duration.getText().toString());
        f.click(R.id.dce_duration);
        assertEquals("05:00", duration.getText().toString());

        f.click(R.id.dce_play_pause);
        assertTrue(f.player.getPlayWhenReady());
        f.click(R.id.dce_play_pause);
        assertFalse(f.player.getPlayWhenReady());
        // The third click sets play-when-ready again, so it is the pause key below that turns it
        // off.
        f.click(R.id.dce_play_pause);
        f.view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PAUSE));
        assertFalse(f.player.getPlayWhenReady());
    }

    @Test
    public void liveSourceGoesToTheLiveEdge() throws Exception {
        // As the RN view sets it, before the stream is ready: the first READY jumps to the live edge.
        f.view.setLive(true);
        f.playWav(300);
        f.view.showController();
        assertEquals(View.VISIBLE, f.find(R.id.dce_live_view).getVisibility());
        f.player.seekTo(200000);
        f.click(R.id.dce_ffwd);
        // The list holds three seeks in order: the jump to the live edge at the first READY, the
        // explicit seek, and the fast-forward's seek. On a live source the fast-forward lands at
        // 0, not 30 s past 200000.
        assertEquals(Arrays.asList(0L, 200000L, 0L), f.seeks);
    }

    @Test
    public void buttonsReachTheListenerAndFollowTheirVisibility() {
        f.view.setIsFullScreen(true);
        // With these flags, each of the five buttons clicked below still reaches the listener.
        // Fullscreen reports true because of the setIsFullScreen call above.
        f.view.setButtonsVisibility(new PlayerButtonsVisibility(true, false, true, true, true, true, true));
        f.view.showController();
        f.click(R.id.dce_close);
        f.click(R.id.dce_fullscreen_btn);
        f.click(R.id.dce_zoom_btn);
        f.click(R.id.dce_favourite);
        f.click(R.id.dce_stats);
        assertEquals("[back, fullscreen true, zoom, fav, stats]", f.calls.toString());

        // With every flag false, all six buttons checked below are gone, settings among them.
        f.view.setButtonsVisibility(new PlayerButtonsVisibility(false, false, false, false, false, false, false));
        for (int id : new int[]{R.id.dce_close, R.id.dce_fullscreen_btn, R.id.dce_zoom_btn, R.id.dce_favourite, R.id.dce_stats, R.id.dce_settings}) {
            assertEquals(View.GONE, f.find(id).getVisibility());
        }
    }

    @Test
    public void scrubbingSeeksAndShowsTimeAndPreview() throws Exception {
        f.playWav(300);
        // The BIF holds two previews, at 0 s and 120 s in its index. The preview loader passes the
        // scrubbed position to the reader.
        BIFReader bif = new BIFReader(f.url("/preview.bif", bif(png(), png())));
        f.view.setPreviewLoader(position -> bif.getImage(position));
        // This adds one extra marker at 60 s. The time bar's private adGroupCount is read below to
        // check that it arrived.
        f.view.setExtraAdGroupMarkers(new long[]{60000}, new boolean[]{false});
        // The reader loads the file over HTTP in the background, so the test waits until the first
        // image can be read.
        f.waitFor(() -> bif.getImage(0) != null);
        f.view.showController();
        f.idle(0);
        DefaultTimeBar timeBar = f.find(R.id.dce_progress);
        assertEquals(1, readField(timeBar, "adGroupCount"));

        float x = timeBar.getWidth() / 2f;
        float y = timeBar.getHeight() / 2f;
        // Touching down at a quarter of the bar's width and moving to the middle ends the drag
        // near 150 s of the 300 s clip. That is inside the 100 s to 200 s range checked below.
        f.touch(timeBar, MotionEvent.ACTION_DOWN, x / 2, y);
        f.touch(timeBar, MotionEvent.ACTION_MOVE, x, y);
        TextView scrubTime = f.find(R.id.dce_position);
        ImageView preview = f.find(R.id.dce_preview_image);
        assertEquals(View.VISIBLE, scrubTime.getVisibility());
        assertEquals(View.VISIBLE, preview.getVisibility());
        assertNotNull(preview.getDrawable());
        // The label is read before the finger lifts so it can be compared with where the seek
        // lands.
        String shown = scrubTime.getText().toString();
        f.touch(timeBar, MotionEvent.ACTION_UP, x, y);
        f.idle(0);

        long position = f.player.getCurrentPosition();
        assertTrue(position > 100000 && position < 200000);
        // The time shown during the drag equals ExoPlayer's formatting of the final position, so
        // the scrub label and the seek agree.
        assertEquals(Util.getStringForTime(new StringBuilder(), new Formatter(), position), shown);
        bif.close();
    }

    /**
     * A blank 16x9 RGB image encoded as PNG, which is enough for the preview to decode into a
     * drawable.
     */
    static byte[] png() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(16, 9, BufferedImage.TYPE_INT_RGB), "png", out);
        return out.toByteArray();
    }

    /** A BIF file: header, index of (timestamp in s, offset) pairs ending in 0xffffffff, images. */
    static byte[] bif(byte[]... images) {
        // The index has one 8-byte entry per image plus the closing entry. With two images it
        // takes 24 bytes, so the first image starts at 64 + 24 = 88.
        int indexSize = (images.length + 1) * 8;
        int size = 64 + indexSize;
        for (byte[] image : images) {
            size += image.length;
        }
        ByteBuffer b = ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
        // After the signature come version 0, the image count and 1000.
        b.put(new byte[]{(byte) 0x89, 'B', 'I', 'F', 0x0d, 0x0a, 0x1a, 0x0a}).putInt(0).putInt(images.length).putInt(1000);
        // The rest of the 64-byte header stays zero.
        b.position(64);
        int offset = 64 + indexSize;
        for (int i = 0; i < images.length; i++) {
            // Timestamps step by 120 s per image. Offsets run back to back after the index.
            b.putInt(i * 120).putInt(offset);
            offset += images[i].length;
        }
        // The closing entry carries the end offset, where the last image's bytes stop.
        b.putInt(0xffffffff).putInt(offset);
        for (byte[] image : images) {
            b.put(image);
        }
        return b.array();
    }

    static Object readField(Object owner, String name) throws Exception {
        // The field is always looked up on DefaultTimeBar, so owner must be a DefaultTimeBar and
        // only fields declared by that class can be read.
        Field field = DefaultTimeBar.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }
}
