/*
 * Carries the result of a consumption-state read as a list of entries, each pairing a media id and
 * kind with a playback location. The single-entry constructor wraps one entry in a new list. The
 * list constructor keeps the caller's list itself, so later changes to that list show through
 * getEntries.
 */
package com.elveto.cmsdkCore.consumption;

import java.util.ArrayList;

public class ConsumptionStateReadHolder {
    private ArrayList<ConsumptionStateReadEntry> entries;

    public ConsumptionStateReadHolder(ConsumptionStateReadEntry entry) {
        this.entries = new ArrayList<>();
        entries.add(entry);
    }

    public ConsumptionStateReadHolder(ArrayList<ConsumptionStateReadEntry> entries) {
        this.entries = entries;
    }

    public ArrayList<ConsumptionStateReadEntry> getEntries() {
        return entries;
    }

    public static class ConsumptionStateReadEntry {
        private String mediaId;
        private String mediaKind;
        private long location;

        public ConsumptionStateReadEntry(String mediaId, String mediaKind, long location) {
            this.mediaId = mediaId;
            this.mediaKind = mediaKind;
            // The location is stored multiplied by 1000, so an input of 12 reads back as 12000
            // from getLocation; inputs above Long.MAX_VALUE / 1000 wrap around under Java long
            // arithmetic.
            this.location = location * 1000;
        }

        public String getMediaId() {
            return mediaId;
        }

        public String getMediaKind() {
            return mediaKind;
        }

        public long getLocation() {
            return this.location;
        }
    }
}
