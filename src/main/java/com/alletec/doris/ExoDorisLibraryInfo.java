/*
 * Reads the host app's versionName through the package manager, with flags 0 since only the name
 * is needed, and falls back to the ExoPlayer version string when the name is null or the package
 * lookup fails.
 */
package com.alletec.doris;

import android.content.Context;
import android.content.pm.PackageManager;

import com.google.android.exoplayer2.ExoPlayerLibraryInfo;

/**
 * Version of the player library. The library ships inside the app, so its version is the app's;
 * the ExoPlayer version stands in when the package can't be read.
 */
public final class ExoDorisLibraryInfo {

  private final Context context;

  public ExoDorisLibraryInfo(Context context) {
    this.context = context;
  }

  public String getVersion() {
    try {
      String versionName = context.getPackageManager()
          .getPackageInfo(context.getPackageName(), 0).versionName;
      return versionName != null ? versionName : ExoPlayerLibraryInfo.VERSION;
    } catch (PackageManager.NameNotFoundException e) {
      return ExoPlayerLibraryInfo.VERSION;
    }
  }
}
