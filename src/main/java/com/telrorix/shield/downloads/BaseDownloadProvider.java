/*
 * Connects an ExoPlayer DownloadManager to subclasses. It turns the manager's events into
 * DownloadState callbacks and sends commands as DownloadService intents. A manager listener
 * reports each change at once and starts a main-thread Handler loop. While the manager is busy,
 * that loop re-reports progress once a second for downloads in the DOWNLOADING state. Wi-Fi-only
 * mode starts a NetworkMonitor whose callbacks pause or resume all downloads. The monitor is
 * stopped when Wi-Fi-only is turned off, or when the manager goes idle with nothing queued, and
 * paused downloads are resumed at that point.
 */
package com.telrorix.shield.downloads;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.telrorix.shield.downloads.entity.DownloadState;
import com.telrorix.shield.downloads.manager.DlmWrapper;
import com.google.android.exoplayer2.offline.Download;
import com.google.android.exoplayer2.offline.DownloadCursor;
import com.google.android.exoplayer2.offline.DownloadManager;
import com.google.android.exoplayer2.offline.DownloadRequest;
import com.google.android.exoplayer2.scheduler.Requirements;
import com.google.android.exoplayer2.util.MimeTypes;

import java.io.IOException;

/**
 * Implements WiFiStatusListener so that the NetworkMonitor built in the constructor reports
 * connectivity changes back to this instance.
 */
abstract class BaseDownloadProvider
    implements DownloadProvider, NetworkMonitor.WiFiStatusListener {

  /**
   * Used only for the debug log written when the progress loop ends.
   */
  private final static String TAG = "a";

  /**
   * False by default, so downloads are allowed until setWiFiOnly(true) is called.
   */
  private boolean wifiOnly;
  private final DownloadManager downloadManager;
  private final NetworkMonitor networkWatcher;
  /**
   * Runs on the main looper, and message what 0 is the only message it handles: each one is a
   * progress tick for onProgressMessage.
   */
  private final Handler handler;

  protected final Context context;

  BaseDownloadProvider(Context app) {
    // Keeps the application context so the provider is not tied to the lifetime of the context
    // passed in.
    this.context = app.getApplicationContext();
    this.downloadManager = DlmWrapper.getInstance(app).getDownloadManager();

    this.handler = new Handler(Looper.getMainLooper(), this::onProgressMessage);

    this.downloadManager.addListener(new DownloadManager.Listener() {
      @Override
      public void onInitialized(DownloadManager downloadManager) {
      }

      @Override
      public void onDownloadChanged(DownloadManager downloadManager, Download download, Exception e) {
        // Reports the change right away. scheduleProgressCheck first removes any pending tick, so
        // a burst of changes leaves at most one tick queued.
        notifyDownloadState(download);
        scheduleProgressCheck();
      }

      @Override
      public void onDownloadRemoved(DownloadManager downloadManager, Download download) {
        // A removal skips notifyDownloadState and is always reported as NOT_DOWNLOADED with
        // progress 0 and no error.
        BaseDownloadProvider.this.onDownloadStateChanged(download.request.id,
            DownloadState.NOT_DOWNLOADED, 0d, null);
      }

      @Override
      public void onIdle(DownloadManager manager) {
        // Idle means no further progress ticks are needed.
        handler.removeMessages(0);
        // When the watcher is not running, Wi-Fi-only mode is off or the watcher was already
        // stopped, so there is nothing to tear down.
        if (!networkWatcher.isStarted()) {
          return;
        }
        // Stop watching Wi-Fi once nothing is queued any more
        if (!hasDownloads()) {
          networkWatcher.stop();
          // Resumes here because, once the watcher is stopped, no Wi-Fi callback is left that
          // could undo an earlier pause.
          if (downloadManager.getDownloadsPaused()) {
            resumeService();
          }
        }
      }

      @Override
      public void onRequirementsStateChanged(DownloadManager downloadManager, Requirements requirements, int notmetRequirements) {
      }


    });
    this.networkWatcher = new NetworkMonitor(app, this);
  }

  boolean isDownloadAllowed() {
    // Always allowed when Wi-Fi-only is off; otherwise only while Wi-Fi is connected. The watcher,
    // stopped once the queue drained, is started again so that it reads the current state.
    if (wifiOnly) {
      networkWatcher.start();
    }
    return !wifiOnly || networkWatcher.isWiFiConnected();
  }

  void addDownloadRequest(String uri, Uri uri1) {
    if (wifiOnly) {
      networkWatcher.start();
    }
    DownloadRequest request = new DownloadRequest.Builder(uri, uri1)
        .setMimeType(MimeTypes.APPLICATION_MPD)
        .setData(uri.getBytes())
        .build();
    // The last argument false sends the intent without asking for a foreground service start.
    com.google.android.exoplayer2.offline.DownloadService.sendAddDownload(context,
        DownloadService.class, request, false);
  }

  void removeDownloadRequest(String uri, Uri uri1) {
    com.google.android.exoplayer2.offline.DownloadService.sendRemoveDownload(context,
        DownloadService.class, uri, false);
  }

  void pauseService() {
    com.google.android.exoplayer2.offline.DownloadService.sendPauseDownloads(context,
        DownloadService.class, false);
  }

  void stopDownload(String id) {
    // A non-zero stop reason puts the download in STATE_STOPPED, which notifyDownloadState reports
    // as PAUSED; clearStopReason sets it back to STOP_REASON_NONE.
    com.google.android.exoplayer2.offline.DownloadService.sendSetStopReason(context,
        DownloadService.class, id, 1, false);
  }

  void resumeService() {
    com.google.android.exoplayer2.offline.DownloadService.sendResumeDownloads(context,
        DownloadService.class, false);
  }

  void startService() {
    com.google.android.exoplayer2.offline.DownloadService.start(context, DownloadService.class);
  }

  void clearStopReason(String id) {
    com.google.android.exoplayer2.offline.DownloadService.sendSetStopReason(context,
        DownloadService.class, id, Download.STOP_REASON_NONE, false);
  }

  boolean areDownloadsPaused() {
    return downloadManager.getDownloadsPaused();
  }

  private boolean hasDownloads() {
    try {
      // Counts only QUEUED downloads, so a download that is running or stopped does not keep the
      // watcher alive.
      DownloadCursor cursor = downloadManager.getDownloadIndex().getDownloads(Download.STATE_QUEUED);
      return cursor.getCount() > 0;
    } catch (IOException e) {
      e.printStackTrace();
      // An index read failure counts as an empty queue, so onIdle then stops the watcher.
      return false;
    }
  }

  void setWiFiOnly(boolean wifiOnly) {
    this.wifiOnly = wifiOnly;
    if (this.wifiOnly) {
      networkWatcher.start();
    } else {
      networkWatcher.stop();
      // Leaving Wi-Fi-only mode resumes downloads that a lost connection had paused.
      if (downloadManager.getDownloadsPaused()) {
        resumeService();
      }
    }
  }

  @Override
  public void onWiFiStatusChanged(boolean isWiFiConnected) {
    // This applies to all downloads at once: losing Wi-Fi pauses the whole manager, and regaining
    // it resumes everything.
    if (!isWiFiConnected) {
      pauseService();
    } else {
      resumeService();
    }
  }


  private void notifyDownloadState(Download download) {
    String id = download.request.id;
    // Converts the manager's percentage to a 0–1 fraction, e.g. 45.0 becomes 0.45. Zero or any
    // negative value, such as an unknown percentage, becomes 0.
    float percentDownloaded = download.getPercentDownloaded();
    if (percentDownloaded > 0) {
      percentDownloaded /= 100;
    } else {
      percentDownloaded = 0;
    }
    DownloadState state;
    Double progress = (double) (percentDownloaded);
    Throwable error = null;
    switch (download.state) {
      case Download.STATE_COMPLETED: {
        state = DownloadState.DOWNLOADED;
        break;
      }
      case Download.STATE_DOWNLOADING: {
        state = DownloadState.DOWNLOADING;
        break;
      }
      case Download.STATE_FAILED: {
        state = DownloadState.ERROR;
        // A failure carries a bare IllegalStateException, without the manager's failure reason.
        error = new IllegalStateException();
        break;
      }
      case Download.STATE_RESTARTING: {
        state = DownloadState.DOWNLOADING;
        break;
      }
      // Queued and stopped downloads are both reported as PAUSED, because neither is transferring
      // data.
      case Download.STATE_QUEUED:
      case Download.STATE_STOPPED: {
        state = DownloadState.PAUSED;
        break;
      }
      // Any other state, such as removing, is reported as NOT_DOWNLOADED.
      default: {
        state = DownloadState.NOT_DOWNLOADED;
      }
    }
    onDownloadStateChanged(id, state, progress, error);
  }

  private boolean onProgressMessage(Message message) {
    // Only DOWNLOADING entries are re-reported, since their progress is the only one that changes
    // between ticks.
    for (Download download : downloadManager.getCurrentDownloads()) {
      if (download.state == Download.STATE_DOWNLOADING) {
        notifyDownloadState(download);
      }
    }
    scheduleProgressCheck();

    // Returning true marks the message as handled, so the Handler does not pass it on.
    return true;
  }

  /**
   * Called from the manager listener and from the main-thread progress loop, with progress as a
   * 0–1 fraction and error set only for ERROR.
   */
  abstract void onDownloadStateChanged(String id, DownloadState state,
                                       Double progress, Throwable error);

  private void scheduleProgressCheck() {
    handler.removeMessages(0);
    // Re-arms a tick 1000 ms ahead while the manager still has work. Once it is idle the loop
    // ends, and the next onDownloadChanged starts it again.
    if (!downloadManager.isIdle()) {
      handler.sendEmptyMessageDelayed(0, 1000);
    } else {
      Log.d(TAG, "There are no active downloads");
    }
  }
}
