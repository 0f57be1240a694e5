/*
 * An immutable value for one tile: three strings fixed at construction and returned unchanged by
 * the getters. The URL and the texts are not checked, and null values are not rejected.
 */
package com.alletec.doris.ui.entity;

/**
 * A video offered in the more videos panel: thumbnail URL, title and subtitle.
 */
public class VideoTile {
    private final String thumbnailUrl;
    private final String title;
    private final String subtitle;

    public VideoTile(String thumbnailUrl, String title, String subtitle) {
        this.thumbnailUrl = thumbnailUrl;
        this.title = title;
        this.subtitle = subtitle;
    }

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

    public String getTitle() {
        return title;
    }

    public String getSubtitle() {
        return subtitle;
    }
}
