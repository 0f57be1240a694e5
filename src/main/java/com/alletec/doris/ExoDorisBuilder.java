/*
 * Builds one ExoDoris, starting from defaults of playWhenReady true and user agent "ExoDoris" and
 * passing the context, flag and agent to its constructor. A builder is single use: once build has
 * run, the state check rejects any further setter or a second build.
 */
package com.alletec.doris;

import android.content.Context;

import com.google.android.exoplayer2.util.Assertions;

/** A builder for {@link ExoDoris} instances. */
public final class ExoDorisBuilder {

  private final Context context;
  private boolean playWhenReady;
  private String userAgent;
  /**
   * Set by build and checked by each setter and by build itself.
   */
  private boolean buildCalled;

  public ExoDorisBuilder(Context context) {
    this.context = context;
    playWhenReady = true;
    userAgent = "ExoDoris";
    buildCalled = false;
  }

  public ExoDorisBuilder setPlayWhenReady(boolean playWhenReady) {
    Assertions.checkState(!buildCalled);
    this.playWhenReady = playWhenReady;
    return this;
  }

  public ExoDorisBuilder setUserAgent(String userAgent) {
    Assertions.checkState(!buildCalled);
    this.userAgent = userAgent;
    return this;
  }

  public ExoDoris build() {
    Assertions.checkState(!buildCalled);
    buildCalled = true;
    return new ExoDoris(context, playWhenReady, userAgent);
  }
}
