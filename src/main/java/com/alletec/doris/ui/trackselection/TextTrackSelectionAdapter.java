/*
 * Adds an extra first row to the shared track list that turns text rendering off. init builds that
 * row before handing the list to the superclass. onTrackClicked tells that row apart from real
 * tracks by its unset renderer index.
 */
package com.alletec.doris.ui.trackselection;

import android.content.Context;
import android.widget.PopupWindow;

import com.alletec.doris.ui.R;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.MappingTrackSelector.MappedTrackInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * The subtitle list: a first row that turns subtitles off, then one row per text track group.
 */
public class TextTrackSelectionAdapter extends TrackSelectionAdapter {

    @Override
    public void init(Context context,
                     DefaultTrackSelector trackSelector,
                     List<Integer> rendererIndices,
                     List<TrackInfo> tracks,
                     MappedTrackInfo mappedTrackInfo,
                     PopupWindow popupWindow,
                     int trackType) {
        List<TrackInfo> rows = new ArrayList<>();
        // With no text tracks the list stays empty, so no off row is shown either.
        if (!tracks.isEmpty()) {
            boolean anySelected = false;
            for (TrackInfo track : tracks) {
                anySelected |= track.isSelected();
            }
            // The off row is checked only when no real track is. Example: tracks [en selected, fr]
            // give rows [off unchecked, en checked, fr].
            rows.add(new TrackInfo(C.INDEX_UNSET, C.INDEX_UNSET,
                    context.getString(R.string.exo_track_selection_none), !anySelected));
            rows.addAll(tracks);
        }
        super.init(context, trackSelector, rendererIndices, rows, mappedTrackInfo, popupWindow, trackType);
    }

    @Override
    protected void onTrackClicked(TrackInfo track) {
        // Real tracks keep the superclass behaviour, which clears the overrides and re-enables the
        // renderers before selecting the clicked group.
        if (track.getRendererIndex() != C.INDEX_UNSET) {
            super.onTrackClicked(track);
            return;
        }
        // The off row drops every override on this list's renderers and disables them. No text
        // renders until a real row is clicked, which re-enables them.
        DefaultTrackSelector.ParametersBuilder parameters = trackSelector.buildUponParameters();
        for (int rendererIndex : rendererIndices) {
            parameters.clearSelectionOverrides(rendererIndex).setRendererDisabled(rendererIndex, true);
        }
        trackSelector.setParameters(parameters);
    }
}
