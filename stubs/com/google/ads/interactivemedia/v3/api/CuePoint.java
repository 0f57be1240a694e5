// Stand-in for the IMA SDK's CuePoint (the IMA SDK is an ad service that cannot run here): one ad
// break of a stream, times in seconds of stream time.
package com.google.ads.interactivemedia.v3.api;

public class CuePoint {
    private final double startTime;
    private final double endTime;
    boolean played;

    CuePoint(double startTime, double endTime) {
        this.startTime = startTime;
        this.endTime = endTime;
    }

    public double getStartTime() {
        return startTime;
    }

    public double getEndTime() {
        return endTime;
    }

    public boolean isPlayed() {
        return played;
    }
}
