/*
 * An ArrayAdapter that shows each track as a checkable text row with the track's display name and
 * selected flag. It keeps the same list it was given, so the dialog can update selections on it
 * after clicks. initSelections runs after the adapter is attached: it checks the first selected
 * track and adds a blank footer.
 */
package com.telrorix.player;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.ListView;

import com.telrorix.video.R;

import java.util.List;

class TracksAdapter extends ArrayAdapter<DcePlayerModel.DceTrack> {

    private final List<DcePlayerModel.DceTrack> tracks;

    public TracksAdapter(Context context, List<DcePlayerModel.DceTrack> tracks) {
        // Passes resource 0 because getView inflates its own row layout.
        super(context, 0, tracks);

        this.tracks = tracks;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        DcePlayerModel.DceTrack track = getItem(position);

        // Check if an existing view is being reused, otherwise inflate the view
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.dce_player_settings_sublist_item, parent, false);
        }

        // The item layout's root must be a CheckedTextView, or this cast fails.
        CheckedTextView text = (CheckedTextView) convertView;
        text.setText(track.getDisplayName());
        text.setChecked(track.isSelected());

        return convertView;
    }

    public void initSelections(ListView list) {
        // Only the first selected track is checked, matching the list's single-choice mode.
        for (int i = 0; i < tracks.size(); i++) {
            if (tracks.get(i).isSelected()) {
                list.setItemChecked(i, true);
                break;
            }
        }

        // Skipped for an empty list, and when a footer already exists, so repeated calls on the
        // same list add only one.
        if (tracks.size() > 0 && list.getFooterViewsCount() == 0) {
            // Add an empty footer view, only once per list.
            list.addFooterView(new View(getContext()));
        }
    }

    public List<DcePlayerModel.DceTrack> getTracks() {
        return tracks;
    }
}
