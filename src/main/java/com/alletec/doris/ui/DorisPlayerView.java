/*
 * Declares the controller, ad-marker, controller-timeout, ad-container and seek-increment
 * operations of a player view. ExoDorisPlayerView implements it and keeps its own fast-forward and
 * rewind increments.
 */
package com.alletec.doris.ui;

import android.view.ViewGroup;

import androidx.annotation.Nullable;

import com.google.android.exoplayer2.ControlDispatcher;

public interface DorisPlayerView {
    void hideController();

    void showController();

    void setControlDispatcher(ControlDispatcher controlDispatcher);

    void setExtraAdGroupMarkers(@Nullable long[] extraAdGroupTimesMs, @Nullable boolean[] extraPlayedAdGroups);

    void setControllerShowTimeoutMs(int controllerShowTimeoutMs);

    int getControllerShowTimeoutMs();

    ViewGroup getAdViewGroup();

    long getFastForwardIncrementMs();

    long getRewindIncrementMs();
}
