/*
 * Holds one annotation that Gson parses, either from JSON directly or from a map passed to
 * fromMap; the fields cannot change once parsed.
 */
package com.telrorix.player.entity;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.util.Map;

/**
 * A point of interest in a video: a name, a thumbnail and a position in seconds.
 */
public class Annotation {
    @SerializedName("name")
    private String name;

    @SerializedName("thumbnailUrl")
    private String thumbnailUrl;

    @SerializedName("position")
    private long position;

    public long getPosition() {
        return position;
    }

    public String getName() {
        return name;
    }

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

    /**
     * The map is serialized and parsed again, so keys follow the annotated names.
     */
    public static Annotation fromMap(Map annotationMap) {
        Gson gson = new Gson();
        // Gson skips map keys with no matching field. Keys that are missing leave name and
        // thumbnailUrl null and position at 0.
        return gson.fromJson(gson.toJson(annotationMap), Annotation.class);
    }
}
