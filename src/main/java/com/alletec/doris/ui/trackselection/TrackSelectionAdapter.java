/*
 * RecyclerView adapter whose rows are the TrackInfo list given to init. Until init is called the
 * lists are empty and nothing is shown. Each row is a single-choice CheckedTextView: a click calls
 * onTrackClicked, which subclasses may override, and then dismisses the popup. The track selector,
 * mapped track info and renderer indices kept from init are what onTrackClicked uses to change the
 * selection.
 */
package com.alletec.doris.ui.trackselection;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.PopupWindow;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.MappingTrackSelector.MappedTrackInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the tracks of one type in a popup; a click selects that track group on the track selector
 * and closes the popup.
 */
public abstract class TrackSelectionAdapter extends RecyclerView.Adapter<TrackSelectionAdapter.ViewHolder> {

    protected Context context;
    protected DefaultTrackSelector trackSelector;
    protected List<Integer> rendererIndices = new ArrayList<>();
    protected List<TrackInfo> tracks = new ArrayList<>();
    protected MappedTrackInfo mappedTrackInfo;
    protected PopupWindow popupWindow;
    protected int trackType;

    /**
     * Keeps the given lists by reference, not as copies, and redraws every row. trackSelector,
     * mappedTrackInfo and popupWindow must be non-null before any row is clicked, because the
     * click path uses them without checks.
     */
    public void init(Context context,
                     DefaultTrackSelector trackSelector,
                     List<Integer> rendererIndices,
                     List<TrackInfo> tracks,
                     MappedTrackInfo mappedTrackInfo,
                     PopupWindow popupWindow,
                     int trackType) {
        this.context = context;
        this.trackSelector = trackSelector;
        this.rendererIndices = rendererIndices;
        this.tracks = tracks;
        this.mappedTrackInfo = mappedTrackInfo;
        this.popupWindow = popupWindow;
        this.trackType = trackType;
        notifyDataSetChanged();
    }

    /**
     * Empties the rows and renderer indices but keeps the selector, mapped info and popup from the
     * last init.
     */
    public void clear() {
        rendererIndices = new ArrayList<>();
        tracks = new ArrayList<>();
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return tracks.size();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // The platform single-choice layout has a CheckedTextView as its root, which this cast and
        // the ViewHolder rely on.
        CheckedTextView view = (CheckedTextView) LayoutInflater.from(parent.getContext())
                .inflate(android.R.layout.simple_list_item_single_choice, parent, false);
        view.setTextColor(Color.WHITE);
        // Focusable so a row can take focus during key navigation.
        view.setFocusable(true);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        TrackInfo track = tracks.get(position);
        holder.textView.setText(track.getName());
        holder.textView.setChecked(track.isSelected());
        // The listener captures this position's TrackInfo and is replaced on every bind, so a
        // recycled holder always acts on the row it now shows. The selection is applied before the
        // popup closes.
        holder.textView.setOnClickListener(view -> {
            onTrackClicked(track);
            popupWindow.dismiss();
        });
    }

    /**
     * Plays the clicked track group in place of the renderers' current choice.
     */
    protected void onTrackClicked(TrackInfo track) {
        // Overrides are cleared and the renderers re-enabled for every renderer in the list, not
        // just the clicked one, so an earlier choice on another renderer is dropped.
        DefaultTrackSelector.ParametersBuilder parameters = trackSelector.buildUponParameters();
        for (int rendererIndex : rendererIndices) {
            parameters.clearSelectionOverrides(rendererIndex).setRendererDisabled(rendererIndex, false);
        }
        // Selects only track 0 of the clicked group. Example: a row with renderer 1 and group 2
        // overrides renderer 1 to group 2, track 0.
        parameters.setSelectionOverride(track.getRendererIndex(),
                mappedTrackInfo.getTrackGroups(track.getRendererIndex()),
                new DefaultTrackSelector.SelectionOverride(track.getGroupIndex(), 0));
        // Nothing changes in the player until the builder is passed here.
        trackSelector.setParameters(parameters);
    }

    /**
     * Holds the row's CheckedTextView, which is the item view itself.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        final CheckedTextView textView;

        ViewHolder(View itemView) {
            super(itemView);
            textView = (CheckedTextView) itemView;
        }
    }
}
