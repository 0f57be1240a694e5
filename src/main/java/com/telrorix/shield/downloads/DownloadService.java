/*
 * Runs the shared download manager's work as a foreground service. The library calls
 * getDownloadManager to find the downloads to run. It rebuilds the foreground notification from
 * getForegroundNotification at the default update interval. It asks getScheduler for nothing to
 * restart it. Every use of DlmWrapper reaches this same manager, so this service and the rest of
 * the app see one queue of downloads.
 */
package com.telrorix.shield.downloads;

import android.app.Notification;

import com.telrorix.shield.downloads.manager.DlmWrapper;
import com.google.android.exoplayer2.offline.Download;
import com.google.android.exoplayer2.offline.DownloadManager;
import com.google.android.exoplayer2.scheduler.Scheduler;
import com.google.android.exoplayer2.ui.DownloadNotificationHelper;
import com.google.android.exoplayer2.ui.R;

import java.util.List;

/**
 * Runs the downloads of DlmWrapper's download manager in the foreground, with a progress
 * notification. Wi-Fi-only downloads are paused and resumed by the provider, so no scheduler
 * restarts the service.
 */
public class DownloadService extends com.google.android.exoplayer2.offline.DownloadService {

    private static final int NOTIFICATION_ID = 4101;
    private static final String CHANNEL_ID = "downloads";

    public DownloadService() {
        super(NOTIFICATION_ID, DEFAULT_FOREGROUND_NOTIFICATION_UPDATE_INTERVAL, CHANNEL_ID,
                R.string.exo_download_notification_channel_name, 0);
    }

    @Override
    protected DownloadManager getDownloadManager() {
        // getInstance keeps one DlmWrapper per process, so every start of the service gets the
        // same manager and the same cache.
        return DlmWrapper.getInstance(this).getDownloadManager();
    }

    @Override
    protected Scheduler getScheduler() {
        return null;
    }

    @Override
    protected Notification getForegroundNotification(List<Download> downloads) {
        return new DownloadNotificationHelper(this, CHANNEL_ID)
                .buildProgressNotification(this, R.drawable.exo_notification_small_icon, null, null, downloads);
    }
}
