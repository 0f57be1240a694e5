/*
 * Reads and changes the player's speed and its audio and text selection for a settings screen.
 * Speed is exchanged as an index into PLAYBACK_SPEEDS. Tracks are exchanged as DceTrack lists,
 * built fresh on each get from the track selector's current mapped track info. The caller changes
 * the selected flags in a list and writes it back with the matching set call. Annotation state and
 * the live flag are delegated to Settings. A null player or track selector makes the related
 * features report nothing instead of failing.
 */
package com.telrorix.player;

import com.telrorix.player.translations.DiceLocalizedStrings;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.source.TrackGroup;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.MappingTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelection;

import java.util.ArrayList;
import java.util.List;

/**
 * What the settings dialog shows and changes: playback speed, audio tracks, subtitles (with an
 * "off" entry) and the annotations switch. Tracks are read from the track selector's current
 * mapping and applied as its selection overrides.
 */
public class DcePlayerModel {

    /**
     * Supplied by the owner. isLive decides whether speed may change, and annotation state lives
     * there, not in the model.
     */
    public interface Settings {
        boolean areAnnotationsEnabled();

        boolean isLive();

        void enableAnnotations(boolean enable);
    }

    /**
     * In the order of the speed buttons in dce_player_settings_main.
     */
    private static final float[] PLAYBACK_SPEEDS = {0.5f, 1f, 1.5f, 2f};
    /**
     * The index of 1f in PLAYBACK_SPEEDS, used whenever the current speed cannot be matched.
     */
    private static final int NORMAL_SPEED_INDEX = 1;

    /**
     * One selectable track. The name is the track's language code; the off entry has none.
     */
    public static class DceTrack {
        private final String name;
        private final CharSequence displayName;
        /**
         * groupIndex and trackIndex address the track inside its renderer's TrackGroupArray. Both
         * are C.INDEX_UNSET for the off entry and for selectedOf's placeholder. selected is the
         * only mutable field: callers flip it and pass the list to a set method.
         */
        private final int groupIndex;
        private final int trackIndex;
        private boolean selected;

        DceTrack(String name, CharSequence displayName, int groupIndex, int trackIndex, boolean selected) {
            this.name = name;
            this.displayName = displayName;
            this.groupIndex = groupIndex;
            this.trackIndex = trackIndex;
            this.selected = selected;
        }

        public String getName() {
            return name;
        }

        public CharSequence getDisplayName() {
            return displayName;
        }

        public boolean isSelected() {
            return selected;
        }

        public void setSelected(boolean selected) {
            this.selected = selected;
        }

        /**
         * True for both the off entry and the empty placeholder, so passing either back turns the
         * renderer off.
         */
        boolean isOff() {
            return groupIndex == C.INDEX_UNSET;
        }
    }

    private final Player player;
    private final DefaultTrackSelector trackSelector;
    private final Settings settings;

    public DcePlayerModel(Player player, DefaultTrackSelector trackSelector, Settings settings) {
        this.player = player;
        this.trackSelector = trackSelector;
        this.settings = settings;
    }

    /**
     * True when the settings screen has anything to show. Each call rebuilds the track lists from
     * the current mapping.
     */
    public boolean customizable() {
        return variativePlaybackSpeed() || areAudioTracksAvailable() || areSubtitlesAvailable();
    }

    /**
     * Speed is offered only with a player and a non-live stream. The track selector is not
     * consulted.
     */
    public boolean variativePlaybackSpeed() {
        return player != null && !settings.isLive();
    }

    public int getPlaybackSpeed() {
        if (player == null) {
            return NORMAL_SPEED_INDEX;
        }
        // Floats are compared exactly, so only a speed set from this table matches. A speed such
        // as 1.25 matches no entry and reports the normal index.
        float speed = player.getPlaybackParameters().speed;
        for (int i = 0; i < PLAYBACK_SPEEDS.length; i++) {
            if (PLAYBACK_SPEEDS[i] == speed) {
                return i;
            }
        }
        return NORMAL_SPEED_INDEX;
    }

    public void setPlaybackSpeed(int index) {
        // Out-of-range indices and a missing player are ignored without error. Example: index 2
        // sets 1.5x.
        if (player != null && index >= 0 && index < PLAYBACK_SPEEDS.length) {
            player.setPlaybackParameters(new PlaybackParameters(PLAYBACK_SPEEDS[index]));
        }
    }

    public ArrayList<DceTrack> getAudioTracks() {
        return getTracks(C.TRACK_TYPE_AUDIO);
    }

    public void setAudioTracks(List<DceTrack> tracks) {
        applyTracks(C.TRACK_TYPE_AUDIO, tracks);
    }

    public boolean areAudioTracksAvailable() {
        // Builds the whole audio list only to test whether it is empty.
        return !getAudioTracks().isEmpty();
    }

    public DceTrack getSelectedAudioTrack() {
        // Gives the first selected audio track, otherwise the first track, otherwise an unselected
        // placeholder.
        return selectedOf(getAudioTracks());
    }

    public List<DceTrack> getSubtitles() {
        ArrayList<DceTrack> tracks = getTracks(C.TRACK_TYPE_TEXT);
        boolean anySelected = false;
        for (DceTrack track : tracks) {
            anySelected |= track.isSelected();
        }
        // The off entry is inserted at index 0 and is selected only when no text track is.
        // Example: [en, fr selected] becomes [off unselected, en, fr selected]. getTracks returns
        // a new list, so the insert affects only this result.
        tracks.add(0, new DceTrack(null, DiceLocalizedStrings.getInstance()
                .string(DiceLocalizedStrings.StringId.player_settings_subtitles_selection_off),
                C.INDEX_UNSET, C.INDEX_UNSET, !anySelected));
        return tracks;
    }

    public void setSubtitles(List<DceTrack> tracks) {
        applyTracks(C.TRACK_TYPE_TEXT, tracks);
    }

    public boolean areSubtitlesAvailable() {
        // Tests the real text tracks rather than getSubtitles, because the off entry would make
        // that list never empty.
        return !getTracks(C.TRACK_TYPE_TEXT).isEmpty();
    }

    public DceTrack getSelectedSubtitlesTrack() {
        // Built from getSubtitles, so when no text track is selected the off entry comes back.
        return selectedOf(getSubtitles());
    }

    public boolean areAnnotationsEnabled() {
        return settings.areAnnotationsEnabled();
    }

    public void enableAnnotations(boolean enable) {
        settings.enableAnnotations(enable);
    }

    /**
     * Returns the first selected entry, otherwise the first entry. For an empty list it returns a
     * new unselected placeholder, so callers never get null.
     */
    private static DceTrack selectedOf(List<DceTrack> tracks) {
        for (DceTrack track : tracks) {
            if (track.isSelected()) {
                return track;
            }
        }
        return tracks.isEmpty() ? new DceTrack(null, "", C.INDEX_UNSET, C.INDEX_UNSET, false) : tracks.get(0);
    }

    /**
     * Takes the first renderer of the type. Further renderers of the same type are never listed or
     * changed.
     */
    private int getRendererIndex(MappingTrackSelector.MappedTrackInfo info, int trackType) {
        for (int i = 0; i < info.getRendererCount(); i++) {
            if (info.getRendererType(i) == trackType) {
                return i;
            }
        }
        return C.INDEX_UNSET;
    }

    private ArrayList<DceTrack> getTracks(int trackType) {
        ArrayList<DceTrack> tracks = new ArrayList<>();
        // A missing selector or an absent mapping gives an empty list.
        MappingTrackSelector.MappedTrackInfo info = trackSelector != null ? trackSelector.getCurrentMappedTrackInfo() : null;
        int rendererIndex = info != null ? getRendererIndex(info, trackType) : C.INDEX_UNSET;
        if (rendererIndex == C.INDEX_UNSET) {
            return tracks;
        }
        TrackGroupArray groups = info.getTrackGroups(rendererIndex);
        DefaultTrackSelector.Parameters parameters = trackSelector.getParameters();
        // A track counts as selected by the first rule that applies. A disabled renderer selects
        // nothing. An override selects the tracks it names. Otherwise the player's current
        // selection decides.
        DefaultTrackSelector.SelectionOverride override = parameters.getSelectionOverride(rendererIndex, groups);
        boolean disabled = parameters.getRendererDisabled(rendererIndex);
        // The current selection is null when the renderer plays nothing, which leaves every track
        // unselected.
        TrackSelection current = player != null ? player.getCurrentTrackSelections().get(rendererIndex) : null;
        for (int g = 0; g < groups.length; g++) {
            TrackGroup group = groups.get(g);
            for (int t = 0; t < group.length; t++) {
                Format format = group.getFormat(t);
                boolean selected;
                if (disabled) {
                    selected = false;
                } else if (override != null) {
                    selected = override.groupIndex == g && override.containsTrack(t);
                } else {
                    // The group is tested with ==, so it must be the same object as in the
                    // player's selection. indexOf gives C.INDEX_UNSET for tracks of the group that
                    // the selection does not include.
                    selected = current != null && current.getTrackGroup() == group && current.indexOf(t) != C.INDEX_UNSET;
                }
                // The format's label is used when present. Otherwise
                // DiceLocalizedStrings.getLangDisplayName is given the language code, which may be
                // null.
                CharSequence displayName = format.label != null ? format.label
                        : DiceLocalizedStrings.getLangDisplayName(format.language);
                // Every track of every group becomes its own entry, so a group of three tracks
                // gives three entries. A missing language is stored as an empty name.
                tracks.add(new DceTrack(format.language != null ? format.language : "", displayName, g, t, selected));
            }
        }
        return tracks;
    }

    /**
     * The first selected track becomes the renderer's override; the selected off entry, or no
     * selection, turns the renderer off.
     */
    private void applyTracks(int trackType, List<DceTrack> tracks) {
        MappingTrackSelector.MappedTrackInfo info = trackSelector != null ? trackSelector.getCurrentMappedTrackInfo() : null;
        int rendererIndex = info != null ? getRendererIndex(info, trackType) : C.INDEX_UNSET;
        if (rendererIndex == C.INDEX_UNSET) {
            return;
        }
        // Only the first selected entry counts. Later selected entries are ignored.
        DceTrack selected = null;
        for (DceTrack track : tracks) {
            if (track.isSelected()) {
                selected = track;
                break;
            }
        }
        // This renderer's overrides are cleared first, so at most one override remains.
        DefaultTrackSelector.ParametersBuilder builder = trackSelector.buildUponParameters()
                .clearSelectionOverrides(rendererIndex);
        // Turning off disables the whole renderer rather than only clearing the override. Choosing
        // a real track later re-enables it.
        if (selected == null || selected.isOff()) {
            builder.setRendererDisabled(rendererIndex, true);
        } else {
            // Overrides to one track. Example: an entry with groupIndex 1 and trackIndex 2 plays
            // track 2 of group 1.
            builder.setRendererDisabled(rendererIndex, false)
                    .setSelectionOverride(rendererIndex, info.getTrackGroups(rendererIndex),
                            new DefaultTrackSelector.SelectionOverride(selected.groupIndex, selected.trackIndex));
        }
        // The change takes effect only here. A later getTracks sees it through getParameters.
        trackSelector.setParameters(builder);
    }
}
