// Stand-in for the IMA SDK's AdEvent (the IMA SDK is an ad service that cannot run here).
package com.google.ads.interactivemedia.v3.api;

public class AdEvent {
    /**
     * Only five event types are defined, a small part of the IMA SDK's list.
     */
    public enum AdEventType {
        AD_BREAK_STARTED,
        AD_BREAK_ENDED,
        AD_PROGRESS,
        PAUSED,
        RESUMED
    }

    public interface AdEventListener {
        void onAdEvent(AdEvent adEvent);
    }

    private final AdEventType type;

    public AdEvent(AdEventType type) {
        this.type = type;
    }

    public AdEventType getType() {
        return type;
    }
}
