/*
 * Adds nothing to DefaultTrackNameProvider. The constructor only passes the Resources on, so names
 * come from the superclass unchanged.
 */
package com.alletec.doris.ui.trackselection;

import android.content.res.Resources;

import com.google.android.exoplayer2.ui.DefaultTrackNameProvider;

/**
 * Names the tracks of the subtitle and audio language lists; ExoPlayer's default provider does the
 * work.
 */
public class ExoDorisTrackNameProvider extends DefaultTrackNameProvider {

    public ExoDorisTrackNameProvider(Resources resources) {
        super(resources);
    }
}
