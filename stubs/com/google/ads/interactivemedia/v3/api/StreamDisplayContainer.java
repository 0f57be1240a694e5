// Stand-in for the IMA SDK's StreamDisplayContainer (the IMA SDK is an ad service that cannot run
// here): the ad UI container and the player that plays the stream.
package com.google.ads.interactivemedia.v3.api;

import android.view.ViewGroup;

import com.google.ads.interactivemedia.v3.api.player.VideoStreamPlayer;

public class StreamDisplayContainer {
    private final ViewGroup adContainer;
    private final VideoStreamPlayer videoStreamPlayer;

    StreamDisplayContainer(ViewGroup adContainer, VideoStreamPlayer videoStreamPlayer) {
        this.adContainer = adContainer;
        this.videoStreamPlayer = videoStreamPlayer;
    }

    VideoStreamPlayer getVideoStreamPlayer() {
        return videoStreamPlayer;
    }
}
