/*
 * Keeps one download as a Realm row. The download id, state, progress, expiry and offline licence
 * sit next to the asset's URL and metadata, with the enum and maps flattened to strings. Callers
 * set the image and subtitle JSON themselves. getImagesMap and getSubtitlesMap parse that JSON
 * back on every call, and toJson turns the whole row into JSON with those maps as nested objects.
 */
package com.telrorix.shield.downloads.entity;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import io.realm.RealmObject;

import java.util.Map;

/**
 * A stored download. The download state is kept as the enum's name and the image and subtitle files
 * (key to local path) as JSON, so that queries can match them.
 */
public class AssetData extends RealmObject {

    private String id;
    private String title;
    private String extra;
    private String url;
    private String localFileUri;
    private String language;
    private String quality;
    private Double downloadProgress;
    private Long expiryDate;
    private Long playTime;
    private String downloadId;
    /**
     * Holds DownloadState.name() or null, and is written only through setDownloadState.
     */
    private String downloadState;
    private String offlineLicense;
    /**
     * JSON text of a map from key to local path, or null when no images were set.
     */
    private String images;
    private String subtitles;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setExtra(String extra) {
        this.extra = extra;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setLocalFileUri(String localFileUri) {
        this.localFileUri = localFileUri;
    }

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public String getQuality() {
        return quality;
    }

    public void setQuality(String quality) {
        this.quality = quality;
    }

    public Double getDownloadProgress() {
        return downloadProgress;
    }

    public void setDownloadProgress(Double downloadProgress) {
        this.downloadProgress = downloadProgress;
    }

    public Long getExpiryDate() {
        return expiryDate;
    }

    public void setExpiryDate(Long expiryDate) {
        this.expiryDate = expiryDate;
    }

    public Long getPlayTime() {
        return playTime;
    }

    public void setPlayTime(Long playTime) {
        this.playTime = playTime;
    }

    public String getDownloadId() {
        return downloadId;
    }

    public void setDownloadId(String downloadId) {
        this.downloadId = downloadId;
    }

    public void setDownloadState(DownloadState downloadState) {
        // A null state clears the column instead of failing on name().
        this.downloadState = downloadState != null ? downloadState.name() : null;
    }

    public String getOfflineLicense() {
        return offlineLicense;
    }

    public void setOfflineLicense(String offlineLicense) {
        this.offlineLicense = offlineLicense;
    }

    public void setImages(String images) {
        this.images = images;
    }

    public void setSubtitles(String subtitles) {
        this.subtitles = subtitles;
    }

    public Map<String, String> getImagesMap() {
        // Parses anew on each call, so changes to the returned map are not written back; set new
        // JSON with setImages instead.
        return toMap(images);
    }

    public Map<String, String> getSubtitlesMap() {
        return toMap(subtitles);
    }

    /**
     * The fields as JSON, with the image and subtitle files as objects rather than strings.
     */
    public String toJson() {
        Gson gson = new Gson();
        // Gson serialises the declared fields, so images and subtitles first come out as plain
        // JSON strings.
        JsonObject json = gson.toJsonTree(this).getAsJsonObject();
        // add replaces the string member of the same name with the parsed tree. For example, the
        // text {"poster":"/p.jpg"} becomes a nested object with a poster member.
        json.add("images", gson.toJsonTree(getImagesMap()));
        json.add("subtitles", gson.toJsonTree(getSubtitlesMap()));
        return json.toString();
    }

    private static Map<String, String> toMap(String json) {
        // Null text gives a null map, not an empty one, so callers must check for null.
        return json == null ? null : new Gson().<Map<String, String>>fromJson(json, new TypeToken<Map<String, String>>() {
        }.getType());
    }
}
