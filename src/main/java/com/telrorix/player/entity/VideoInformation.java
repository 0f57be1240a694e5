/*
 * Read-only title data that Gson fills from the key named on each field; the class has no setters
 * and no constructor of its own.
 */
package com.telrorix.player.entity;

import com.google.gson.annotations.SerializedName;

/**
 * Title information of a video (JS "titleInfo"), built through Gson. An external one is shown by
 * the JS side instead of the info dialog.
 */
public class VideoInformation {
    @SerializedName("title")
    private String title;

    @SerializedName("date")
    private String date;

    @SerializedName("description")
    private String description;

    /**
     * When the key is absent it stays false, so a title counts as not external by default.
     */
    @SerializedName("isExternal")
    private boolean external;

    public boolean isExternal() {
        return external;
    }

    public String getTitle() {
        return title;
    }

    public String getDate() {
        return date;
    }

    public String getDescription() {
        return description;
    }
}
