/*
 * Extends the ExoPlayer Player contract with loading of a Source, optionally resetting position or
 * passing a DRM action token, and with access to the underlying ExoPlayer, its track selector,
 * analytics listeners, the current video format and DVR position mapping.
 */
package com.alletec.doris;

import com.telrorix.shield.drm.entity.ActionToken;
import com.alletec.doris.entity.Source;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.analytics.AnalyticsListener;
import com.google.android.exoplayer2.drm.UnsupportedDrmException;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;

public interface DorisPlayer extends Player {

  void load(Source source);
  void load(Source source, boolean resetPosition);
  /**
   * The overloads taking an ActionToken declare UnsupportedDrmException, so callers of protected
   * loads must handle a device without the needed DRM support.
   */
  void load(Source source, ActionToken actionToken) throws UnsupportedDrmException;
  void load(Source source, boolean resetPosition, ActionToken actionToken) throws UnsupportedDrmException;
  void addAnalyticsListener(AnalyticsListener listener);
  void removeAnalyticsListener(AnalyticsListener listener);
  DefaultTrackSelector getTrackSelector();
  SimpleExoPlayer getSimpleExoPlayer();
  Format getVideoFormat();

  /**
   * Converts a position in stream time to a position in the DVR window that getStartPosition and
   * getEndPosition bound.
   */
  long getDvrPosition(long streamPosition);
  long getStartPosition();
  long getEndPosition();
}
