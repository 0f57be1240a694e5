/*
 * Collects one download change and serialises it with Gson. The shorter constructors pass null for
 * the expiry date and the error, and Gson leaves null fields out of the JSON by default.
 */
package com.telrorix.shield.downloads.entity;

import com.google.gson.Gson;

/**
 * One change of a download, sent to JavaScript as the "downloadUpdate" event. The expiry date is in
 * seconds since the epoch; an error is sent as its message.
 */
public class DownloadUpdateInfo {

    private final String id;
    private final Double progress;
    private final DownloadState state;
    private final Long expiryDate;
    private final String error;

    public DownloadUpdateInfo(String id, Double progress, DownloadState state) {
        this(id, progress, state, null);
    }

    public DownloadUpdateInfo(String id, Double progress, DownloadState state, Long expiryDate) {
        this(id, progress, state, expiryDate, null);
    }

    public DownloadUpdateInfo(String id, Double progress, DownloadState state, Long expiryDate, Throwable error) {
        this.id = id;
        this.progress = progress;
        this.state = state;
        this.expiryDate = expiryDate;
        // Only the message is kept. String.valueOf turns a null message into the text "null", so a
        // given error is never dropped from the JSON.
        this.error = error != null ? String.valueOf(error.getMessage()) : null;
    }

    public String toJson() {
        return new Gson().toJson(this);
    }
}
