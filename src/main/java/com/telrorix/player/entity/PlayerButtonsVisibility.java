/*
 * Carries one on/off flag for each player control, read through the is...Enabled getters. The
 * flags are set only in the constructor and have no setters. The serialized names give the JSON
 * keys: fullScreen maps to "fullscreen", and the other six match their field names.
 */
package com.telrorix.player.entity;

import com.google.gson.annotations.SerializedName;

public class PlayerButtonsVisibility {

    @SerializedName("back")
    private boolean back;

    @SerializedName("info")
    private boolean info;

    @SerializedName("fullscreen")
    private boolean fullScreen;

    @SerializedName("favourite")
    private boolean favourite;

    @SerializedName("settings")
    private boolean settings;

    @SerializedName("zoom")
    private boolean zoom;

    @SerializedName("stats")
    private boolean stats;


    /**
     * All seven parameters are booleans, so swapping two of them still compiles; callers must keep
     * the order back, info, fullScreen, favourite, settings, zoom, stats.
     */
    public PlayerButtonsVisibility(boolean back, boolean info,
                                    boolean fullScreen, boolean favourite,
                                    boolean settings, boolean zoom, boolean stats) {
        this.back = back;
        this.info = info;
        this.fullScreen = fullScreen;
        this.favourite = favourite;
        this.settings = settings;
        this.zoom = zoom;
        this.stats = stats;
    }


    public boolean isBackEnabled() {
        return back;
    }

    public boolean isInfoEnabled() {
        return info;
    }

    public boolean isFullScreenEnabled() {
        return fullScreen;
    }

    public boolean isFavouriteEnabled() {
        return favourite;
    }

    public boolean isSettingsEnabled() {
        return settings;
    }

    public boolean isZoomEnabled() {
        return zoom;
    }

    public boolean isStatsEnabled() {
        return stats;
    }
}
