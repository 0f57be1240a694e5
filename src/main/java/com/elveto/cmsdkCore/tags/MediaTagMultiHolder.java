/*
 * Holds the result of a multi-media tag read: one entry per media item, each mapping a tag class
 * to counts. Each set of counts is the user's own value plus a list of value/count totals. These
 * types only carry data built elsewhere, and toString renders a set of counts as text.
 */
package com.elveto.cmsdkCore.tags;

import java.util.ArrayList;
import java.util.HashMap;

public class MediaTagMultiHolder extends BaseReadHolder {

    /**
     * The list passed in is stored as given, and getEntries returns that same list.
     */
    private ArrayList<MediaTagMultiEntry> resultItems;

    public MediaTagMultiHolder(ArrayList<MediaTagMultiEntry> items) {
        resultItems = items;
    }

    public ArrayList<MediaTagMultiEntry> getEntries() {
        return resultItems;
    }

    /**
     * Per-media result, keyed by media id, kind and a third-party id.
     */
    static public class MediaTagMultiEntry {
        private String mediaId;
        private String mediaKind;
        private String thirdPartyId;
        /**
         * Maps a tag class to its counts. It may be null, which getEntry handles.
         */
        private HashMap<String, MediaTagMultiCounts> data;

        public MediaTagMultiEntry(String mediaId, String mediaKind, String thirdPartyId, HashMap<String, MediaTagMultiCounts> data) {
            this.mediaId = mediaId;
            this.mediaKind = mediaKind;
            this.thirdPartyId = thirdPartyId;
            this.data = data;
        }

        public String getMediaId() {
            return mediaId;
        }

        public String getMediaKind() {
            return mediaKind;
        }

        public String getThirdPartyId() {
            return thirdPartyId;
        }

        public HashMap<String, MediaTagMultiCounts> getData() {
            return data;
        }

        // defaults to null
        public MediaTagMultiCounts getEntry(String tagClass) {
            if (data == null) {
                return null;
            } else {
                return data.get(tagClass);
            }
        }
    }

    static public class MediaTagMultiCounts {
        private int userValue;
        /**
         * Each item pairs a value with a count.
         */
        private ArrayList<MediaTagMultiTotalItem> values;

        public MediaTagMultiCounts(int userValue, ArrayList<MediaTagMultiTotalItem> values) {
            this.userValue = userValue;
            this.values = values;
        }

        public int getUserValue() {
            return userValue;
        }

        public ArrayList<MediaTagMultiTotalItem> getValues() {
            return values;
        }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();

            sb.append("userValue=");
            sb.append(userValue);

            sb.append(". totals=[");

            // A comma goes before every item except the first. With userValue 3 and items (5,2)
            // and (4,1), the text is userValue=3. totals=[5/2,4/1].
            int count = 0;

            for (MediaTagMultiTotalItem item : values) {
                if (count++ > 0) {
                    sb.append(",");
                }

                sb.append(item.value);
                sb.append("/");
                sb.append(item.count);
            }

            sb.append("]");

            return sb.toString();
        }
    }

    /**
     * One value with its count inside a MediaTagMultiCounts total list.
     */
    static public class MediaTagMultiTotalItem {
        private int value;
        private int count;

        public MediaTagMultiTotalItem(int value, int count) {
            this.value = value;
            this.count = count;
        }

        public int getValue() {
            return value;
        }

        public int getCount() {
            return count;
        }
    }
}
