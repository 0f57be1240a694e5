// Stand-in for the IMA SDK's AdsManagerLoadedEvent (the IMA SDK is an ad service that cannot run
// here): hands the loaded stream's manager to the AdsLoader's listeners.
package com.google.ads.interactivemedia.v3.api;

public class AdsManagerLoadedEvent {
    private final StreamManager streamManager;

    AdsManagerLoadedEvent(StreamManager streamManager) {
        this.streamManager = streamManager;
    }

    public StreamManager getStreamManager() {
        return streamManager;
    }
}
