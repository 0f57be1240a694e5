/*
 * Lists the item kinds. Serializing writes the upper-case name, while parsing also accepts the
 * lower-case alternate.
 */
package com.telrorix.player.entity;

import com.google.gson.annotations.SerializedName;

/**
 * Kind of a source or playlist item. JS sends the names in lower case, so Gson takes both forms.
 */
public enum VideoType {
    @SerializedName(value = "VOD", alternate = {"vod"})
    VOD,
    @SerializedName(value = "LIVE", alternate = {"live"})
    LIVE,
    @SerializedName(value = "LOADING_INDICATOR", alternate = {"loading_indicator"})
    LOADING_INDICATOR
}
