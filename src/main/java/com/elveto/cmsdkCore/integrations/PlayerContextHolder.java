/*
 * Connects one integration's player callbacks to an InternalConsumptionEvent for a single media id
 * and kind. Each callback first checks that the caller is the integration that created the holder,
 * then maps player state, seeks, updates and stops onto the event. finish closes the current event
 * and replaces it with a fresh one, so the same holder can track a replay or the next loop. The
 * creator is held weakly; once it is collected, canBeReleased turns true and the controller
 * finishes and drops the holder.
 */
package com.elveto.cmsdkCore.integrations;

import com.elveto.cmsdkCore.CMSDKTypes;
import com.elveto.cmsdkCore.util.Logger;

import java.lang.ref.WeakReference;
import java.util.HashMap;

public class PlayerContextHolder  {
    /**
     * State codes compared against the playbackState passed to onPlayerStateChanged; only READY
     * and ENDED are acted on.
     */
    public static final int STATE_IDLE = 1;
    public static final int STATE_BUFFERING = 2;
    public static final int STATE_READY = 3;
    public static final int STATE_ENDED = 4;

    private static final String TAG = "PlayerContextHolder";
    private WeakReference<BaseIntegration> creator;
    private String mediaId;
    private CMSDKTypes.ContentType mediaKind;
    private HashMap<String, String> extraData;
    private BaseIntegration.PlayerIntegrationConfiguration configuration;
    private String consumptionType;

    /**
     * Replaced by a new unstarted event each time a started event is finished.
     */
    private InternalConsumptionEvent event;

    PlayerContextHolder(BaseIntegration creator,
                        String mediaId,
                        CMSDKTypes.ContentType mediaKind,
                        HashMap<String, String> extraData,
                        BaseIntegration.PlayerIntegrationConfiguration config,
                        String cType
    )
    {
        this.creator = new WeakReference<>(creator);
        this.mediaId = mediaId;
        this.mediaKind = mediaKind;
        this.extraData = extraData;
        this.configuration = config;
        this.consumptionType = cType;

        this.event = createEvent();
    }

    private InternalConsumptionEvent createEvent()
    {
        // A null configuration gives zero for both the read interval and the lifetime.
        InternalConsumptionEvent event = new InternalConsumptionEvent(this.mediaId,
                this.mediaKind,
                this.extraData,
                this.configuration != null? this.configuration.getRecordForReadIntervalSeconds()
                        : 0,
                this.configuration != null? this.configuration.getLifeTimeDays() : 0,
                consumptionType);
        return event;
    }

    private String getLogHeader()
    {
        return "PCH [" + this.mediaId + "/" + this.mediaKind + "]";
    }

    public String getMediaId() {
        return mediaId;
    }

    public CMSDKTypes.ContentType getMediaKind() {
        return mediaKind;
    }

    boolean isSameMedia(String mediaId, CMSDKTypes.ContentType mediaKind)
    {
        // The kind is compared by identity, and the stored mediaId must be non-null or this
        // throws.
        return (this.mediaId.equals(mediaId) && this.mediaKind == mediaKind);
    }

    protected BaseIntegration getCreator() {
        return creator != null? creator.get() : null;
    }

    private boolean checkCreator(BaseIntegration caller)
    {
        // A caller passes when it is the same instance as the creator, or when the creator has
        // already been collected.
        BaseIntegration creator = this.creator != null? this.creator.get() : null;
        if (creator != null && caller != creator) {
            Logger.log(getLogHeader(), "checkCreator: wrong creator!");
            return false;
        }
        return true;
    }

    public void onAboutToRepeatAgain(BaseIntegration creator, long position)
    {
        if (!checkCreator(creator))
            return;

        // Finishing as completed, at the later of the reported and last updated positions, leaves
        // a new unstarted event, which the next check then starts at 0.
        if (event.isStarted()) {
            // finish this current loop, start a new one
            finish(creator, Math.max(position, event.getLastUpdatePosition()), true);
        }
        if(!event.isStarted())
            event.start(0);
    }

    public void onPlayerStateChanged(BaseIntegration creator, boolean playWhenReady, int playbackState, long position)
    {
        if (!checkCreator(creator))
            return;
        Logger.log(getLogHeader(), "onPlayerStateChanged: pWR=" + playWhenReady + "; playbackState="+playbackState+";position="+position);

        // Detect play_start:
        // "player" = ready && playWhenReady = true
        if(playWhenReady && playbackState == STATE_READY){
            if(!event.isStarted())
                event.start(position);
            if (event.hasBeenPaused()) {
                // unpause
                event.onUnpause();
            }
        }
        // Detect player pause
        if(!playWhenReady && playbackState == STATE_READY && event.isStarted()){
            Logger.log(getLogHeader(), "pause event?");
            // The pause closes the current part, and update ignores positions until playback
            // resumes.
            event.onPause(position);
        }
        // Detect completed
        if(playWhenReady && playbackState == STATE_ENDED  && event.isStarted()){
            // Report this as completed
            Logger.log(getLogHeader(), "complete event?");
            finish(creator, position, true);
        }
    }

    public void onStop(BaseIntegration creator, long position)
    {
        if (!checkCreator(creator))
            return;

        finish(creator, position, false);
    }

    public void onSeek(BaseIntegration creator, long fromPosition, long toPosition)
    {
        if (!checkCreator(creator))
            return;

        if(event.isStarted()){
            // Generate a scrub event with whatever data was available prior
            Logger.log(getLogHeader(), "onSeek event? " + fromPosition + "->" + toPosition);
            // Records the scrub at the starting point, then anchors at the target so the jump is
            // not counted as play time. For example, a seek from 10000 to 60000 followed by an
            // update at 61000 adds 1000 ms, not 51000.
            event.onScrub(fromPosition);
            event.updateToPosition(fromPosition);
            event.fixLastPosition(toPosition);
        }
    }

    public void onSeekStartedUseLastUpdatePosition(BaseIntegration creator)
    {
        if (!checkCreator(creator))
            return;

        if(event.isStarted()){
            Logger.log(getLogHeader(), "onSeekStartedUseLastUpdatePosition event");
            event.onScrubFromLastUpdatePosition();
        }
    }

    public void onSeekFinished(BaseIntegration creator, long updatePosition)
    {
        if (!checkCreator(creator))
            return;
        if(event.isStarted()){
            Logger.log(getLogHeader(), "onSeekFinished event: to=" + updatePosition);
            // Only re-anchors the event; no part is sent here.
            event.fixLastPosition(updatePosition);
        }
    }

    // time to update the player event
    public void update(BaseIntegration creator, long position)
    {
        if (!checkCreator(creator))
            return;

        // Updates are skipped while paused, so positions reported during a pause add no play time.
        if(event.isStarted() && !event.hasBeenPaused())
            event.updateToPosition(position);
    }

    public void finish(BaseIntegration creator, long position, boolean isStopped)
    {
        if (!checkCreator(creator))
            return;

        if(event.isStarted()){
            // On an interrupt, a negative position falls back to the last reported position. An
            // interrupt sends an interrupt part, completion sends an end part, and both then stop
            // the event.
            if (!isStopped)
                event.onInterrupt(position);
            else
                event.onEnd(position);
            event.stop(position, isStopped);
            // The new event lets the holder track playback again. If the event never started,
            // nothing is sent and the same event is kept.
            event = createEvent();
        }
    }

    public void onError(BaseIntegration creator) {
        if (!checkCreator(creator))
            return;
        // Counted even when the event has not started.
        event.onError();
    }

    public boolean canBeReleased() {
        // True once the creating integration has been garbage-collected; the controller then
        // finishes and removes this holder.
        BaseIntegration creator = this.creator != null? this.creator.get() : null;
        return creator == null;
    }
}
