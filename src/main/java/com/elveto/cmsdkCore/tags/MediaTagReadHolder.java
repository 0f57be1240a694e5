/*
 * Holds the result of reading one tag key across media items: the key, plus one entry per item
 * giving its id, kind, integer value and namespace.
 */
package com.elveto.cmsdkCore.tags;

import java.util.ArrayList;

public class MediaTagReadHolder extends BaseReadHolder {

    private String tagKey;
    private ArrayList<MediaTagReadEntry> entries;

    /**
     * The tagClass argument is stored as the key that getTagKey returns.
     */
    public MediaTagReadHolder(String tagClass, ArrayList<MediaTagReadEntry> items) {
        tagKey = tagClass;
        entries = items;
    }

    public String getTagKey() {
        return tagKey;
    }

    public ArrayList<MediaTagReadEntry> getEntries() {
        return entries;
    }

    static public class MediaTagReadEntry {
        /**
         * These fields are package-private, so other classes in this package can read them without
         * the getters.
         */
        String mediaId;
        String mediaKind;
        int tagValue;
        String namespace;

        public MediaTagReadEntry(String mediaId, String mediaKind, int tagValue, String namespace) {
            this.mediaId = mediaId;
            this.mediaKind = mediaKind;
            this.tagValue = tagValue;
            this.namespace = namespace;
        }

        public String getMediaId() {
            return mediaId;
        }

        public String getMediaKind() {
            return mediaKind;
        }

        public int getTagValue() {
            return tagValue;
        }

        public String getNamespace() {
            return namespace;
        }
    }
}
