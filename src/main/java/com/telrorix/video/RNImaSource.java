/*
 * Reads the JS map once in the constructor. The stream ids are fixed after that. The ad tag
 * parameters and their validity window can be swapped together through replaceAdTagParameters.
 */
package com.telrorix.video;

import java.util.Map;

/**
 * The source's "ima" map from JS: the DAI stream ids, and the ad tag parameters with the dates (in
 * seconds) between which they are valid. A missing date leaves that side of the window open.
 */
class RNImaSource {
    private static final String KEY_ASSET_KEY = "assetKey";
    private static final String KEY_CONTENT_SOURCE_ID = "contentSourceId";
    private static final String KEY_VIDEO_ID = "videoId";
    private static final String KEY_AUTH_TOKEN = "authToken";
    private static final String KEY_START_DATE = "startDate";
    private static final String KEY_END_DATE = "endDate";
    private static final String KEY_AD_TAG_PARAMETERS = "adTagParameters";

    private final String assetKey;
    private final String contentSourceId;
    private final String videoId;
    private final String authToken;
    private Map adTagParametersMap;
    /**
     * Long.MIN_VALUE when no start date was given, so every time falls after it.
     */
    private double startDate;
    /**
     * Long.MAX_VALUE when no end date was given, held as a double.
     */
    private double endDate;

    RNImaSource(Map<String, Object> map) {
        // A non-string value under these keys throws ClassCastException here; a missing key gives
        // null.
        assetKey = (String) map.get(KEY_ASSET_KEY);
        contentSourceId = (String) map.get(KEY_CONTENT_SOURCE_ID);
        videoId = (String) map.get(KEY_VIDEO_ID);
        authToken = (String) map.get(KEY_AUTH_TOKEN);
        replaceAdTagParameters((Map) map.get(KEY_AD_TAG_PARAMETERS),
                map.get(KEY_START_DATE) != null ? ((Number) map.get(KEY_START_DATE)).doubleValue() : Long.MIN_VALUE,
                map.get(KEY_END_DATE) != null ? ((Number) map.get(KEY_END_DATE)).doubleValue() : Long.MAX_VALUE);
    }

    /**
     * Sets all three together. A null map clears the parameters but still keeps the window it is
     * given.
     */
    void replaceAdTagParameters(Map adTagParametersMap, double startDate, double endDate) {
        this.adTagParametersMap = adTagParametersMap;
        this.startDate = startDate;
        this.endDate = endDate;
    }

    Map getAdTagParametersMap() {
        return adTagParametersMap;
    }

    String getAssetKey() {
        return assetKey;
    }

    String getContentSourceId() {
        return contentSourceId;
    }

    String getVideoId() {
        return videoId;
    }

    String getAuthToken() {
        return authToken;
    }

    double getStartDate() {
        return startDate;
    }

    double getEndDate() {
        return endDate;
    }
}
