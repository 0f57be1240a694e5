package com.alletec.doris.ui.trackselection;

/**
 * The audio language list: one row per audio track group.
 */
public class AudioTrackSelectionAdapter extends TrackSelectionAdapter {
}
