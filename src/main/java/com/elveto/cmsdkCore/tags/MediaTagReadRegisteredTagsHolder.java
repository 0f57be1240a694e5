/*
 * Holds the list of tag names returned by a registered-tags read, stored as given.
 */
package com.elveto.cmsdkCore.tags;

import java.util.ArrayList;

public class MediaTagReadRegisteredTagsHolder extends BaseReadHolder {

    private ArrayList<String> tags;

    public MediaTagReadRegisteredTagsHolder(ArrayList<String> tags) {
        this.tags = tags;
    }

    public ArrayList<String> getTags() {
        return tags;
    }
}
