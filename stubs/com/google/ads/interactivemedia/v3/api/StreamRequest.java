// Stand-in for the IMA SDK's StreamRequest (the IMA SDK is an ad service that cannot run here): a
// VOD stream by content source id and video id, or a live stream by asset key.
package com.google.ads.interactivemedia.v3.api;

import java.util.Map;

public class StreamRequest {
    public enum StreamFormat {
        HLS,
        DASH
    }

    final String contentSourceId;
    final String videoId;
    final String assetKey;
    final String apiKey;
    String authToken;
    StreamFormat format = StreamFormat.HLS;
    Map<String, String> adTagParameters;

    StreamRequest(String contentSourceId, String videoId, String assetKey, String apiKey) {
        this.contentSourceId = contentSourceId;
        this.videoId = videoId;
        this.assetKey = assetKey;
        this.apiKey = apiKey;
    }

    public void setAuthToken(String authToken) {
        this.authToken = authToken;
    }

    public void setFormat(StreamFormat format) {
        this.format = format;
    }

    public void setAdTagParameters(Map<String, String> adTagParameters) {
        this.adTagParameters = adTagParameters;
    }
}
