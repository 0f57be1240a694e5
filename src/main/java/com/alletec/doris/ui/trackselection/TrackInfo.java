/*
 * Immutable row data. The renderer and group indices address a track group in the mapped track
 * info, the name is the text shown, and isSelected sets the row's check mark. A renderer index of
 * C.INDEX_UNSET marks the off row.
 */
package com.alletec.doris.ui.trackselection;

/**
 * One row of a track list: the track group it selects, its name and whether it is playing now.
 */
public class TrackInfo {
    private final int rendererIndex;
    private final int groupIndex;
    private final String name;
    private final boolean isSelected;

    public TrackInfo(int rendererIndex, int groupIndex, String name, boolean isSelected) {
        this.rendererIndex = rendererIndex;
        this.groupIndex = groupIndex;
        this.name = name;
        this.isSelected = isSelected;
    }

    public int getRendererIndex() {
        return rendererIndex;
    }

    public int getGroupIndex() {
        return groupIndex;
    }

    public String getName() {
        return name;
    }

    public boolean isSelected() {
        return isSelected;
    }
}
