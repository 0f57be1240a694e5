/*
 * Runs audio playback as a bound Android service. On creation it builds one ExoDoris player, a
 * media session, a MediaSessionConnector that mirrors the player into that session, and a
 * notification manager that draws the playback notification from the same player. Clients bind,
 * reach the service through AudioServiceBinder, and call load, which stores the Source so the
 * notification title, queue description and thumbnail can read it later. Thumbnails are fetched
 * with Picasso and cached in currentBitmap, keyed by currentThumbnailUrl. The notification
 * listener moves the service in and out of the foreground, and cancelling the notification stops
 * the service.
 */
package com.alletec.doris.ext.audioonly;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.util.Log;

import androidx.lifecycle.LifecycleService;

import com.telrorix.shield.drm.entity.ActionToken;
import com.alletec.doris.ExoDoris;
import com.alletec.doris.ExoDorisBuilder;
import com.alletec.doris.entity.Source;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.DefaultControlDispatcher;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.audio.AudioAttributes;
import com.google.android.exoplayer2.drm.UnsupportedDrmException;
import com.google.android.exoplayer2.ext.mediasession.MediaSessionConnector;
import com.google.android.exoplayer2.ext.mediasession.TimelineQueueNavigator;
import com.google.android.exoplayer2.ui.PlayerNotificationManager;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

/**
 * The core service for exo doris audio playback.
 */
public class AudioService extends LifecycleService {
    private static final String TAG = AudioService.class.getName();
    private final String PLAYBACK_CHANNEL_ID = "com.alletec.doris.playback_channel";
    private final int PLAYBACK_NOTIFICATION_ID = 45881;
    private final String MEDIA_SESSION_TAG = "com.alletec.doris.audio";

    /**
     * Empty rather than null so the equals check in getCurrentLargeIcon works before any thumbnail
     * was requested; it pairs with currentBitmap, which stays null while the bitmap for this URL
     * is loading or after its load failed.
     */
    private String currentThumbnailUrl = "";
    private Bitmap currentBitmap;
    /**
     * Keeps a strong reference to the pending Picasso target; Picasso holds targets weakly, so
     * without this field the target could be collected before onBitmapLoaded runs.
     */
    private Target thumbnailTarget;

    private final IBinder binder = new AudioServiceBinder();

    private ExoDoris player;
    private MediaSessionCompat mediaSession;
    private MediaSessionConnector mediaSessionConnector;
    private PlayerNotificationManager notificationManager;

    /**
     * Passed with handleAudioFocus set to true in initializePlayer, so the player requests and
     * reacts to audio focus itself.
     */
    private AudioAttributes audioAttributes = new AudioAttributes.Builder()
            .setUsage(C.USAGE_MEDIA)
            .setContentType(C.CONTENT_TYPE_SPEECH)
            .build();
    /**
     * Shared by the session connector and the notification; in ExoPlayer's
     * DefaultControlDispatcher a non-positive increment disables fast-forward and rewind, so both
     * -1 values remove those controls.
     */
    private DefaultControlDispatcher controlDispatcher = new DefaultControlDispatcher(-1, -1);

    private Source source;
    private PendingIntent sessionActivityPendingIntent;

    public AudioService() {
        super();
    }

    @Override
    public void onCreate() {
        super.onCreate();

        Intent launchIntent = getPackageManager().getLaunchIntentForPackage(getPackageName());
        // Reopens the app's launch activity from the session and the notification; with request
        // code 0 and FLAG_UPDATE_CURRENT each onCreate refreshes the same PendingIntent, and it
        // must exist before createMediaSession reads it.
        sessionActivityPendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, launchIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        // Order matters: the player and the session must exist before the connector and the
        // notification manager, which take the player and the session or its token when they are
        // built.
        initializePlayer();
        createMediaSession();
        createMediaSessionConnector();
        createNotificationManager();
    }

    @Override
    public IBinder onBind(Intent intent) {
        super.onBind(intent);
        return binder;
    }

    @Override
    public void onDestroy() {
        // Each release method nulls its field; the connector and the notification manager are
        // detached from the player with setPlayer(null) before releasePlayer releases it.
        releaseMediaSession();
        releaseMediaSessionConnector();
        releaseNotificationManager();
        releasePlayer();

        super.onDestroy();
    }

    /**
     * Retrieves the exo doris instance. This can then be used to attach UI.
     *
     * @return The exo doris instance.
     */
    public ExoDoris getPlayerInstance() {
        // Re-creates the player if it was released, so callers never receive null here.
        if (player == null) {
            initializePlayer();
        }

        return player;
    }

    /**
     * Retrieves the currently active source in the player.
     *
     * @return The source that is currently in the player.
     */
    public Source getSource() {
        return source;
    }

    public void load(Source source) {
        load(source, true);
    }

    public void load(Source source, boolean resetPosition) {
        // Stored even when no player exists, because the notification adapter and the queue
        // navigator read the title and thumbnail URL from this field, not from the player.
        this.source = source;

        if (player != null) {
            player.load(source, resetPosition);
        }
    }

    public void load(Source source, ActionToken token) throws UnsupportedDrmException {
        load(source, true, token);
    }

    /**
     * Same as the resetPosition overload but passes the DRM action token, which may throw
     * UnsupportedDrmException before the source is played.
     */
    public void load(Source source, boolean resetPosition, ActionToken token) throws UnsupportedDrmException {
        this.source = source;

        if (player != null) {
            player.load(source, resetPosition, token);
        }
    }

    private void initializePlayer() {
        // Releases any earlier instance first, so repeated calls never leave an old player
        // running.
        releasePlayer();
        player = new ExoDorisBuilder(this).build();

        // Handle audio focus and pause when the audio output becomes noisy
        player.setAudioAttributes(audioAttributes, true);
        player.setHandleAudioBecomingNoisy(true);
    }

    private void createMediaSession() {
        releaseMediaSession();
        mediaSession = new MediaSessionCompat(getApplicationContext(), MEDIA_SESSION_TAG);

        mediaSession.setSessionActivity(sessionActivityPendingIntent);
        mediaSession.setActive(true);
    }

    private void createMediaSessionConnector() {
        releaseMediaSessionConnector();
        mediaSessionConnector = new MediaSessionConnector(mediaSession);
        // The navigator supplies the description the connector publishes for the current item.
        mediaSessionConnector.setQueueNavigator(createQueueNavigator());
        mediaSessionConnector.setControlDispatcher(controlDispatcher);
        mediaSessionConnector.setPlayer(player);
    }

    private TimelineQueueNavigator createQueueNavigator() {
        return new TimelineQueueNavigator(mediaSession) {
            @Override
            public MediaDescriptionCompat getMediaDescription(Player player, int windowIndex) {
                Bundle bundle = new Bundle();
                // currentBitmap is null until the Picasso load in getCurrentLargeIcon completes,
                // so early descriptions carry a title but no art.
                bundle.putParcelable(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, currentBitmap);
                bundle.putParcelable(MediaMetadataCompat.METADATA_KEY_DISPLAY_ICON, currentBitmap);

                String title = null;
                if (source != null) {
                    title = source.getTitle();
                }

                return new MediaDescriptionCompat.Builder()
                        .setIconBitmap(currentBitmap)
                        .setTitle(title)
                        .setExtras(bundle).build();
            }
        };
    }

    private void createNotificationManager() {
        releaseNotificationManager();
        // Creates the low-importance channel before building the manager, so the notification has
        // a channel to post to.
        notificationManager = ExoDorisNotificationManager.createWithNotificationChannel(
                getApplicationContext(),
                PLAYBACK_CHANNEL_ID,
                R.string.notification_channel_name,
                R.string.notification_channel_description,
                PLAYBACK_NOTIFICATION_ID,
                createMediaDescriptionAdapter(),
                createNotificationListener());
        notificationManager.setMediaSessionToken(mediaSession.getSessionToken());
        // Only play/pause and stop are shown; stop must stay enabled because
        // ExoDorisNotificationManager appends the index of ACTION_STOP to the compact view, and
        // indexOf gives -1 when the action is absent.
        notificationManager.setUseNextAction(false);
        notificationManager.setUsePreviousAction(false);
        notificationManager.setUseStopAction(true);
        notificationManager.setControlDispatcher(controlDispatcher);
        notificationManager.setPlayer(player);
    }

    private PlayerNotificationManager.MediaDescriptionAdapter createMediaDescriptionAdapter() {
        return new PlayerNotificationManager.MediaDescriptionAdapter() {
            public String getCurrentContentTitle(Player player) {
                if (source != null) {
                    return source.getTitle();
                }

                return null;
            }

            public PendingIntent createCurrentContentIntent(Player player) {
                return sessionActivityPendingIntent;
            }

            public String getCurrentContentText(Player player) {
                return null;
            }

            public Bitmap getCurrentLargeIcon(Player player, final PlayerNotificationManager.BitmapCallback callback) {
                // Trace: the first call for URL "a" sets currentThumbnailUrl to "a", clears
                // currentBitmap, starts a load and returns null; on success the bitmap is cached
                // and sent to callback, and later calls for "a" return it at once. If the source
                // switches to "b" before "a" finishes, the late result fails the URL check and is
                // dropped.
                if (source != null && source.getThumbnailUrl() != null) {
                    final String thumbnailUrl = source.getThumbnailUrl();
                    if (currentThumbnailUrl.equals(thumbnailUrl) && currentBitmap != null) {
                        return currentBitmap;
                    }

                    currentThumbnailUrl = thumbnailUrl;
                    // Cleared so the queue navigator doesn't keep showing the previous item's art
                    // while the new one loads.
                    currentBitmap = null;
                    Target imageTarget = new Target() {
                        @Override
                        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                            if (!thumbnailUrl.equals(currentThumbnailUrl)) {
                                return;
                            }
                            currentBitmap = bitmap;
                            callback.onBitmap(bitmap);
                        }

                        @Override
                        public void onBitmapFailed(Exception e, Drawable errorDrawable) {
                            // currentBitmap stays null here, so the next call for the same URL
                            // starts a fresh load; String.valueOf turns a null message into the
                            // text "null".
                            Log.e(TAG, String.valueOf(e.getMessage()));
                        }

                        @Override
                        public void onPrepareLoad(Drawable placeHolderDrawable) {
                            // No-Op
                        }
                    };

                    thumbnailTarget = imageTarget;
                    resolveUrlAsBitmap(thumbnailUrl, imageTarget);
                }

                // Null means no icon is ready yet; the bitmap arrives later through
                // callback.onBitmap.
                return null;
            }
        };
    }

    private PlayerNotificationManager.NotificationListener createNotificationListener() {
        return new PlayerNotificationManager.NotificationListener() {
            @Override
            public void onNotificationPosted(int notificationId, Notification notification, boolean ongoing) {
                // An ongoing notification keeps the service in the foreground during playback;
                // otherwise stopForeground(false) leaves the notification visible but lets the
                // user dismiss it.
                if (ongoing) {
                    // Make sure the service will not get destroyed while playing media.
                    startForeground(notificationId, notification);
                } else {
                    // Make notification cancellable.
                    stopForeground(false);
                }
            }

            @Override
            public void onNotificationCancelled(int notificationId, boolean dismissedByUser) {
                // Removes the notification and stops the service; a service that still has bound
                // clients keeps running until they unbind.
                stopForeground(true);
                stopSelf();
            }
        };
    }

    private void resolveUrlAsBitmap(String url, Target target) {
        Picasso.get().load(url).into(target);
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void releaseMediaSession() {
        if (mediaSession != null) {
            mediaSession.release();
            mediaSession = null;
        }
    }

    private void releaseMediaSessionConnector() {
        if (mediaSessionConnector != null) {
            // Detaches the player only; the session itself is released separately by
            // releaseMediaSession.
            mediaSessionConnector.setPlayer(null);
            mediaSessionConnector = null;
        }
    }

    private void releaseNotificationManager() {
        if (notificationManager != null) {
            notificationManager.setPlayer(null);
            notificationManager = null;
        }
    }

    /**
     * Returned from onBind so clients in the same process can reach this instance directly.
     */
    public class AudioServiceBinder extends Binder {
        public AudioService getService() {
            return AudioService.this;
        }
    }
}
