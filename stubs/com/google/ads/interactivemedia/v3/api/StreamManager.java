// Stand-in for the IMA SDK's StreamManager (the IMA SDK is an ad service that cannot run here). It
// loads the stream into the app's player, follows the player's position and tells the player and
// listeners when playback enters and leaves an ad break (cue point); a left break counts as played.
package com.google.ads.interactivemedia.v3.api;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.ads.interactivemedia.v3.api.player.VideoProgressUpdate;
import com.google.ads.interactivemedia.v3.api.player.VideoStreamPlayer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StreamManager {
    private static final String TAG = "ImaStreamManager";
    private static final long POLL_INTERVAL_MS = 200;

    private final VideoStreamPlayer player;
    private final String streamUrl;
    private final String streamId;
    private final List<CuePoint> cuePoints;
    private final List<AdEvent.AdEventListener> adEventListeners = new ArrayList<>();
    /**
     * Error listeners are stored but never called in this stub, unlike the IMA SDK, which reports
     * stream and ad errors to them.
     */
    private final List<AdErrorEvent.AdErrorListener> adErrorListeners = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Map<String, String> adTagParameters = new HashMap<>();
    private CuePoint currentBreak;

    /**
     * User text from the player is only logged here, while the IMA SDK reads ad timing from such
     * timed metadata in the stream.
     */
    private final VideoStreamPlayer.VideoStreamPlayerCallback userTextCallback =
            new VideoStreamPlayer.VideoStreamPlayerCallback() {
                @Override
                public void onUserTextReceived(String userText) {
                    Log.i(TAG, "User text: " + userText);
                }
            };

    private final Runnable tracker = new Runnable() {
        @Override
        public void run() {
            track();
            handler.postDelayed(this, POLL_INTERVAL_MS);
        }
    };

    StreamManager(VideoStreamPlayer player, String streamUrl, String streamId, List<CuePoint> cuePoints) {
        this.player = player;
        this.streamUrl = streamUrl;
        this.streamId = streamId;
        this.cuePoints = cuePoints;
        Collections.sort(cuePoints, (a, b) -> Double.compare(a.getStartTime(), b.getStartTime()));
    }

    public void addAdEventListener(AdEvent.AdEventListener listener) {
        adEventListeners.add(listener);
    }

    public void addAdErrorListener(AdErrorEvent.AdErrorListener listener) {
        adErrorListeners.add(listener);
    }

    /** Loads the stream into the player and starts following its position. */
    public void init() {
        player.addCallback(userTextCallback);
        player.loadUrl(streamUrl, new ArrayList<HashMap<String, String>>());
        handler.post(tracker);
    }

    public void destroy() {
        handler.removeCallbacks(tracker);
        player.removeCallback(userTextCallback);
    }

    /**
     * Breaks are found by comparing the polled position with the cue points, and only break start
     * and end events are emitted, unlike the IMA SDK, which also sends per-ad events such as
     * STARTED and COMPLETED.
     */
    private void track() {
        VideoProgressUpdate progress = player.getContentProgress();
        if (progress.getCurrentTimeMs() < 0) {
            return;
        }
        double time = progress.getCurrentTimeMs() / 1000d;
        CuePoint now = null;
        for (CuePoint cuePoint : cuePoints) {
            if (time >= cuePoint.getStartTime() && time < cuePoint.getEndTime()) {
                now = cuePoint;
            }
        }
        if (currentBreak != null && now != currentBreak) {
            currentBreak.played = true;
            currentBreak = null;
            emit(AdEvent.AdEventType.AD_BREAK_ENDED);
            player.onAdBreakEnded();
        }
        if (now != null && currentBreak == null) {
            currentBreak = now;
            player.onAdBreakStarted();
            emit(AdEvent.AdEventType.AD_BREAK_STARTED);
        }
    }

    private void emit(AdEvent.AdEventType type) {
        for (AdEvent.AdEventListener listener : new ArrayList<>(adEventListeners)) {
            listener.onAdEvent(new AdEvent(type));
        }
    }

    public List<CuePoint> getCuePoints() {
        return Collections.unmodifiableList(cuePoints);
    }

    /** The last cue point that starts before the given stream time (seconds), or null. */
    public CuePoint getPreviousCuePointForStreamTime(double streamTime) {
        CuePoint previous = null;
        for (CuePoint cuePoint : cuePoints) {
            if (cuePoint.getStartTime() < streamTime
                    && (previous == null || cuePoint.getStartTime() > previous.getStartTime())) {
                previous = cuePoint;
            }
        }
        return previous;
    }

    /** Stream time (seconds, ads included) without the ad breaks before it. */
    public double getContentTimeForStreamTime(double streamTime) {
        double contentTime = streamTime;
        for (CuePoint cuePoint : cuePoints) {
            if (streamTime >= cuePoint.getEndTime()) {
                contentTime -= cuePoint.getEndTime() - cuePoint.getStartTime();
            } else if (streamTime > cuePoint.getStartTime()) {
                contentTime -= streamTime - cuePoint.getStartTime();
            }
        }
        return contentTime;
    }

    /** Content time (seconds) with the ad breaks before it added. */
    public double getStreamTimeForContentTime(double contentTime) {
        double streamTime = contentTime;
        for (CuePoint cuePoint : cuePoints) {
            if (cuePoint.getStartTime() <= streamTime) {
                streamTime += cuePoint.getEndTime() - cuePoint.getStartTime();
            }
        }
        return streamTime;
    }

    /** Ad tag parameters for the ads decided from now on. */
    public void replaceAdTagParameters(Map<String, String> adTagParameters) {
        // Stored and logged only, where the IMA SDK sends them to the ad server.
        this.adTagParameters = new HashMap<>(adTagParameters);
        Log.i(TAG, "Ad tag parameters replaced: " + this.adTagParameters);
    }

    public String getStreamId() {
        return streamId;
    }
}
