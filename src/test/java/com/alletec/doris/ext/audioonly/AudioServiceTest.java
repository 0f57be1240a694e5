/*
 * Drives AudioService end to end under Robolectric. The test binds the service, plays a served
 * tone with a title and artwork, and checks the media notification, its Pause and Stop actions,
 * and the session's play and pause commands. sendToSession reaches the framework session through
 * reflection, and png makes the artwork served at /art.png. Each step waits with server.await,
 * which idles the main looper, before it checks state.
 */
package com.alletec.doris.ext.audioonly;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.session.MediaSession;
import android.support.v4.media.session.MediaSessionCompat;

import com.alletec.doris.ExoDoris;
import com.alletec.doris.MediaServerAccess;
import com.alletec.doris.NoRenderers;
import com.alletec.doris.entity.SourceBuilder;
import com.ixvotro.dicemobile.ProcessReset;
import com.google.android.exoplayer2.Player;
import com.squareup.picasso.PicassoProvider;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    @After
    public void tearDown() {
        ProcessReset.reset();
    }

    /**
     * A new BufferedImage holds all-zero pixels, so this encodes a black 8 by 8 PNG in memory.
     */
    private static byte[] png() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", out);
        return out.toByteArray();
    }

    /**
     * Compares the title text with contentEquals, since action.title is a CharSequence. If no
     * action matches, it fails the test and names the missing title instead of returning null.
     */
    private static Notification.Action action(Notification notification, String title) {
        for (Notification.Action action : notification.actions) {
            if (title.contentEquals(action.title)) {
                return action;
            }
        }
        throw new AssertionError("no action " + title);
    }

    /**
     * Delivers a command to the service's media session as the system does for a controller;
     * Robolectric's MediaController does not reach the session.
     */
    private static void sendToSession(AudioService service, String command) throws Exception {
        // Reads the service's private MediaSessionCompat field and unwraps the platform
        // MediaSession inside it.
        Field sessionField = AudioService.class.getDeclaredField("mediaSession");
        sessionField.setAccessible(true);
        MediaSession session = (MediaSession) ((MediaSessionCompat) sessionField.get(service)).getMediaSession();
        // mCbStub is a private field of the platform session; the command is looked up by name on
        // the object it holds, with a String and two int parameters.
        Field stubField = MediaSession.class.getDeclaredField("mCbStub");
        stubField.setAccessible(true);
        Object stub = stubField.get(session);
        Method method = stub.getClass().getMethod(command, String.class, int.class, int.class);
        method.setAccessible(true);
        // The string and the two zeros fill those three parameters.
        method.invoke(stub, "com.ixvotro.dicemobile", 0, 0);
    }

    @Test
    public void boundServicePlaysPostsNotificationFollowsSessionAndStops() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Android creates the manifest's providers at start; Robolectric leaves that to the test.
        Robolectric.setupContentProvider(PicassoProvider.class);
        try (MediaServerAccess server = new MediaServerAccess()) {
            ServiceController<AudioService> controller = Robolectric.buildService(AudioService.class).create();
            // The binder hands back the service instance, which gives the test its player.
            AudioService service = ((AudioService.AudioServiceBinder) controller.get().onBind(new Intent())).getService();
            ExoDoris player = service.getPlayerInstance();
            // Applied before load, so the tone never goes through an enabled renderer.
            NoRenderers.on(player.getTrackSelector());

            service.load(new SourceBuilder(server.wavUrl(), "tone").setTitle("Tone")
                    .setThumbnailUrl(server.put("/art.png", png())).build());
            NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
            // Both must hold together, since playback and the posted notification can arrive in
            // either order.
            assertTrue(server.await(() -> player.isPlaying() && shadowOf(notificationManager).size() == 1));
            Notification notification = shadowOf(notificationManager).getAllNotifications().get(0);
            assertEquals("com.alletec.doris.playback_channel", notification.getChannelId());
            assertEquals("Tone", notification.extras.getString(Notification.EXTRA_TITLE));
            assertNotNull(action(notification, "Pause"));
            // The notification must also have been used to put the service in the foreground.
            assertNotNull(shadowOf(service).getLastForegroundNotification());

            sendToSession(service, "onPause");
            assertTrue(server.await(() -> !player.getPlayWhenReady()));
            // The artwork is fetched from the server, so the test waits for a posted notification
            // that carries a large icon instead of checking the first one.
            assertTrue(server.await(() -> shadowOf(notificationManager).getAllNotifications().get(0).getLargeIcon() != null));
            sendToSession(service, "onPlay");
            assertTrue(server.await(() -> player.isPlaying()));

            // Reads the notification afresh, because each update replaces the posted one, then
            // fires the Stop action's PendingIntent as a tap would.
            action(shadowOf(notificationManager).getAllNotifications().get(0), "Stop").actionIntent.send();
            assertTrue(server.await(() -> shadowOf(notificationManager).size() == 0));
            // After Stop, the player must be idle and the service must have stopped itself and
            // left the foreground.
            assertEquals(Player.STATE_IDLE, player.getPlaybackState());
            assertTrue(shadowOf(service).isStoppedBySelf());
            assertTrue(shadowOf(service).isForegroundStopped());
            // Destroyed inside the try, so the server closes only after the service is gone.
            controller.destroy();
        }
    }
}
