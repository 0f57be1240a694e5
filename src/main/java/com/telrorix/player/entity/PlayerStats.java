/*
 * Snapshot of playback figures for one source, such as position, buffering, surface and video
 * sizes, transfer totals and dropped frames. The constructor fills every field, and there are no
 * setters. toJson writes the snapshot as indented JSON under the serialized names, and fromJson or
 * fromMap rebuild one from such JSON or from a map whose keys use those names.
 */
package com.telrorix.player.entity;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.SerializedName;

import java.util.Map;

public class PlayerStats {

    @SerializedName("uri")
    private String uri;
    @SerializedName("currentPlaybackPositionMs")
    private long currentPlaybackPositionMs;
    @SerializedName("totalBufferedDurationMs")
    private long totalBufferedDurationMs;
    @SerializedName("surfaceWidth")
    private int surfaceWidth;
    @SerializedName("surfaceHeight")
    private int surfaceHeight;
    @SerializedName("videoWidth")
    private int videoWidth;
    @SerializedName("videoHeight")
    private int videoHeight;

    @SerializedName("loadedTimeMs")
    private long loadedTimeMs;
    @SerializedName("totalBytes")
    private long totalBytes;
    @SerializedName("bitrateEstimate")
    private long bitrateEstimate;
    @SerializedName("droppedFrames")
    private int droppedFrames;
    /**
     * Unlike the neighbouring time values, this one is an int and its name carries no Ms suffix.
     */
    @SerializedName("playbackTime")
    private int playbackTime;
    @SerializedName("lastEventTimeMs")
    private long lastEventTimeMs;

    /**
     * The parameter order differs from the field order: playbackTime and lastEventTimeMs come
     * right after loadedTimeMs and before totalBytes, so a caller that follows the field list
     * would pass values of compatible types into the wrong fields.
     */
    public PlayerStats(String uri,
                       long currentPlaybackPositionMs,
                       long totalBufferedDurationMs,
                       int surfaceWidth, int surfaceHeight,
                       int videoWidth, int videoHeight,
                       long loadedTimeMs, int playbackTime, long lastEventTimeMs,
                       long totalBytes, long bitrateEstimate,
                       int droppedFrames) {
        this.uri = uri;
        this.currentPlaybackPositionMs = currentPlaybackPositionMs;
        this.totalBufferedDurationMs = totalBufferedDurationMs;
        this.surfaceWidth = surfaceWidth;
        this.surfaceHeight = surfaceHeight;
        this.videoWidth = videoWidth;
        this.videoHeight = videoHeight;
        this.loadedTimeMs = loadedTimeMs;
        this.totalBytes = totalBytes;
        this.bitrateEstimate = bitrateEstimate;
        this.droppedFrames = droppedFrames;
        this.playbackTime = playbackTime;
        this.lastEventTimeMs = lastEventTimeMs;
    }

    public String getUri() {
        return uri;
    }

    public long getCurrentPlaybackPositionMs() {
        return currentPlaybackPositionMs;
    }

    public long getTotalBufferedDurationMs() {
        return totalBufferedDurationMs;
    }

    public int getSurfaceWidth() {
        return surfaceWidth;
    }

    public int getSurfaceHeight() {
        return surfaceHeight;
    }

    public int getVideoWidth() {
        return videoWidth;
    }

    public int getVideoHeight() {
        return videoHeight;
    }

    public long getLoadedTimeMs() {
        return loadedTimeMs;
    }

    public long getTotalBytes() {
        return totalBytes;
    }

    public long getBitrateEstimate() {
        return bitrateEstimate;
    }

    public int getDroppedFrames() {
        return droppedFrames;
    }

    public int getPlaybackTime() {
        return playbackTime;
    }

    public long getLastEventTimeMs() {
        return lastEventTimeMs;
    }

    public String toJson() {
        // Pretty printing adds newlines and indentation for reading; fromJson still parses this
        // output because Gson ignores the whitespace.
        Gson gson = new GsonBuilder().setPrettyPrinting().create();
        String json = gson.toJson(this);
        return json;
    }

    /**
     * Converts the map to JSON and parses it back, so keys absent from the map leave numbers at 0
     * and uri null, and keys that name no field are dropped.
     */
    public static PlayerStats fromMap(Map videoEntityMap) {
        Gson gson = new Gson();
        PlayerStats playerStats = fromJson(gson.toJson(videoEntityMap));
        return playerStats;
    }

    public static PlayerStats fromJson(String json) {
        Gson gson = new Gson();
        PlayerStats playerStats = gson.fromJson(json, PlayerStats.class);
        return playerStats;
    }

}
