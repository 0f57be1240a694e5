/*
 * Holds a playlist as a list of items, the index of the current item and an optional trailing
 * loading row, and tells one registered listener when the current index changes or the list should
 * scroll. calculateUpdateInfo compares two instances position by position and returns the indexes
 * a list view would add, remove or refresh. The current index is set either through setCurrent,
 * which always notifies, or through setCurrentIfNotSet, which only fills in the sentinel and stays
 * silent.
 */
package com.telrorix.player.entity;

import java.util.ArrayList;
import java.util.List;

public class PlayListData {

    /**
     * Sentinel meaning no current item; setCurrentIfNotSet replaces the index only while it still
     * holds this value.
     */
    public static int UNDEFINED_CURRENT_INDEX = -1001;

    public interface PlayListDataListener {
        public void onCurrentChanged(int oldCurrent, int newCurrent);
        public void onScrollToPosition(int position);
    }

    private List<PlayListItem> data;
    private int current;
    private boolean hasMore;
    private PlayListDataListener listener;

    /**
     * The given list is stored, not copied, so when hasMore is true the loading row is appended to
     * the caller's own list and is counted by getSize and calculateUpdateInfo like any other item.
     */
    public PlayListData(List<PlayListItem> data, int current, boolean hasMore) {
        this.data = data;
        this.current = current;
        this.hasMore = hasMore;
        if (this.hasMore) {
            this.data.add(new PlayListItem("LOADING", VideoType.LOADING_INDICATOR, null, null, -1,0));
        }
    }

    public PlayListDataUpdateInfo calculateUpdateInfo(PlayListData newData) {
        List<Integer> addedIndexes = new ArrayList<>();
        List<Integer> removedIndexes = new ArrayList<>();
        List<Integer> updatedIndexes = new ArrayList<>();
        if (newData.data == null) {
            return new PlayListDataUpdateInfo(addedIndexes, removedIndexes, updatedIndexes);
        }
        if (this.data == null) {
            for (int i = 0; i < newData.data.size(); i++) {
                addedIndexes.add(i);
            }
            return new PlayListDataUpdateInfo(addedIndexes, removedIndexes, updatedIndexes);
        }
        // Positions are compared, not ids, so inserting one item at the front of a three-item list
        // marks indexes 0 to 2 as updated and 3 as added.
        int i = 0;
        while (i < this.data.size() && newData.data.size() > i) {
            // The static type is PlayListItem, so this calls PlayListItem.equals(PlayListItem),
            // which compares every field.
            if (!this.data.get(i).equals(newData.data.get(i))) {
                updatedIndexes.add(i);
            }
            i++;
        }
        // Example: an old size of 3 and a new size of 5 add 3 and 4; an old size of 5 and a new
        // size of 3 remove 3 and 4.
        int sizeDiff = newData.data.size() - this.data.size();
        if (sizeDiff > 0) {
            for (int j = this.data.size(); j < newData.data.size(); j++) {
                addedIndexes.add(j);
            }
        } else if (sizeDiff < 0) {
            for (int j = newData.data.size(); j < this.data.size(); j++) {
                removedIndexes.add(j);
            }
        }
        PlayListDataUpdateInfo updateInfo = new PlayListDataUpdateInfo(addedIndexes, removedIndexes, updatedIndexes);
        return updateInfo;
    }

    public PlayListItem getElement(int position) {
        return data.get(position);
    }

    public int getSize() {
        return data != null ? data.size() : 0;
    }

    public int getCurrent() {
        return current;
    }

    /**
     * Takes the value only while no current index is set, without notifying the listener.
     */
    public void setCurrentIfNotSet(int newCurrent) {
        if (this.current == UNDEFINED_CURRENT_INDEX) {
            this.current = newCurrent;
        }
    }

    public void setCurrent(int current) {
        int oldCurrent = this.current;
        this.current = current;
        if (listener != null) {
            listener.onCurrentChanged(oldCurrent, current);
        }
    }

    public void scrollListToPosition(int position) {
        if (listener != null) {
            listener.onScrollToPosition(position);
        }
    }

    /**
     * Keeps a single listener; a later call replaces the earlier one, and null turns callbacks
     * off.
     */
    public void register(PlayListDataListener listener) {
        this.listener = listener;
    }

    public class PlayListDataUpdateInfo {
        public List<Integer> addedIndexes;
        public List<Integer> removedIndexes;
        public List<Integer> updatedIndexes;
        public PlayListDataUpdateInfo(List<Integer> added, List<Integer> removed, List<Integer> updated){
            this.addedIndexes = added;
            this.removedIndexes = removed;
            this.updatedIndexes = updated;
        }
    }
}
