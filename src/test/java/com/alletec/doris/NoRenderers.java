/*
 * Turns off renderers 0 through 9 on a DefaultTrackSelector by rebuilding its parameters. It
 * returns the same selector, so the call can wrap an argument.
 */
package com.alletec.doris;

import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;

/**
 * Disables every renderer of a player's track selector. With no renderer the player keeps the
 * test's clock and moves only as the test idles; Robolectric's audio track would otherwise play a
 * whole file out in a moment, sooner on a slow machine.
 */
public final class NoRenderers {
    private NoRenderers() {
    }

    public static <T extends DefaultTrackSelector> T on(T selector) {
        DefaultTrackSelector.ParametersBuilder parameters = selector.buildUponParameters();
        // Only indexes 0 to 9 are covered; a renderer at index 10 or above keeps its setting.
        for (int i = 0; i < 10; i++) {
            parameters.setRendererDisabled(i, true);
        }
        // The built parameters take effect only once they are set back on the selector.
        selector.setParameters(parameters);
        return selector;
    }
}
