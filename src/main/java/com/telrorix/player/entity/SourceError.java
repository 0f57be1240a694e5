/*
 * Holds error details for a source and is built only by Gson, either from JSON or from a map
 * converted to JSON first. It has no constructor or setters, so missing keys leave code at 0 and
 * both texts null.
 */
package com.telrorix.player.entity;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.util.Map;

public class SourceError {
    @SerializedName("code")
    private int code;

    @SerializedName("description")
    private String description;

    @SerializedName("debugDescription")
    private String debugDescription;

    public int getCode() {
        return code;
    }

    public String getDescription() {
        return description;
    }

    public String getDebugDescription() {
        return debugDescription;
    }

    /**
     * Map keys must be "code", "description" and "debugDescription" to reach the fields.
     */
    public static SourceError fromMap(Map videoEntityMap) {
        Gson gson = new Gson();
        SourceError source = fromJson(gson.toJson(videoEntityMap));
        return source;
    }

    public static SourceError fromJson(String json) {
        Gson gson = new Gson();
        SourceError source = gson.fromJson(json, SourceError.class);
        return source;
    }
}
