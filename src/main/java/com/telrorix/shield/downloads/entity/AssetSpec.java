/*
 * Describes an asset to download as a value whose fields are set once in the constructor and only
 * read through getters. The image and subtitle maps are stored as passed, not copied. A caller
 * that later changes its map therefore changes this spec too.
 */
package com.telrorix.shield.downloads.entity;

import com.telrorix.shield.drm.entity.ActionToken;

import java.util.Map;

/**
 * What to download for one asset: its media URL, the image and subtitle files (key to URL) and the
 * DRM token, if any.
 */
public class AssetSpec {

    private final String id;
    private final String url;
    private final String title;
    private final String extraData;
    private final Map<String, String> images;
    private final Map<String, String> subtitles;
    /**
     * Null when the asset comes with no DRM token.
     */
    private final ActionToken actionToken;

    public AssetSpec(String id, String url, String title, String extraData, Map<String, String> images,
                     Map<String, String> subtitles, ActionToken actionToken) {
        this.id = id;
        this.url = url;
        this.title = title;
        this.extraData = extraData;
        this.images = images;
        this.subtitles = subtitles;
        this.actionToken = actionToken;
    }

    public String getId() {
        return id;
    }

    public String getUrl() {
        return url;
    }

    public String getTitle() {
        return title;
    }

    public String getExtraData() {
        return extraData;
    }

    public Map<String, String> getImages() {
        return images;
    }

    public Map<String, String> getSubtitles() {
        return subtitles;
    }

    public ActionToken getActionToken() {
        return actionToken;
    }
}
