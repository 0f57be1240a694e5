// Stand-in for the Google Cast framework's CastStateListener (Google Play services cannot run here).
package com.google.android.gms.cast.framework;

public interface CastStateListener {
    void onCastStateChanged(int newState);
}
