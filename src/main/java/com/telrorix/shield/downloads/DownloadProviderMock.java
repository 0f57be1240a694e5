/*
 * Simulates a download provider without transferring any data. Assets are saved to and read from
 * an AssetRealmStore. One DownloadProgressTask at a time steps a single asset through fixed
 * progress values until it reaches 1 and is stored as DOWNLOADED, and then the next incomplete
 * asset is picked. Commands return Observables that emit one Ok and complete, or fail when the id
 * is unknown or already exists. Changes are pushed to a shared DownloadUpdateInfo stream while it
 * has subscribers, and activeTask is replaced under this object's lock. Header, token, setup and
 * Wi-Fi calls do nothing, and license and extra-data calls just return Ok.
 */
package com.telrorix.shield.downloads;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import com.telrorix.shield.downloads.entity.AssetData;
import com.telrorix.shield.downloads.entity.AssetSpec;
import com.telrorix.shield.downloads.entity.DiceShieldError;
import com.telrorix.shield.downloads.entity.DownloadState;
import com.telrorix.shield.downloads.entity.DownloadUpdateInfo;
import com.telrorix.shield.downloads.entity.Ok;
import com.telrorix.shield.downloads.manager.DlmWrapper;
import com.telrorix.shield.drm.entity.ActionToken;
import com.google.android.exoplayer2.drm.HttpMediaDrmCallback;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.upstream.TransferListener;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

public class DownloadProviderMock implements DownloadProvider {

  private final AssetRealmStore store;
  private final DlmWrapper dlmWrapper;

  /**
   * Cached stream returned by getDownloadsObservable, created on first request and then reused.
   */
  private Observable<DownloadUpdateInfo> updates;
  /**
   * Set while the shared update stream has a subscriber and null otherwise. Every push checks it
   * for null first.
   */
  private ObservableEmitter<DownloadUpdateInfo> updateEmitter;
  /**
   * The single running simulation, or null. It is read and replaced inside synchronized(this)
   * blocks.
   */
  private DownloadProgressTask activeTask;

  public DownloadProviderMock(Context context) {
    store = new AssetRealmStore(context);
    dlmWrapper = new DlmWrapper(context);
    // Starts simulating at construction, so an asset left incomplete in the store continues
    // without any new command.
    startFirstIncompleteTask();
  }

  /**
   * Configuration methods through setWiFiOnlyDownloads accept their arguments and do nothing.
   */
  @Override
  public void setHeaders(Map<String, String> headers) {

  }

  @Override
  public void addHeaders(Map<String, String> headers) {

  }

  @Override
  public void setToken(String token, Callback callback) {

  }

  @Override
  public void reset() {

  }

  @Override
  public void setup(String appName, String appVer, String deviceName, String upsVersion,
                    Map<String, String> keySetMap) {

  }

  @Override
  public void setWiFiOnlyDownloads(boolean allow) {

  }

  @Override
  public Observable<Ok> addDownload(String uri, VideoQuality quality, Locale videoLanguage,
                                    String description, String assetTitle,
                                    String imageUrl, Map<String, String> images,
                                    String assetUUID) {
    // The uri becomes the asset id. The empty string only triggers flatMap, and observeOn moves
    // the store work to the main thread.
    return Observable.just("")
        .observeOn(AndroidSchedulers.mainThread())
        .flatMap(data -> createAddSource(uri, assetTitle, videoLanguage, quality, images, data));
  }

  @Override
  public Observable<Ok> addDownload(AssetSpec spec) {
    return Observable.just("")
        .observeOn(AndroidSchedulers.mainThread())
        .flatMap(data -> createAddSpecSource(spec, data));
  }

  @Override
  public Observable<Ok> updateExtraData(String assetId, String extraData) {
    return Observable.just(new Ok());
  }

  @Override
  public Observable<Ok> pauseDownload(String assetId) {
    // subscribeOn(io) only affects emitting the placeholder. The store action still runs on the
    // main thread because of the earlier observeOn.
    return Observable.just("")
        .observeOn(AndroidSchedulers.mainThread())
        .flatMap(data -> createPauseSource(assetId, data))
        .subscribeOn(Schedulers.io());
  }

  @Override
  public Observable<Ok> pauseAllDownloads() {
    // The DOWNLOADING query runs as soon as this method is called, on the caller's thread, not at
    // subscription. Assets that change in between are not picked up.
    return Observable.just(store.queryAssets(
        Collections.singletonList(DownloadState.DOWNLOADING), true))
        .observeOn(AndroidSchedulers.mainThread())
        .flatMap(this::createPauseAllSource)
        .subscribeOn(Schedulers.io());
  }

  @Override
  public Observable<Ok> resumeDownload(String assetId) {
    return Observable.just("")
        .observeOn(AndroidSchedulers.mainThread())
        .flatMap(data -> createResumeSource(assetId, data))
        .subscribeOn(Schedulers.io());
  }

  @Override
  public Observable<Ok> resumeAllDownloads() {
    // As with pause-all, the PAUSED list is read eagerly when the method is called.
    return Observable.just(store.queryAssets(
        Collections.singletonList(DownloadState.PAUSED), true))
        .observeOn(AndroidSchedulers.mainThread())
        .flatMap(this::createResumeAllSource)
        .subscribeOn(Schedulers.io());
  }

  @Override
  public Observable<Ok> removeDownload(String assetId) {
    return Observable.just("")
        .observeOn(AndroidSchedulers.mainThread())
        .flatMap(data -> createRemoveSource(assetId, data))
        .subscribeOn(Schedulers.io());
  }

  @Override
  public Observable<Ok> cancelAllDownloads() {
    return Observable.just(store.queryAssets(
        Collections.singletonList(DownloadState.DOWNLOADING), true))
        .observeOn(AndroidSchedulers.mainThread())
        .flatMap(this::createCancelAllSource)
        .subscribeOn(Schedulers.io());
  }

  @Override
  public HttpMediaDrmCallback createHttpMediaDrmCallback(
      String defaultLicenseServer,
      TransferListener transferListener) {
    // This is a real DRM callback: license requests go to defaultLicenseServer through
    // DlmWrapper's HTTP data source factory.
    final HttpDataSource.Factory httpDataSourceFactory =
        dlmWrapper.buildHttpDataSourceFactory(transferListener);
    return new HttpMediaDrmCallback(defaultLicenseServer, httpDataSourceFactory);
  }

  @Override
  public Observable<Ok> renewLicense(AssetSpec spec) {
    return Observable.just(new Ok());
  }

  @Override
  public Observable<Ok> renewLicense(String assetId) {
    return Observable.just(new Ok());
  }

  @Override
  public Observable<Ok> refreshExpiryDate(String assetId) {
    return Observable.just(new Ok());
  }

  @Override
  public Observable<List<AssetData>> getDownloads(DownloadState state) {
    // The store query runs eagerly. subscribeOn only picks the thread that delivers the
    // already-built list.
    return Observable.just(store.queryAssets(null, true))
        .subscribeOn(AndroidSchedulers.mainThread());
  }

  @Override
  public Observable<List<AssetData>> getAllDownloads() {
    return Observable.just(store.queryAssets(null, true))
        .subscribeOn(AndroidSchedulers.mainThread());
  }

  @Override
  public Observable<AssetData> getDownload(String assetId) {
    // Emits the matching asset and completes, or errors when no asset has that id.
    return Observable.<AssetData>create(emitter -> emitDownloadById(assetId, emitter))
        .subscribeOn(AndroidSchedulers.mainThread());
  }

  @Override
  public Observable<DownloadUpdateInfo> getDownloadsObservable() {
    // Cached and shared so every caller uses one source and one emitter; doFinally clears it once
    // the last subscriber leaves.
    if (updates != null) {
      return updates;
    }
    // share keeps one upstream subscription for all callers. doFinally runs after the last
    // subscriber leaves and clears the emitter. Because the field is not reset, a later subscriber
    // subscribes again through the same cached observable, and setUpdateEmitter stores a new
    // emitter.
    updates = Observable.<DownloadUpdateInfo>create(
        this::setUpdateEmitter)
        .doFinally(this::clearUpdateEmitter)
        .share();
    return updates;
  }

  @Override
  public Observable<ActionToken> getOfflineActionToken(String id) {
    // Builds the token from the fixed scheme "widevine" and the asset's stored offline license. An
    // unknown id passes through as an error.
    return getDownload(id).map(DownloadProviderMock::createOfflineToken);
  }

  /**
   * Picks the first asset that is not paused and whose progress is null or not exactly 1, and
   * starts simulating it. Does nothing while a task is active, which keeps it at one running
   * download.
   */
  private void startFirstIncompleteTask() {
    synchronized (this) {
      if (activeTask == null) {
        AssetData firstAvailableData = null;
        // The filter list includes null alongside the states, so assets with no state are
        // candidates too. PAUSED is not in the list.
        List<AssetData> allData = store.queryAssets(Arrays.asList(null, DownloadState.NOT_DOWNLOADED,
            DownloadState.DOWNLOADING, DownloadState.DOWNLOADED, DownloadState.ERROR), false);
        for (AssetData data : allData) {
          // The Double is unboxed for the comparison, so 0.98 counts as incomplete and 1.0 is
          // skipped. An asset with no progress yet is taken first.
          if (data.getDownloadProgress() == null || data.getDownloadProgress() != 1) {
            firstAvailableData = data;
            break;
          }
        }
        if (firstAvailableData != null) {
          activeTask = new DownloadProgressTask(firstAvailableData.getId());
          activeTask.start();
        }
      }
    }
  }

  /**
   * Disposing the subscription stops further ticks, and clearing the field lets
   * startFirstIncompleteTask start a new task. This method takes no lock itself.
   */
  private void stopActiveTask() {
    if (activeTask != null) {
      Log.d(DownloadProviderMock.class.getSimpleName(), "stopDownloads() id = "
          + activeTask.downloadId);
      activeTask.stop();
      activeTask = null;
    }
  }

  private AssetData findDownload(String assetId) {
    // Linear scan over every stored asset. A null id never matches and ends with null after the
    // warning.
    List<AssetData> data = store.queryAssets(null, true);
    Log.d(DownloadProviderMock.class.getSimpleName(), "findForId() id = " + assetId
        + " data = " + data);
    for (AssetData datum : data) {
      if (assetId != null && assetId.equals(datum.getId())) {
        return datum;
      }
    }
    Log.w(DownloadProviderMock.class.getSimpleName(), "findForId() no element for id = " + assetId);
    return null;
  }

  private ObservableSource<Ok> createAddSource(String uri, String assetTitle,
                                               Locale videoLanguage,
                                               VideoQuality quality,
                                               Map<String, String> images,
                                               String data) throws Exception {
    return Observable.create(
        emitter -> emitAddDownload(uri, assetTitle, videoLanguage, quality, images, emitter));
  }

  private void emitAddDownload(String assetId, String assetTitle, Locale videoLanguage, VideoQuality quality, Map<String, String> images,
                               ObservableEmitter<Ok> emitter) throws Exception {
    // A duplicate id fails without writing anything, and the simulation is not started.
    if (findDownload(assetId) != null) {
      emitter.onError(new Throwable("Download with id = " + assetId + " already exists"));
      return;
    }
    // Requires non-null videoLanguage and quality, since both are dereferenced here. Progress
    // starts at 0.0, and the duration argument is 24*60*60*1000 = 86,400,000 ms, one day.
    store.saveAsset(
        assetId,
        assetTitle,
        null,
        "",
        Environment.getExternalStorageDirectory().getAbsolutePath(),
        videoLanguage.getISO3Language(),
        quality.name(), 0.0d, 24 * 60 * 60 * 1000L,
        UUID.randomUUID().toString()
    );
    store.updateImagesAndSubtitles(assetId, images, Collections.emptyMap());
    emitter.onNext(new Ok());
    emitter.onComplete();
    // Called after completion, so a new asset starts being simulated only if no task is already
    // running.
    startFirstIncompleteTask();
  }

  private ObservableSource<Ok> createAddSpecSource(AssetSpec spec, String data) throws Exception {
    return Observable.create(
        emitter -> emitAddSpec(spec, emitter));
  }

  private void emitAddSpec(AssetSpec spec, ObservableEmitter<Ok> emitter) throws Exception {
    if (findDownload(spec.getId()) != null) {
      emitter.onError(new Throwable("Download with id = " + spec.getId() + " already exists"));
      return;
    }
    store.saveAsset(
        spec.getId(),
        spec.getTitle(),
        spec.getExtraData(),
        spec.getUrl(),
        null,
        null,
        Environment.getExternalStorageDirectory().getAbsolutePath(),
        0.0d, 24 * 60 * 60 * 1000L,
        UUID.randomUUID().toString()
    );
    // Unlike the uri path, this one stores the spec's subtitles instead of an empty map.
    store.updateImagesAndSubtitles(spec.getId(), spec.getImages(), spec.getSubtitles());
    emitter.onNext(new Ok());
    emitter.onComplete();
    startFirstIncompleteTask();
  }

  private ObservableSource<Ok> createPauseSource(String assetId, String data) throws Exception {
    return Observable.create(emitter -> emitPauseDownload(assetId, emitter));
  }

  private void emitPauseDownload(String assetId, ObservableEmitter<Ok> emitter) throws Exception {
    // The update stream reports progress 0 for a pause even though the store keeps the asset's
    // current progress.
    runDownloadAction(assetId, emitter,
        data -> pauseInStore(assetId, data), 0.d, DownloadState.PAUSED);
  }

  private void pauseInStore(String assetId, AssetData data) throws DiceShieldError {
    synchronized (this) {
      // Stops the simulation only if the paused asset is the one being ticked. Other assets are
      // only relabelled.
      if (activeTask != null && activeTask.downloadId.equals(assetId)) {
        stopActiveTask();
      }
      store.updateProgress(assetId, data.getDownloadProgress(), DownloadState.PAUSED);
    }
  }

  private ObservableSource<Ok> createResumeSource(String assetId, String data) throws Exception {
    return Observable.create(emitter -> emitResumeDownload(assetId, emitter));
  }

  private void emitResumeDownload(String assetId, ObservableEmitter<Ok> emitter) throws Exception {
    // The update stream reports 0.5 for a resume, while the store keeps the asset's stored
    // progress.
    runDownloadAction(assetId, emitter, (data -> resumeInStore(assetId, data)),
        .5d, DownloadState.DOWNLOADING);
  }

  private void resumeInStore(String assetId, AssetData data) throws DiceShieldError {
    synchronized (this) {
      store.updateProgress(assetId, data.getDownloadProgress(), DownloadState.DOWNLOADING);
      if (activeTask != null && activeTask.downloadId.equals(assetId)) {
        startFirstIncompleteTask();
      }
    }
  }

  private ObservableSource<Ok> createRemoveSource(String assetId, String data) throws Exception {
    return Observable.create(emitter -> emitRemoveDownload(assetId, emitter));
  }

  private void emitRemoveDownload(String assetId, ObservableEmitter<Ok> emitter) throws Exception {
    runDownloadAction(assetId, emitter,
        data -> removeFromStore(assetId, data), 0.d, DownloadState.NOT_DOWNLOADED);
    // Runs after the removal, whether or not the id was found, so the next incomplete asset can
    // take over a stopped task's slot.
    startFirstIncompleteTask();
  }

  private void removeFromStore(String assetId, AssetData data) throws DiceShieldError {
    synchronized (this) {
      // Stops the task first so that no later tick runs for this asset. If one did, findDownload
      // would return null and the tick would do nothing.
      if (activeTask != null && activeTask.downloadId.equals(assetId)) {
        stopActiveTask();
      }
      store.deleteAsset(assetId);
    }
  }

  private void emitDownloadById(String assetId, ObservableEmitter<AssetData> emitter)
      throws Exception {
    AssetData data = findDownload(assetId);
    if (data != null) {
      emitter.onNext(data);
      emitter.onComplete();
    } else {
      emitter.onError(new Throwable("No download for id = " + assetId));
    }
  }

  private void runDownloadAction(String assetId, ObservableEmitter<Ok> emitter,
                                 AssetCallback callback, Double newProgress,
                                 DownloadState newState) {
    // When the asset exists, the callback runs through runAndEmit, and then any update subscriber
    // gets newProgress and newState.
    AssetData data = findDownload(assetId);
    if (data != null) {
      runAndEmit(emitter, () -> callback.accept(data));
      if (updateEmitter != null && newState != null) {
        updateEmitter.onNext(new DownloadUpdateInfo(assetId, newProgress, newState));
      }
    } else {
      emitter.onError(new Throwable("No download for id = " + assetId));
    }
  }

  /**
   * Only DiceShieldError is caught and turned into onError. Other exceptions leave the enclosing
   * Observable.create, which reports them as errors.
   */
  private void runAndEmit(ObservableEmitter<Ok> emitter, StoreAction action) {
    try {
      action.run();
      emitter.onNext(new Ok());
      emitter.onComplete();
    } catch (DiceShieldError e) {
      emitter.onError(e);
    }
  }

  private ObservableSource<Ok> createPauseAllSource(List<AssetData> data) throws Exception {
    return Observable.create(emitter -> runPauseAll(data, emitter));
  }

  private void runPauseAll(List<AssetData> data, ObservableEmitter<Ok> emitter) throws Exception {
    runAndEmit(emitter, () -> pauseAllInStore(data));
  }

  private void pauseAllInStore(List<AssetData> data) throws DiceShieldError {
    synchronized (this) {
      // Stops whichever task is running before marking each listed asset PAUSED with its progress
      // unchanged. No update events are pushed.
      stopActiveTask();
      for (AssetData datum : data) {
        store.updateProgress(datum.getId(), datum.getDownloadProgress(), DownloadState.PAUSED);
      }
    }
  }

  private ObservableSource<Ok> createResumeAllSource(List<AssetData> data)
      throws Exception {
    return Observable.create(emitter -> runResumeAll(data, emitter));
  }

  private void runResumeAll(List<AssetData> data, ObservableEmitter<Ok> emitter)
      throws Exception {
    runAndEmit(emitter, () -> resumeAllInStore(data));
  }

  private void resumeAllInStore(List<AssetData> data) throws DiceShieldError {
    synchronized (this) {
      // Marks every previously PAUSED asset DOWNLOADING and then starts a task if none is running.
      // A resumed task restarts its progress steps from 0.1.
      for (AssetData datum : data) {
        store.updateProgress(datum.getId(), datum.getDownloadProgress(), DownloadState.DOWNLOADING);
      }
      startFirstIncompleteTask();
    }
  }

  private ObservableSource<Ok> createCancelAllSource(List<AssetData> data) throws Exception {
    return Observable.create(emitter -> runCancelAll(data, emitter));
  }

  private void runCancelAll(List<AssetData> data, ObservableEmitter<Ok> emitter)
      throws Exception {
    runAndEmit(emitter, () -> cancelAllInStore(data));
  }

  private void cancelAllInStore(List<AssetData> data) throws DiceShieldError {
    synchronized (this) {
      // The NOT_DOWNLOADED event for each asset goes out before it is deleted, so listeners hear
      // about every asset in the list.
      stopActiveTask();
      for (AssetData datum : data) {
        if (updateEmitter != null) {
          updateEmitter.onNext(new DownloadUpdateInfo(datum.getId(), 0.d,
              DownloadState.NOT_DOWNLOADED));
        }
        store.deleteAsset(datum.getId());
      }
    }
  }

  private void setUpdateEmitter(ObservableEmitter<DownloadUpdateInfo> emitter) throws Exception {
    // Called once for each upstream subscription that share makes.
    updateEmitter = emitter;
  }

  private void clearUpdateEmitter() throws Exception {
    Log.d(DownloadProviderMock.class.getSimpleName(), "doFinally()");
    updateEmitter = null;
  }

  private static ActionToken createOfflineToken(AssetData assetData) throws Exception {
    // Passes the stored offline license through unchanged.
    return new ActionToken("widevine", assetData.getOfflineLicense());
  }

  // Simulates a download by stepping through fixed progress values once per second.
  private class DownloadProgressTask {

    String downloadId;
    Observable<Double> progressObservable;
    /**
     * Null before start() and after stop().
     */
    Disposable progressSubscription;

    public DownloadProgressTask(String downloadId) {
      this.downloadId = downloadId;
      // Emits ten values in order. concatMap waits for each one-second delay before the next
      // value, so 0.1 arrives after about 1 s and 1.0 after about 10 s. The stream is cold, so
      // each start() begins again at 0.1.
      progressObservable = Observable.just(Arrays.asList(0.1, 0.15, 0.3, 0.4, 0.51, 0.6, 0.7, 0.8,
          0.98, 1.0))
          .flatMapIterable(data -> data)
          .concatMap(data -> Observable.just(data).delay(1, TimeUnit.SECONDS));
    }

    private void onProgressTick(Double progress) throws Exception {
      AssetData data = DownloadProviderMock.this.findDownload(downloadId);
      // A tick for an asset deleted in the meantime is ignored.
      if (data != null) {
        DownloadProviderMock.this.store.updateProgress(downloadId, progress,
            progress == 1 ? DownloadState.DOWNLOADED : DownloadState.DOWNLOADING);
        if (progress == 1) {
          Log.d(DownloadProviderMock.class.getSimpleName(), "startDownload() callback " +
              DownloadProviderMock.this.store.queryAssets(null, false));
        }
        if (DownloadProviderMock.this.updateEmitter != null) {
          DownloadProviderMock.this.updateEmitter.onNext(
              new DownloadUpdateInfo(downloadId, progress,
                  progress == 1 ? DownloadState.DOWNLOADED : DownloadState.DOWNLOADING));
        }
        // At 1.0 this task disposes its own subscription and clears activeTask, so the next
        // incomplete asset can be started right away.
        if (progress == 1) {
          stopActiveTask();
          startFirstIncompleteTask();
        }
      }
    }

    public void start() {
      Log.d(DownloadProviderMock.class.getSimpleName(), "startDownload() id = "
          + downloadId);
      // Ticks are delivered on the main thread, the same thread that runs the provider's store
      // commands.
      progressSubscription = progressObservable.observeOn(AndroidSchedulers.mainThread()).subscribe(this::onProgressTick);
    }

    public void stop() {
      if (progressSubscription != null) {
        // Setting the field to null afterwards makes repeated stop() calls harmless.
        progressSubscription.dispose();
      }
      progressSubscription = null;
    }
  }
}
