// Stand-in for the IMA SDK's ImaSdkFactory (the IMA SDK is an ad service that cannot run here: its
// requests go through a WebView to Google's ad server). It makes the settings, display container,
// loader and stream requests of the stand-in, whose streams come from the local server.
package com.google.ads.interactivemedia.v3.api;

import android.content.Context;
import android.view.ViewGroup;

import com.google.ads.interactivemedia.v3.api.player.VideoStreamPlayer;

public class ImaSdkFactory {
    private static final ImaSdkFactory INSTANCE = new ImaSdkFactory();

    private ImaSdkFactory() {
    }

    public static ImaSdkFactory getInstance() {
        return INSTANCE;
    }

    public static StreamDisplayContainer createStreamDisplayContainer(ViewGroup adContainer,
                                                                      VideoStreamPlayer player) {
        return new StreamDisplayContainer(adContainer, player);
    }

    public ImaSdkSettings createImaSdkSettings() {
        return new ImaSdkSettings();
    }

    public AdsLoader createAdsLoader(Context context, ImaSdkSettings settings,
                                     StreamDisplayContainer container) {
        // Context and settings are ignored here, unlike the IMA SDK, whose loader uses both.
        return new AdsLoader(container);
    }

    public StreamRequest createVodStreamRequest(String contentSourceId, String videoId, String apiKey) {
        return new StreamRequest(contentSourceId, videoId, null, apiKey);
    }

    public StreamRequest createLiveStreamRequest(String assetKey, String apiKey) {
        return new StreamRequest(null, null, assetKey, apiKey);
    }
}
