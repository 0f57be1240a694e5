/*
 * Assembles a Source field by field, either from defaults given by a url and id or from an
 * existing Source to copy and change. Each setter and build pass a state check first, so a builder
 * yields a single Source and cannot be changed once build has run.
 */
package com.alletec.doris.entity;

import android.view.View;

import com.alletec.doris.analytics.MuxData;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.util.Assertions;

import java.util.Map;

public final class SourceBuilder {

  private String url;
  private String id;
  private String extension;
  private String title;
  private VideoType videoType;
  private boolean isLive;
  private MuxData muxData;
  private View videoSurfaceView;
  private String thumbnailUrl;
  private TextTrack[] textTracks;
  private boolean shouldPlayOffline;
  private int maxVideoWidth;
  private int maxVideoHeight;
  private int initialWindowIndex;
  private long initialPosition;
  private boolean buildCalled;

  public SourceBuilder(String url, String id) {
    // Defaults come from a throwaway Source so both constructors share the copy path: VOD, not
    // live, offline off, no optional fields, size limits 0 by 0, window 0 and position
    // C.TIME_UNSET.
    this(new Source(url, id, null, null, VideoType.VOD, false, null, null, null, null, false, 0, 0, 0, C.TIME_UNSET));
  }

  public SourceBuilder(Source source) {
    url = source.getUrl();
    id = source.getId();
    extension = source.getExtension();
    title = source.getTitle();
    videoType = source.getVideoType();
    isLive = source.isLive();
    muxData = source.getMuxData();
    videoSurfaceView = source.getVideoSurfaceView();
    thumbnailUrl = source.getThumbnailUrl();
    // The copy shares the text track array with the given Source.
    textTracks = source.getTextTracks();
    shouldPlayOffline = source.shouldPlayOffline();
    maxVideoWidth = source.getMaxVideoWidth();
    maxVideoHeight = source.getMaxVideoHeight();
    initialWindowIndex = source.getInitialWindowIndex();
    initialPosition = source.getInitialPosition();

    // A copied builder is always fresh, whatever state the source's builder was in.
    buildCalled = false;
  }

  public SourceBuilder setUrl(String url) {
    Assertions.checkState(!buildCalled);
    this.url = url;
    return this;
  }

  public SourceBuilder setId(String id) {
    Assertions.checkState(!buildCalled);
    this.id = id;
    return this;
  }

  public SourceBuilder setExtension(String extension) {
    Assertions.checkState(!buildCalled);
    this.extension = extension;
    return this;
  }

  public SourceBuilder setTitle(String title) {
    Assertions.checkState(!buildCalled);
    this.title = title;
    return this;
  }

  public SourceBuilder setVideoType(VideoType videoType) {
    Assertions.checkState(!buildCalled);
    this.videoType = videoType;
    return this;
  }

  public SourceBuilder setIsLive(boolean isLive) {
    Assertions.checkState(!buildCalled);
    this.isLive = isLive;
    return this;
  }

  public SourceBuilder setMuxData(Map<String, Object> muxDataMap, View videoSurfaceView) {
    Assertions.checkState(!buildCalled);
    // A null map leaves both Mux data and the view as they were; the view is stored only with a
    // map.
    if (muxDataMap != null) {
      this.muxData = new MuxData(muxDataMap);
      this.videoSurfaceView = videoSurfaceView;
    }
    return this;
  }

  public SourceBuilder setThumbnailUrl(String thumbnailUrl) {
    Assertions.checkState(!buildCalled);
    this.thumbnailUrl = thumbnailUrl;
    return this;
  }

  public SourceBuilder setTextTracks(TextTrack[] textTracks) {
    Assertions.checkState(!buildCalled);
    this.textTracks = textTracks;
    return this;
  }

  public SourceBuilder setShouldPlayOffline(boolean shouldPlayOffline) {
    Assertions.checkState(!buildCalled);
    this.shouldPlayOffline = shouldPlayOffline;
    return this;
  }

  /**
   * Width and height are set as a pair, so one cannot change without the other.
   */
  public SourceBuilder setMaxVideoSize(int maxVideoWidth, int maxVideoHeight) {
    Assertions.checkState(!buildCalled);
    this.maxVideoWidth = maxVideoWidth;
    this.maxVideoHeight = maxVideoHeight;
    return this;
  }

  public SourceBuilder setInitialWindowIndex(int initialWindowIndex) {
    Assertions.checkState(!buildCalled);
    this.initialWindowIndex = initialWindowIndex;
    return this;
  }

  /**
   * Stored as the initial position; C.TIME_UNSET remains when this is never called.
   */
  public SourceBuilder setInitialPlaybackPosition(long initialPosition) {
    Assertions.checkState(!buildCalled);
    this.initialPosition = initialPosition;
    return this;
  }

  public Source build() {
    Assertions.checkState(!buildCalled);
    // Set before building so any later setter or build fails its state check.
    buildCalled = true;
    return new Source(this.url, this.id, this.extension, this.title, this.videoType, this.isLive,
        this.muxData, this.videoSurfaceView, this.thumbnailUrl, this.textTracks, this.shouldPlayOffline,
        this.maxVideoWidth, this.maxVideoHeight, this.initialWindowIndex, this.initialPosition);
  }
}
