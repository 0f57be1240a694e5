// Stand-in for Mux's SDK (not served): the orientations a view reports.
package com.mux.stats.sdk.core;

public enum MuxSDKViewOrientation {
    PORTRAIT,
    LANDSCAPE
}
