/*
 * Holds the description of one playable source as public final fields set once in the constructor,
 * with no logic of its own. The lists and maps are stored as the references passed in, so later
 * changes made by the caller show through here.
 */
package com.telrorix.video;

import com.telrorix.player.entity.SubtitleTrack;
import com.telrorix.player.entity.VideoInformation;
import com.telrorix.player.entity.VideoType;
import com.telrorix.video.beacon.entity.BeaconConfig;

import java.util.ArrayList;
import java.util.Map;

class RNSource
{
    public final String url;
    public final String id;
    public final String extension;
    public final String title;
    public final VideoType type;
    public final boolean isLive;
    public final boolean isAudioOnly;
    public final ArrayList<SubtitleTrack> textTracks;
    public final Map<String, String> headers;
    public final Map<String, Object> muxData;
    public final BeaconConfig beaconConfig;
    public final VideoInformation videoInfo;
    public final String previewUrl;
    public final String thumbnailUrl;
    public final boolean shouldPlayOffline;
    public final String selectedAudioTrack;

    /**
     * Parameter order differs from field order: previewUrl comes right after textTracks, and
     * thumbnailUrl after videoInfo, so positional calls must follow this list.
     */
    RNSource(String url, String id, String extension, String title, VideoType type,
             boolean isLive, boolean isAudioOnly, ArrayList<SubtitleTrack> textTracks,
             String previewUrl, Map<String, String> headers, Map<String, Object> muxData,
             BeaconConfig beaconConfig, VideoInformation videoInfo, String thumbnailUrl,
             boolean shouldPlayOffline, String selectedAudioTrack) {
        this.url = url;
        this.id = id;
        this.extension = extension;
        this.title = title;
        this.type = type;
        this.isLive = isLive;
        this.isAudioOnly = isAudioOnly;
        this.headers = headers;
        this.muxData = muxData;
        this.beaconConfig = beaconConfig;
        this.videoInfo = videoInfo;
        this.textTracks = textTracks;
        this.previewUrl = previewUrl;
        this.thumbnailUrl = thumbnailUrl;
        this.shouldPlayOffline = shouldPlayOffline;
        this.selectedAudioTrack = selectedAudioTrack;
    }
}
