/*
 * Builds one playback session of a media item from position reports in milliseconds and turns it
 * into media events: one play_start after a second of play, consume_part events marking watched
 * ranges, and resume_play after a pause. The start of the open range is kept in lastStartPosition,
 * which is set to -1 after each part is sent and re-anchored on the next position update.
 * lastUpdatePosition is the last reported position and is used to measure play time between
 * updates. PlayerContextHolder calls start, then updateToPosition as playback advances, then a
 * pause, scrub, end or interrupt hook, followed by stop.
 */
package com.elveto.cmsdkCore.integrations;

import android.text.TextUtils;

import com.elveto.cmsdkCore.CMSDKTypes;
import com.elveto.cmsdkCore.configuration.Configuration;
import com.elveto.cmsdkCore.events.CMSDKInternalEventUtils;
import com.elveto.cmsdkCore.events.ConsumptionEvent;
import com.elveto.cmsdkCore.events.MediaEvent;
import com.elveto.cmsdkCore.managers.events.EventManager;
import com.elveto.cmsdkCore.util.Logger;

import java.util.HashMap;

public class InternalConsumptionEvent extends ConsumptionEvent {

    /**
     * allowance gap for a scrub movement - scrub gaps below this value should not trigger an event
     */
    private static final long SCRUB_ALLOWANCE_GAP_SECONDS = 2;

    private long lastStartPosition = 0;
    private long lastUpdatePosition = 0;

    private boolean isScrubbing = false;
    private boolean hasSentPlayStart  = false;
    private boolean hasBeenPaused = false;
    /**
     * Play time in milliseconds since start, stop, or the last part sent with a stop reason; it
     * drives the periodic consume_part.
     */
    private long uninterruptedPlayback = 0;

    private final static boolean TEST_ENABLE_DEBUG_OUTPUT = true;

    InternalConsumptionEvent(String mediaId,
                             CMSDKTypes.ContentType mediaKind,
                             HashMap<String, String> extraData,
                             int recordForReadIntervalSeconds,
                             int lifeTimeDays,
                             String consumptionType)
    {
        // The extra data gets a fresh random event id before it reaches the base class, so each
        // instance carries its own id.
        super(mediaId, mediaKind, CMSDKTypes.consumptionTypeStringToEnumOrStream(consumptionType),
                CMSDKInternalEventUtils.addExtraEventId(extraData, Configuration.generateRandomEventId()),
                recordForReadIntervalSeconds, lifeTimeDays);
    }

    @Override
    public boolean isStarted() {
        return started;
    }

    public boolean hasBeenPaused() {
        return hasBeenPaused;
    }

    private String getLogHeader()
    {
        return "ICE [" + this.mediaId + "/" + this.mediaKind + "]";
    }

    @Override
    public void start(long loc) {
        // Calls to start while already started are ignored, so positions and the play_start flag
        // reset only for a new session.
        if (!isStarted()) {
            lastUpdatePosition = loc;
            lastStartPosition = loc;
            hasSentPlayStart = false;
            super.start(loc);
            resetUninterruptedPlayback();
        }
    }

    void fixLastPosition(long loc) {
        lastUpdatePosition = loc;
        lastStartPosition = loc;
    }

    public long getLastUpdatePosition() {
        return lastUpdatePosition;
    }

    void updateToPosition(long loc) {
        // Backward jumps count as no play time: a last update of 5000 and a new position of 3000
        // give 0, not -2000.
        long difference = Math.max(loc - lastUpdatePosition, 0);

        // Both checks run before super.update and before lastUpdatePosition moves, so each sees
        // the earlier totals plus dt.
        checkToSendPlayStartEvent(difference);
        checkToSendPeriodicConsumePartEvent(difference, loc);

        super.update(difference, loc);
        lastUpdatePosition = loc;
        isScrubbing = false;

        // A part sent during this step left lastStartPosition at -1, so the next range is
        // re-anchored here. For example, a periodic part sent at 30000 makes the next range start
        // at 30000.
        if (lastStartPosition < 0 && loc >= 0) {
            fixLastPosition(loc);
        }
    }

    public void stop(long loc, boolean isStopped) {
        // A negative position means the current one is unknown, so the last reported position is
        // used instead.
        long endPos = loc < 0 ? lastUpdatePosition : loc;

        updateToPosition(endPos);
        super.stop(0, endPos, isStopped);

        resetUninterruptedPlayback();
    }

    public void onPause(long pp) {
        updateToPosition(pp);
        sendConsumePart(pp, "pause");
        // Overrides the -1 left by sendConsumePart, so the range after the resume starts at the
        // pause position.
        lastStartPosition = pp;
        hasBeenPaused = true;
    }

    void onUnpause() {
        // Sends resume_play only after an actual pause, and only once per pause.
        if (hasBeenPaused) {
            hasBeenPaused = false;
            EventManager.getInstance().reportEvent(new MediaEvent(
                    this.mediaId, this.mediaContentType,
                    "resume_play",
                    this.extraData));
        }
    }

    void onError() {
        incrementErrorCount();
    }

    void onScrub(long loc) {
        // Only the first call of a scrub acts; isScrubbing stays true until the next
        // updateToPosition clears it. With the range starting at 10000, a scrub at 11500 sends
        // nothing, while a scrub at 12000 sends a scrub part.
        if (!isScrubbing) {
            updateToPosition(loc);
            if (Math.abs(loc - lastStartPosition) >= SCRUB_ALLOWANCE_GAP_SECONDS * 1000) {
                sendConsumePart(loc, "scrub");
            }
        }
        isScrubbing = true;
    }

    void onScrubFromLastUpdatePosition() {
        onScrub(lastUpdatePosition);
    }

    void onEnd(long loc) {
        updateToPosition(loc);
        sendConsumePart(loc, "end");
    }

    //
    // interrupted: records a final watch part, but does not send a complete event
    //
    void onInterrupt(long loc) {
        long endPos = loc < 0 ? lastUpdatePosition : loc;
        updateToPosition(endPos);
        sendConsumePart(endPos, "interrupt");
    }

    //
    // interface methods for internal use
    //
    private void sendConsumePart(long loc, String desc) {
        if (TEST_ENABLE_DEBUG_OUTPUT) {
            Logger.log(getLogHeader(), "sendConsumePart: " + desc);
        }
        // A value of -1 means the range was already closed by an earlier part and not yet
        // re-anchored, so there is nothing to report.
        if (lastStartPosition < 0) {
            Logger.log(getLogHeader(), "sendConsumePart break: " + lastStartPosition);
            return;
        }
        // compare in seconds
        long startX = lastStartPosition / 1000;
        long endX = loc / 1000;
        // Ranges within the same whole second are dropped and keep their start. For example, 4200
        // to 4900 both give second 4, so no part is sent and the range continues.
        if (startX == endX) {
            Logger.log(getLogHeader(), "sendConsumePart break: " + lastStartPosition + " vs " + loc);
            return;
        }

        HashMap<String, String> extraData;
        if (this.extraData != null) {
            extraData = new HashMap<>(this.extraData); // clone so we can modify without affecting our source
        } else {
            extraData = new HashMap<>();
        }

        extraData.put("start_time", String.valueOf(lastStartPosition / 1000));
        extraData.put("stop_time", String.valueOf(loc / 1000));

        // Only parts with a reason restart the periodic count; periodic parts pass null and leave
        // the count running.
        if(!TextUtils.isEmpty(desc)){
            extraData.put("stop_reason", desc);
            resetUninterruptedPlayback();
        }

        lastStartPosition = -1;
        EventManager.getInstance().reportEvent(new MediaEvent(
                this.mediaId, this.mediaContentType, "consume_part", extraData));
    }

    private void checkToSendPlayStartEvent(long dt) {
        if (hasSentPlayStart)
            return;
        // fire the "play start" event at one second of received play time
        if (duration+dt >= 1000) {
            hasSentPlayStart = true;
            EventManager.getInstance().reportEvent(new MediaEvent(this.mediaId, this.mediaContentType,
                    "play_start", this.extraData));
        }
    }

    private void checkToSendPeriodicConsumePartEvent(long dt, long currentPosition) {
        long configMilliseconds = Configuration.getUninterruptedPlayIntervalMs();
        // A non-positive interval turns off periodic parts and also avoids dividing by zero.
        if (configMilliseconds <= 0)
            return;
        // The integer quotient counts whole intervals, and a part is sent when this step crosses
        // one. With a 30000 ms interval, 29500 plus a 1000 ms step moves the count from 0 to 1.
        double ratioP = Math.floor(uninterruptedPlayback / configMilliseconds);
        uninterruptedPlayback += dt;
        double ratioQ = Math.floor(uninterruptedPlayback / configMilliseconds);
        if (ratioQ > ratioP) {
            Logger.log(getLogHeader(), "checkToSendPeriodicConsumePartEvent: " + ratioP + "->" + ratioQ +
                    "; configMilliseconds=" + configMilliseconds +
                    "; uninterruptedPlayback=" + uninterruptedPlayback +
                    "; currentPosition=" + currentPosition
                    );
            sendConsumePart(currentPosition, null);
        }
    }

    private void resetUninterruptedPlayback() {
        uninterruptedPlayback = 0;
    }
}
