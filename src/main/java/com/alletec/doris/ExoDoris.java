package com.alletec.doris;

import android.content.Context;
import android.media.MediaDrm;
import android.os.Looper;
import android.util.Base64;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;

import com.alletec.doris.analytics.MuxStats;
import com.alletec.doris.entity.Source;
import com.alletec.doris.entity.TextTrack;
import com.alletec.doris.listener.PlayerEventListener;
import com.alletec.doris.util.ExoDorisErrorHandlingPolicy;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.MediaMetadata;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.analytics.AnalyticsListener;
import com.google.android.exoplayer2.audio.AudioAttributes;
import com.google.android.exoplayer2.audio.AudioListener;
import com.google.android.exoplayer2.audio.AuxEffectInfo;
import com.google.android.exoplayer2.device.DeviceInfo;
import com.google.android.exoplayer2.drm.DefaultDrmSessionManager;
import com.google.android.exoplayer2.drm.DrmSessionManager;
import com.google.android.exoplayer2.drm.FrameworkMediaDrm;
import com.google.android.exoplayer2.drm.HttpMediaDrmCallback;
import com.google.android.exoplayer2.drm.UnsupportedDrmException;
import com.google.android.exoplayer2.metadata.Metadata;
import com.google.android.exoplayer2.metadata.MetadataOutput;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.MediaSourceFactory;
import com.google.android.exoplayer2.source.MergingMediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.SingleSampleMediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.source.dash.DashMediaSource;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.text.Cue;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.util.Util;
import com.google.android.exoplayer2.video.VideoSize;
import com.telrorix.shield.drm.entity.ActionToken;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The player of the library: a SimpleExoPlayer with a DefaultTrackSelector, which plays a Source
 * (DASH, HLS or progressive, with its side-loaded text tracks), protected by the DRM an
 * ActionToken names, reports to Mux when the Source has Mux data, and stops on HTTP 403 and 404.
 */
public class ExoDoris implements DorisPlayer, DorisPlayerAudioComponent {

  private final Context context;
  private final DefaultTrackSelector trackSelector;
  private final SimpleExoPlayer player;
  private final HttpDataSource.Factory httpDataSourceFactory;
  private final ExoDorisErrorHandlingPolicy loadErrorHandlingPolicy;
  private final PlayerEventListener playerEventListener;
  private MuxStats muxStats;
  private boolean released;

  public ExoDoris(Context context, boolean playWhenReady, String userAgent) {
    this.context = context;
    trackSelector = new DefaultTrackSelector(context);
    player = new SimpleExoPlayer.Builder(context).setTrackSelector(trackSelector).build();
    player.setPlayWhenReady(playWhenReady);
    httpDataSourceFactory = new DefaultHttpDataSource.Factory()
        .setUserAgent(userAgent)
        .setAllowCrossProtocolRedirects(true);
    loadErrorHandlingPolicy = new ExoDorisErrorHandlingPolicy();
    playerEventListener = new PlayerEventListener(this::stop);
    player.addListener(playerEventListener);
  }

  @Override
  public void load(Source source) {
    load(source, true);
  }

  @Override
  public void load(Source source, boolean resetPosition) {
    prepare(source, resetPosition, DrmSessionManager.DRM_UNSUPPORTED);
  }

  @Override
  public void load(Source source, ActionToken actionToken) throws UnsupportedDrmException {
    load(source, true, actionToken);
  }

  @Override
  public void load(Source source, boolean resetPosition, ActionToken actionToken)
      throws UnsupportedDrmException {
    prepare(source, resetPosition,
        actionToken != null ? buildDrmSessionManager(actionToken) : DrmSessionManager.DRM_UNSUPPORTED);
  }

  private void prepare(Source source, boolean resetPosition, DrmSessionManager drmSessionManager) {
    updateMuxStats(source);
    if (source.getMaxVideoWidth() > 0 && source.getMaxVideoHeight() > 0) {
      trackSelector.setParameters(trackSelector.buildUponParameters()
          .setMaxVideoSize(source.getMaxVideoWidth(), source.getMaxVideoHeight()));
    } else {
      trackSelector.setParameters(trackSelector.buildUponParameters().clearVideoSizeConstraints());
    }

    MediaSource mediaSource = buildMediaSource(source, drmSessionManager);
    if (source.getInitialPosition() != C.TIME_UNSET || source.getInitialWindowIndex() != 0) {
      player.setMediaSources(Collections.singletonList(mediaSource), source.getInitialWindowIndex(),
          source.getInitialPosition());
    } else {
      player.setMediaSource(mediaSource, resetPosition);
    }
    player.prepare();
  }

  private MediaSource buildMediaSource(Source source, DrmSessionManager drmSessionManager) {
    DataSource.Factory dataSourceFactory = new DefaultDataSourceFactory(context, httpDataSourceFactory);
    MediaSourceFactory mediaSourceFactory;
    switch (Util.inferContentType(source.getUri(), source.getExtension())) {
      case C.TYPE_DASH:
        mediaSourceFactory = new DashMediaSource.Factory(dataSourceFactory);
        break;
      case C.TYPE_HLS:
        mediaSourceFactory = new HlsMediaSource.Factory(dataSourceFactory);
        break;
      default:
        mediaSourceFactory = new ProgressiveMediaSource.Factory(dataSourceFactory);
    }
    MediaItem mediaItem = new MediaItem.Builder()
        .setUri(source.getUri())
        .setMediaId(source.getId())
        .setTag(source)
        .build();
    MediaSource mediaSource = mediaSourceFactory
        .setDrmSessionManager(drmSessionManager)
        .setLoadErrorHandlingPolicy(loadErrorHandlingPolicy)
        .createMediaSource(mediaItem);

    TextTrack[] textTracks = source.getTextTracks();
    if (textTracks == null || textTracks.length == 0) {
      return mediaSource;
    }
    SingleSampleMediaSource.Factory textSourceFactory = new SingleSampleMediaSource.Factory(dataSourceFactory)
        .setLoadErrorHandlingPolicy(loadErrorHandlingPolicy);
    MediaSource[] mediaSources = new MediaSource[textTracks.length + 1];
    mediaSources[0] = mediaSource;
    for (int i = 0; i < textTracks.length; i++) {
      TextTrack textTrack = textTracks[i];
      mediaSources[i + 1] = textSourceFactory.createMediaSource(new MediaItem.Subtitle(textTrack.getUri(),
          textTrack.getMimeType(), textTrack.getIsoCode(), 0, 0, textTrack.getName()), C.TIME_UNSET);
    }
    return new MergingMediaSource(mediaSources);
  }

  /**
   * The CDM of the token's scheme, with the licence asked from the token's licence server with its
   * headers, or, for a stored licence, the stored key set.
   */
  private DrmSessionManager buildDrmSessionManager(ActionToken actionToken) throws UnsupportedDrmException {
    UUID uuid = actionToken.getDrmScheme() != null ? Util.getDrmUuid(actionToken.getDrmScheme()) : null;
    if (uuid == null || !MediaDrm.isCryptoSchemeSupported(uuid)) {
      throw new UnsupportedDrmException(UnsupportedDrmException.REASON_UNSUPPORTED_SCHEME);
    }
    DefaultDrmSessionManager drmSessionManager = new DefaultDrmSessionManager.Builder()
        .setUuidAndExoMediaDrmProvider(uuid, FrameworkMediaDrm.DEFAULT_PROVIDER)
        .build(buildDrmCallback(actionToken));
    if (actionToken.getOfflineLicense() != null) {
      drmSessionManager.setMode(DefaultDrmSessionManager.MODE_PLAYBACK,
          Base64.decode(actionToken.getOfflineLicense(), Base64.DEFAULT));
    }
    return drmSessionManager;
  }

  HttpMediaDrmCallback buildDrmCallback(ActionToken actionToken) {
    HttpMediaDrmCallback drmCallback = new HttpMediaDrmCallback(actionToken.getLicensingServerUrl(),
        httpDataSourceFactory);
    for (Map.Entry<String, String> header : actionToken.getHeaders().entrySet()) {
      drmCallback.setKeyRequestProperty(header.getKey(), header.getValue());
    }
    return drmCallback;
  }

  /**
   * One Mux view per player: the first Source with Mux data starts it, later ones change its video,
   * and a Source without Mux data ends it.
   */
  private void updateMuxStats(Source source) {
    if (source.getMuxData() == null) {
      releaseMuxStats();
      return;
    }
    if (muxStats == null) {
      muxStats = new MuxStats(context, player, source.getMuxData(), source.getTitle());
      muxStats.setDeviceOrientation(context.getResources().getConfiguration().orientation);
      playerEventListener.setMuxStats(muxStats);
    } else {
      muxStats.videoChange(source.getMuxData(), source.getTitle());
    }
    muxStats.setStreamType(Util.inferContentType(source.getUri(), source.getExtension()));
    if (source.getVideoSurfaceView() != null) {
      muxStats.setVideoSurfaceView(source.getVideoSurfaceView());
    }
  }

  private void releaseMuxStats() {
    if (muxStats != null) {
      playerEventListener.removeMuxStats();
      muxStats.release();
      muxStats = null;
    }
  }

  @Override
  public void addAnalyticsListener(AnalyticsListener listener) {
    player.addAnalyticsListener(listener);
  }

  @Override
  public void removeAnalyticsListener(AnalyticsListener listener) {
    player.removeAnalyticsListener(listener);
  }

  public void addMetadataOutput(MetadataOutput output) {
    player.addMetadataOutput(output);
  }

  public void removeMetadataOutput(MetadataOutput output) {
    player.removeMetadataOutput(output);
  }

  @Override
  public DefaultTrackSelector getTrackSelector() {
    return trackSelector;
  }

  @Override
  public SimpleExoPlayer getSimpleExoPlayer() {
    return player;
  }

  @Override
  public Format getVideoFormat() {
    return player.getVideoFormat();
  }

  /**
   * The position within the DVR window of a stream position given in the window's time base.
   */
  @Override
  public long getDvrPosition(long streamPosition) {
    return Util.constrainValue(streamPosition, getStartPosition(), getEndPosition()) - getStartPosition();
  }

  /**
   * The start of the current window in wall-clock milliseconds, or 0 when it has none.
   */
  @Override
  public long getStartPosition() {
    Timeline timeline = player.getCurrentTimeline();
    if (timeline.isEmpty()) {
      return 0;
    }
    Timeline.Window window = timeline.getWindow(player.getCurrentWindowIndex(), new Timeline.Window());
    return window.windowStartTimeMs != C.TIME_UNSET ? window.windowStartTimeMs : 0;
  }

  @Override
  public long getEndPosition() {
    long duration = player.getDuration();
    return getStartPosition() + (duration != C.TIME_UNSET ? duration : 0);
  }

  @Override
  public void setHandleAudioBecomingNoisy(boolean handleAudioBecomingNoisy) {
    player.setHandleAudioBecomingNoisy(handleAudioBecomingNoisy);
  }

  @Override
  public void setAudioAttributes(AudioAttributes audioAttributes, boolean handleAudioFocus) {
    player.setAudioAttributes(audioAttributes, handleAudioFocus);
  }

  /**
   * Renders into the view (a SurfaceView or a TextureView) and gives it to Mux as the player view.
   */
  public void setVideoSurfaceView(View view) {
    if (view instanceof SurfaceView) {
      player.setVideoSurfaceView((SurfaceView) view);
    } else if (view instanceof TextureView) {
      player.setVideoTextureView((TextureView) view);
    }
    if (muxStats != null && view != null) {
      muxStats.setVideoSurfaceView(view);
    }
  }

  @Override
  public void setVideoSurfaceView(SurfaceView surfaceView) {
    player.setVideoSurfaceView(surfaceView);
  }

  @Override
  public void stop() {
    player.stop();
  }

  @Override
  public void stop(boolean reset) {
    player.stop(reset);
  }

  /**
   * Releases Mux and the player once; later calls do nothing.
   */
  @Override
  public void release() {
    if (released) {
      return;
    }
    released = true;
    releaseMuxStats();
    player.removeListener(playerEventListener);
    player.release();
  }

  @Override
  public Looper getApplicationLooper() {
    return player.getApplicationLooper();
  }

  @Override
  public void addListener(Player.EventListener listener) {
    player.addListener(listener);
  }

  @Override
  public void addListener(Player.Listener listener) {
    player.addListener(listener);
  }

  @Override
  public void removeListener(Player.EventListener listener) {
    player.removeListener(listener);
  }

  @Override
  public void removeListener(Player.Listener listener) {
    player.removeListener(listener);
  }

  @Override
  public void play() {
    player.play();
  }

  @Override
  public void pause() {
    player.pause();
  }

  @Override
  public void seekTo(long positionMs) {
    player.seekTo(positionMs);
  }

  @Override
  public void seekTo(int windowIndex, long positionMs) {
    player.seekTo(windowIndex, positionMs);
  }

  @Override
  public void setPlayWhenReady(boolean playWhenReady) {
    player.setPlayWhenReady(playWhenReady);
  }

  @Override
  public boolean getPlayWhenReady() {
    return player.getPlayWhenReady();
  }

  @Override
  public int getPlaybackState() {
    return player.getPlaybackState();
  }

  @Override
  public boolean isPlaying() {
    return player.isPlaying();
  }

  @Override
  public long getCurrentPosition() {
    return player.getCurrentPosition();
  }

  @Override
  public long getDuration() {
    return player.getDuration();
  }

  @Override
  public int getBufferedPercentage() {
    return player.getBufferedPercentage();
  }

  @Override
  public Timeline getCurrentTimeline() {
    return player.getCurrentTimeline();
  }

  @Override
  public int getCurrentWindowIndex() {
    return player.getCurrentWindowIndex();
  }

  @Override
  public int getCurrentPeriodIndex() {
    return player.getCurrentPeriodIndex();
  }

  @Override
  public TrackSelectionArray getCurrentTrackSelections() {
    return player.getCurrentTrackSelections();
  }

  @Override
  public boolean isCurrentWindowSeekable() {
    return player.isCurrentWindowSeekable();
  }

  @Override
  public void setMediaItems(List<MediaItem> mediaItems) {
    player.setMediaItems(mediaItems);
  }

  @Override
  public void setMediaItems(List<MediaItem> mediaItems, boolean resetPosition) {
    player.setMediaItems(mediaItems, resetPosition);
  }

  @Override
  public void setMediaItems(List<MediaItem> mediaItems, int startWindowIndex, long startPositionMs) {
    player.setMediaItems(mediaItems, startWindowIndex, startPositionMs);
  }

  @Override
  public void setMediaItem(MediaItem mediaItem) {
    player.setMediaItem(mediaItem);
  }

  @Override
  public void setMediaItem(MediaItem mediaItem, long startPositionMs) {
    player.setMediaItem(mediaItem, startPositionMs);
  }

  @Override
  public void setMediaItem(MediaItem mediaItem, boolean resetPosition) {
    player.setMediaItem(mediaItem, resetPosition);
  }

  @Override
  public void addMediaItem(MediaItem mediaItem) {
    player.addMediaItem(mediaItem);
  }

  @Override
  public void addMediaItem(int index, MediaItem mediaItem) {
    player.addMediaItem(index, mediaItem);
  }

  @Override
  public void addMediaItems(List<MediaItem> mediaItems) {
    player.addMediaItems(mediaItems);
  }

  @Override
  public void addMediaItems(int index, List<MediaItem> mediaItems) {
    player.addMediaItems(index, mediaItems);
  }

  @Override
  public void moveMediaItem(int currentIndex, int newIndex) {
    player.moveMediaItem(currentIndex, newIndex);
  }

  @Override
  public void moveMediaItems(int fromIndex, int toIndex, int newIndex) {
    player.moveMediaItems(fromIndex, toIndex, newIndex);
  }

  @Override
  public void removeMediaItem(int index) {
    player.removeMediaItem(index);
  }

  @Override
  public void removeMediaItems(int fromIndex, int toIndex) {
    player.removeMediaItems(fromIndex, toIndex);
  }

  @Override
  public void clearMediaItems() {
    player.clearMediaItems();
  }

  @Override
  public boolean isCommandAvailable(int command) {
    return player.isCommandAvailable(command);
  }

  @Override
  public Player.Commands getAvailableCommands() {
    return player.getAvailableCommands();
  }

  @Override
  public void prepare() {
    player.prepare();
  }

  @Override
  public int getPlaybackSuppressionReason() {
    return player.getPlaybackSuppressionReason();
  }

  @Override
  public ExoPlaybackException getPlayerError() {
    return player.getPlayerError();
  }

  @Override
  public ExoPlaybackException getPlaybackError() {
    return player.getPlaybackError();
  }

  @Override
  public void setRepeatMode(int repeatMode) {
    player.setRepeatMode(repeatMode);
  }

  @Override
  public int getRepeatMode() {
    return player.getRepeatMode();
  }

  @Override
  public void setShuffleModeEnabled(boolean shuffleModeEnabled) {
    player.setShuffleModeEnabled(shuffleModeEnabled);
  }

  @Override
  public boolean getShuffleModeEnabled() {
    return player.getShuffleModeEnabled();
  }

  @Override
  public boolean isLoading() {
    return player.isLoading();
  }

  @Override
  public void seekToDefaultPosition() {
    player.seekToDefaultPosition();
  }

  @Override
  public void seekToDefaultPosition(int windowIndex) {
    player.seekToDefaultPosition(windowIndex);
  }

  @Override
  public boolean hasPrevious() {
    return player.hasPrevious();
  }

  @Override
  public void previous() {
    player.previous();
  }

  @Override
  public boolean hasNext() {
    return player.hasNext();
  }

  @Override
  public void next() {
    player.next();
  }

  @Override
  public void setPlaybackParameters(PlaybackParameters playbackParameters) {
    player.setPlaybackParameters(playbackParameters);
  }

  @Override
  public void setPlaybackSpeed(float speed) {
    player.setPlaybackSpeed(speed);
  }

  @Override
  public PlaybackParameters getPlaybackParameters() {
    return player.getPlaybackParameters();
  }

  @Override
  public TrackGroupArray getCurrentTrackGroups() {
    return player.getCurrentTrackGroups();
  }

  @Override
  public List<Metadata> getCurrentStaticMetadata() {
    return player.getCurrentStaticMetadata();
  }

  @Override
  public MediaMetadata getMediaMetadata() {
    return player.getMediaMetadata();
  }

  @Override
  public Object getCurrentManifest() {
    return player.getCurrentManifest();
  }

  @Override
  public int getNextWindowIndex() {
    return player.getNextWindowIndex();
  }

  @Override
  public int getPreviousWindowIndex() {
    return player.getPreviousWindowIndex();
  }

  @Override
  public Object getCurrentTag() {
    return player.getCurrentTag();
  }

  @Override
  public MediaItem getCurrentMediaItem() {
    return player.getCurrentMediaItem();
  }

  @Override
  public int getMediaItemCount() {
    return player.getMediaItemCount();
  }

  @Override
  public MediaItem getMediaItemAt(int index) {
    return player.getMediaItemAt(index);
  }

  @Override
  public long getBufferedPosition() {
    return player.getBufferedPosition();
  }

  @Override
  public long getTotalBufferedDuration() {
    return player.getTotalBufferedDuration();
  }

  @Override
  public boolean isCurrentWindowDynamic() {
    return player.isCurrentWindowDynamic();
  }

  @Override
  public boolean isCurrentWindowLive() {
    return player.isCurrentWindowLive();
  }

  @Override
  public long getCurrentLiveOffset() {
    return player.getCurrentLiveOffset();
  }

  @Override
  public boolean isPlayingAd() {
    return player.isPlayingAd();
  }

  @Override
  public int getCurrentAdGroupIndex() {
    return player.getCurrentAdGroupIndex();
  }

  @Override
  public int getCurrentAdIndexInAdGroup() {
    return player.getCurrentAdIndexInAdGroup();
  }

  @Override
  public long getContentDuration() {
    return player.getContentDuration();
  }

  @Override
  public long getContentPosition() {
    return player.getContentPosition();
  }

  @Override
  public long getContentBufferedPosition() {
    return player.getContentBufferedPosition();
  }

  @Override
  public AudioAttributes getAudioAttributes() {
    return player.getAudioAttributes();
  }

  @Override
  public void setVolume(float volume) {
    player.setVolume(volume);
  }

  @Override
  public float getVolume() {
    return player.getVolume();
  }

  @Override
  public void clearVideoSurface() {
    player.clearVideoSurface();
  }

  @Override
  public void clearVideoSurface(Surface surface) {
    player.clearVideoSurface(surface);
  }

  @Override
  public void setVideoSurface(Surface surface) {
    player.setVideoSurface(surface);
  }

  @Override
  public void setVideoSurfaceHolder(SurfaceHolder surfaceHolder) {
    player.setVideoSurfaceHolder(surfaceHolder);
  }

  @Override
  public void clearVideoSurfaceHolder(SurfaceHolder surfaceHolder) {
    player.clearVideoSurfaceHolder(surfaceHolder);
  }

  @Override
  public void clearVideoSurfaceView(SurfaceView surfaceView) {
    player.clearVideoSurfaceView(surfaceView);
  }

  @Override
  public void setVideoTextureView(TextureView textureView) {
    player.setVideoTextureView(textureView);
  }

  @Override
  public void clearVideoTextureView(TextureView textureView) {
    player.clearVideoTextureView(textureView);
  }

  @Override
  public VideoSize getVideoSize() {
    return player.getVideoSize();
  }

  @Override
  public List<Cue> getCurrentCues() {
    return player.getCurrentCues();
  }

  @Override
  public DeviceInfo getDeviceInfo() {
    return player.getDeviceInfo();
  }

  @Override
  public int getDeviceVolume() {
    return player.getDeviceVolume();
  }

  @Override
  public boolean isDeviceMuted() {
    return player.isDeviceMuted();
  }

  @Override
  public void setDeviceVolume(int volume) {
    player.setDeviceVolume(volume);
  }

  @Override
  public void increaseDeviceVolume() {
    player.increaseDeviceVolume();
  }

  @Override
  public void decreaseDeviceVolume() {
    player.decreaseDeviceVolume();
  }

  @Override
  public void setDeviceMuted(boolean muted) {
    player.setDeviceMuted(muted);
  }

  @Override
  public void addAudioListener(AudioListener listener) {
    player.addAudioListener(listener);
  }

  @Override
  public void removeAudioListener(AudioListener listener) {
    player.removeAudioListener(listener);
  }

  @Override
  public void setAudioSessionId(int audioSessionId) {
    player.setAudioSessionId(audioSessionId);
  }

  @Override
  public int getAudioSessionId() {
    return player.getAudioSessionId();
  }

  @Override
  public void setAuxEffectInfo(AuxEffectInfo auxEffectInfo) {
    player.setAuxEffectInfo(auxEffectInfo);
  }

  @Override
  public void clearAuxEffectInfo() {
    player.clearAuxEffectInfo();
  }

  @Override
  public void setSkipSilenceEnabled(boolean skipSilenceEnabled) {
    player.setSkipSilenceEnabled(skipSilenceEnabled);
  }

  @Override
  public boolean getSkipSilenceEnabled() {
    return player.getSkipSilenceEnabled();
  }
}
