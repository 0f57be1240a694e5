package com.telrorix.shield.downloads.entity;

/**
 * State of a download as stored with its asset and sent to JavaScript.
 */
public enum DownloadState {
    NOT_DOWNLOADED, DOWNLOADING, DOWNLOADED, PAUSED, ERROR
}
