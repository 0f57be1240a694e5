/*
 * Carries one asset's API answer from its fetch to the download it starts. The final fields are
 * fixed at construction. Only the download id is set later, so it stays null until setDownloadId
 * is called.
 */
package com.telrorix.shield.downloads;

import java.util.Map;

/**
 * What the API tells about one asset's download: the DASH URL, the licence server and its token,
 * the subtitle files (language to URL) and the id that tracks the download.
 */
class PlaybackInfo {

    final String id;
    final String url;
    final String licenseUrl;
    final String jwtToken;
    final Map<String, String> subtitles;

    private String downloadId;

    PlaybackInfo(String id, String url, String licenseUrl, String jwtToken, Map<String, String> subtitles) {
        this.id = id;
        this.url = url;
        this.licenseUrl = licenseUrl;
        this.jwtToken = jwtToken;
        this.subtitles = subtitles;
    }

    String getDownloadId() {
        return downloadId;
    }

    void setDownloadId(String downloadId) {
        this.downloadId = downloadId;
    }
}
