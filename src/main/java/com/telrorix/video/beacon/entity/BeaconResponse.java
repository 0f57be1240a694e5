/*
 * Gson reads heartbeatInterval into an int, so a missing key leaves 0.
 */
package com.telrorix.video.beacon.entity;

import com.google.gson.annotations.SerializedName;

/**
 * Gson answer of a heartbeat: the seconds to wait before the next one.
 */
public class BeaconResponse {

    @SerializedName("heartbeatInterval")
    private int heartbeatInterval;

    public int getHeartbeatInterval() {
        return heartbeatInterval;
    }
}
