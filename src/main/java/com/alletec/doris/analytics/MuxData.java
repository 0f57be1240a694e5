/*
 * Copies the map on construction and reads every value through getString, which turns any non-null
 * value into text and leaves missing keys null. The two getters build fresh Mux SDK objects on
 * every call, one for the player and one for the video. equals and hashCode both use the copied
 * map, so two instances built from maps with the same entries are equal and hash alike.
 */
package com.alletec.doris.analytics;

import android.content.Context;

import com.mux.stats.sdk.core.model.CustomerPlayerData;
import com.mux.stats.sdk.core.model.CustomerVideoData;

import java.util.HashMap;
import java.util.Map;

/**
 * The Mux settings of a source, from the JS muxData map: the environment key and viewer for the
 * player, the id, series and title of the video. Equal maps make equal MuxData.
 */
public class MuxData {
    private static final String KEY_ENV_KEY = "envKey";
    private static final String KEY_VIEWER_USER_ID = "viewerUserId";
    private static final String KEY_VIDEO_ID = "videoId";
    private static final String KEY_VIDEO_SERIES = "videoSeries";
    private static final String KEY_VIDEO_TITLE = "videoTitle";

    private final Map<String, Object> data;

    public MuxData(Map<String, Object> data) {
        // Copying means later changes to the caller's map don't reach this object; a null map
        // throws NullPointerException here.
        this.data = new HashMap<>(data);
    }

    /**
     * The player's data, named after the app; the environment key is empty when the map has none.
     */
    public CustomerPlayerData getCustomerPlayerData(Context context) {
        CustomerPlayerData customerPlayerData = new CustomerPlayerData();
        String envKey = getString(KEY_ENV_KEY);
        customerPlayerData.setEnvironmentKey(envKey != null ? envKey : "");
        // A missing viewer id is passed on as null, unlike the environment key.
        customerPlayerData.setViewerUserId(getString(KEY_VIEWER_USER_ID));
        customerPlayerData.setPlayerName(context.getPackageName());
        return customerPlayerData;
    }

    /**
     * The video's data; the map's title wins over the given one.
     */
    public CustomerVideoData getCustomerVideoData(String videoTitle) {
        CustomerVideoData customerVideoData = new CustomerVideoData();
        customerVideoData.setVideoId(getString(KEY_VIDEO_ID));
        customerVideoData.setVideoSeries(getString(KEY_VIDEO_SERIES));
        String title = getString(KEY_VIDEO_TITLE);
        customerVideoData.setVideoTitle(title != null ? title : videoTitle);
        return customerVideoData;
    }

    private String getString(String key) {
        Object value = data.get(key);
        // String.valueOf turns a value that isn't a string, such as Integer 42, into "42".
        return value != null ? String.valueOf(value) : null;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof MuxData && data.equals(((MuxData) o).data);
    }

    @Override
    public int hashCode() {
        return data.hashCode();
    }
}
