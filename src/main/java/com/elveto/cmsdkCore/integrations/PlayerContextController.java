/*
 * Owns the PlayerContextHolder objects that track consumption: a single holder, or one holder per
 * media id and kind when the events tracker allows multiple players. changeMedia creates holders
 * and finishes or releases the ones they replace. Integrations fetch holders with
 * getPlayerContextHolder to forward player callbacks. In multiple-player mode, holders whose
 * creating integration has been garbage-collected are finished as interrupts and dropped on the
 * next changeMedia.
 */
package com.elveto.cmsdkCore.integrations;

import com.elveto.cmsdkCore.CMSDKTypes;
import com.elveto.cmsdkCore.configuration.PersistentConfiguration;
import com.elveto.cmsdkCore.logic.events.ActiveConsumptionEventsTracker;
import com.elveto.cmsdkCore.util.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

public class PlayerContextController {

    public final static String TAG = "PlayerContextController";
    private static volatile PlayerContextController mInstance = null;
    /**
     * Guards the scan of mapOfHolders and the writes to it.
     */
    private static final Object objSync = new Object();

    /**
     * Double-checked locking on the volatile field creates the instance at most once across
     * threads.
     */
    public static PlayerContextController getInstance() {
        if (mInstance == null) {
            synchronized (PlayerContextController.class) {
                if (mInstance == null) {
                    mInstance = new PlayerContextController();
                }
            }
        }
        return mInstance;
    }

    private PlayerContextHolder playerContextHolder = null;
    private HashMap<String, PlayerContextHolder> mapOfHolders = new HashMap<>();

    public void changeMedia(BaseIntegration creator,
                            String mediaId,
                            CMSDKTypes.ContentType mediaKind,
                            HashMap<String, String> extraData,
                            BaseIntegration.PlayerIntegrationConfiguration config,
                            String cType)
    {
        // While the SDK is disabled, no holder is created and existing holders are left as they
        // are.
        if (PersistentConfiguration.getInstance().isDisabledCompileTimeOrRunTime()) {
            Logger.log(TAG, "SDK is disabled! No playerContextHolder");
            return;
        }

        if (ActiveConsumptionEventsTracker.getInstance().shouldBeMultiplePlayersAllowed()) {
            // multiple players - scan all

            scanAndReleaseUnusedHolders();

            // A holder already stored under the same key is replaced by this put.
            PlayerContextHolder holder = new PlayerContextHolder(creator, mediaId, mediaKind,
                    extraData, config, cType);
            synchronized (objSync) {
                mapOfHolders.put(getGenericContentKey(mediaId, mediaKind), holder);
            }
        } else {
            // A different media finishes the previous holder as an interrupt at its last position.
            // The holder's own creator is passed, so its creator check passes.
            if (playerContextHolder != null) {
                // When the same id and kind arrive again, the existing holder and its running
                // event are kept.
                if (playerContextHolder.isSameMedia(mediaId, mediaKind)) {
                    // scenario 0: we're already set up for the same media
                    return;
                }
                // scenario 1: a playerholder exists from the previous track, finish it
                playerContextHolder.finish(playerContextHolder.getCreator(), -1, false);
            }
            playerContextHolder = new PlayerContextHolder(creator, mediaId, mediaKind, extraData,
                    config, cType);
        }
    }

    public PlayerContextHolder getPlayerContextHolder(String MediaId,
                                                      CMSDKTypes.ContentType mediaKind)
    {
        if (ActiveConsumptionEventsTracker.getInstance().shouldBeMultiplePlayersAllowed()) {
            return mapOfHolders.get(getGenericContentKey(MediaId, mediaKind));
        } else {
            // In single-player mode the id and kind are ignored, and the one holder, possibly
            // null, is returned.
            return playerContextHolder;
        }
    }

    private void scanAndReleaseUnusedHolders() {
        synchronized (objSync) {
            Set<String> keys = mapOfHolders.keySet();
            if (keys.isEmpty()) {
                return;
            }
            // Keys are collected first and removed after the loop, because removing entries while
            // iterating the key set would throw ConcurrentModificationException.
            ArrayList<String> listOfKeysToRemove = new ArrayList<>();
            for (String key : keys) {
                PlayerContextHolder holder = mapOfHolders.get(key);
                if (holder != null && holder.canBeReleased()) {
                    listOfKeysToRemove.add(key);
                    holder.finish(holder.getCreator(), -1, false);
                }
            }
            for (String key : listOfKeysToRemove) {
                mapOfHolders.remove(key);
            }

        }
    }

    private static String getGenericContentKey(String id, CMSDKTypes.ContentType contentType) {
        // The kind must be non-null. For id "42" and a kind named K, the key is "42__##__K".
        return id + "__##__" + contentType.name();
    }
}
