// Stand-in for the IMA SDK's VideoStreamPlayer (the IMA SDK is an ad service that cannot run
// here): what the app's player offers the SDK to play a stream and report its progress.
package com.google.ads.interactivemedia.v3.api.player;

import java.util.HashMap;
import java.util.List;

public interface VideoStreamPlayer {
    interface VideoStreamPlayerCallback {
        void onUserTextReceived(String userText);
    }

    void loadUrl(String url, List<HashMap<String, String>> subtitles);

    void pause();

    void resume();

    void addCallback(VideoStreamPlayerCallback callback);

    void removeCallback(VideoStreamPlayerCallback callback);

    void onAdBreakStarted();

    void onAdBreakEnded();

    void onAdPeriodStarted();

    void onAdPeriodEnded();

    void seek(long timeMs);

    VideoProgressUpdate getContentProgress();

    int getVolume();
}
