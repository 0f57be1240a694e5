/*
 * Tracks which media an integration is currently reporting. When several players may run at once,
 * it finishes the holder of the previously reported media before the switch. Subclasses call
 * checkIfRequiresFinish on each media change and addDebugExtraData to tag event extra data.
 * PlayerIntegrationConfiguration carries the read-interval and lifetime values that
 * PlayerContextHolder passes to each new consumption event.
 */
package com.elveto.cmsdkCore.integrations;

import android.content.Context;
import android.text.TextUtils;

import com.elveto.cmsdkCore.CMSDKTypes;
import com.elveto.cmsdkCore.configuration.PersistentConfiguration;
import com.elveto.cmsdkCore.logic.events.ActiveConsumptionEventsTracker;

import java.util.HashMap;

public class BaseIntegration {
    protected Context context;
    protected static final long REFRESH_DELAY = 500;
    protected static final int REFRESH_TIME_MESSAGE_ID = 100;

    protected String currentMediaId = null;
    protected CMSDKTypes.ContentType currentMediaKind = null;

    /**
     * Gates the debug keys added by addDebugExtraData; while it is true, every call adds both
     * keys.
     */
    public final static boolean TEST_ENABLE_DEBUG_OUTPUT = true;

    /**
     * Returns true when nothing is recorded yet or when the id or kind differs. For example,
     * current "a" with one kind and new "a" with another kind gives true, while an identical pair
     * gives false.
     */
    private boolean checkSwitchToMediaRequiresFinish(String newMediaId, CMSDKTypes.ContentType newMediaKind)
    {
        if (TextUtils.isEmpty(this.currentMediaId) || this.currentMediaKind == null)
            return true;
        if (!this.currentMediaId.equals(newMediaId) || this.currentMediaKind != newMediaKind)
            return true;

        return false;
    }

    /**
     * Only multiple-player mode finishes the previous holder here; in single-player mode
     * PlayerContextController.changeMedia does the finishing.
     */
    protected void checkIfRequiresFinish(final String mediaId, final CMSDKTypes.ContentType mediaKind)
    {
        if (ActiveConsumptionEventsTracker.getInstance().shouldBeMultiplePlayersAllowed()) {
            // multiple players - check switch
            if (checkSwitchToMediaRequiresFinish(mediaId, mediaKind) && this.currentMediaKind != null) {
                // The holder is looked up by the previous id and kind, when there is one, so the
                // holder registered for the media being left is finished, as an interrupt at its
                // last known position (-1).
                PlayerContextHolder existingHolder = PlayerContextController.getInstance()
                        .getPlayerContextHolder(this.currentMediaId, this.currentMediaKind);
                if (existingHolder != null) {
                    existingHolder.finish(this, -1, false);
                }
            }
        }

        // The new pair is recorded in both modes, so the next call compares against it.
        this.currentMediaId = mediaId;
        this.currentMediaKind = mediaKind;
    }

    /**
     * A map that is passed in is changed in place and returned; a null argument yields a new map.
     */
    protected HashMap<String, String> addDebugExtraData(HashMap<String, String> extraData)
    {
        if (extraData == null)
            extraData = new HashMap<>();

        if (TEST_ENABLE_DEBUG_OUTPUT){
            extraData.put("_integration", getClass().getSimpleName());
            String ts = PersistentConfiguration.getInstance().getTimeStamp();
            extraData.put("_integrationCreation", ts);
        }

        return extraData;
    }

    /**
     * The zero values from the no-argument constructor are also what PlayerContextHolder uses when
     * no configuration is given.
     */
    public static class PlayerIntegrationConfiguration {
        int recordForReadIntervalSeconds;
        int lifeTimeDays;

        public PlayerIntegrationConfiguration() {
            recordForReadIntervalSeconds = 0;
            lifeTimeDays = 0;
        }

        public PlayerIntegrationConfiguration(int readIntervalSeconds, int lifeTimeDays) {
            recordForReadIntervalSeconds = readIntervalSeconds;
            this.lifeTimeDays = lifeTimeDays;
        }

        public int getRecordForReadIntervalSeconds() {
            return recordForReadIntervalSeconds;
        }

        public int getLifeTimeDays() {
            return lifeTimeDays;
        }
    }
}
