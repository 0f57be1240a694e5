/*
 * Request body for a beacon call, with Gson mapping each field to the JSON key in its annotation.
 */
package com.telrorix.video.beacon.entity;

import com.google.gson.annotations.SerializedName;

public class BeaconRequestBody {

    @SerializedName("action")
    private int action;
    @SerializedName("startedAt")
    private long startedAt;
    /**
     * A boxed Integer, so progress can be null, which Gson's default settings leave out of the
     * JSON.
     */
    @SerializedName("progress")
    private Integer progressSeconds;
    @SerializedName("video")
    private int videoId;
    @SerializedName("cid")
    private String cid;

    public BeaconRequestBody(int action, long startedAt, int videoId, String cid, Integer progressSeconds) {
        this.action = action;
        this.startedAt = startedAt;
        this.progressSeconds = progressSeconds;
        this.videoId = videoId;
        this.cid = cid;
    }
}
