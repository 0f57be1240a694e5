/*
 * Holds the settings for one playback item: where to fetch it, how to label and monitor it, text
 * tracks, size limits and where playback starts. Values are fixed through the package-private
 * constructor, which SourceBuilder calls, and read only through getters.
 */
package com.alletec.doris.entity;

import android.net.Uri;
import android.view.View;

import com.alletec.doris.analytics.MuxData;

public class Source {

  private final String url;
  private final String id;
  private final String extension;
  private final String title;
  private final VideoType videoType;
  private final boolean isLive;
  private final MuxData muxData;
  /**
   * Stored by SourceBuilder only together with Mux data.
   */
  private final View videoSurfaceView;
  private final String thumbnailUrl;
  private final TextTrack[] textTracks;
  private final boolean shouldPlayOffline;
  /**
   * Zero unless set through the builder, which uses 0 for both limits.
   */
  private final int maxVideoWidth;
  private final int maxVideoHeight;
  private final int initialWindowIndex;
  /**
   * C.TIME_UNSET when the builder was given no starting position.
   */
  private final long initialPosition;

  /**
   * Package-private, so code outside the package gets instances from SourceBuilder.
   */
  Source(String url, String id, String extension, String title, VideoType videoType, boolean isLive,
      MuxData muxData, View videoSurfaceView, String thumbnailUrl, TextTrack[] textTracks,
      boolean shouldPlayOffline, int maxVideoWidth, int maxVideoHeight, int initialWindowIndex,
      long initialPosition) {
    this.url = url;
    this.id = id;
    this.extension = extension;
    this.title = title;
    this.videoType = videoType;
    this.isLive = isLive;
    this.muxData = muxData;
    this.videoSurfaceView = videoSurfaceView;
    this.thumbnailUrl = thumbnailUrl;
    this.textTracks = textTracks;
    this.shouldPlayOffline = shouldPlayOffline;
    this.maxVideoWidth = maxVideoWidth;
    this.maxVideoHeight = maxVideoHeight;
    this.initialWindowIndex = initialWindowIndex;
    this.initialPosition = initialPosition;
  }

  public String getUrl() {
    return url;
  }

  /**
   * Parses the stored string anew on each call.
   */
  public Uri getUri() {
    return Uri.parse(url);
  }

  public String getId() {
    return id;
  }

  public String getExtension() {
    return extension;
  }

  public String getTitle() {
    return title;
  }

  public VideoType getVideoType() {
    return videoType;
  }

  public boolean isLive() {
    return isLive;
  }

  public MuxData getMuxData() {
    return muxData;
  }

  public View getVideoSurfaceView() {
    return videoSurfaceView;
  }

  public String getThumbnailUrl() {
    return thumbnailUrl;
  }

  /**
   * Returns the stored array itself, so element changes made through it are seen by this Source.
   */
  public TextTrack[] getTextTracks() {
    return textTracks;
  }

  public boolean shouldPlayOffline() {
    return shouldPlayOffline;
  }

  public int getMaxVideoWidth() {
    return maxVideoWidth;
  }

  public int getMaxVideoHeight() {
    return maxVideoHeight;
  }

  public int getInitialWindowIndex() {
    return initialWindowIndex;
  }

  public long getInitialPosition() {
    return initialPosition;
  }
}
