/*
 * Keeps the consumption events that are currently open, persists each one and the list of their
 * ids through PersistentConfiguration, and reports them through EventManager when they stop, or
 * when a new start or a later reportStoredConsumptionEvents finds them still open.
 * startConsumptionEvent adds an event and writes it to storage. updateTrackedConsumptionEvent
 * queues rewrites that a repeating timer task performs. stopConsumptionEvent reports the event and
 * drops it from memory and storage. Events that cannot be reported are folded into ErrorContainer
 * records keyed by media id and kind; these are persisted and later sent as player_error media
 * events, with objSync guarding the tracker's lists and objSyncTT the timer task's queue.
 */
package com.elveto.cmsdkCore.logic.events;

import android.content.Context;

import com.elveto.cmsdkCore.CMSDKTypes;
import com.elveto.cmsdkCore.configuration.PersistentConfiguration;
import com.elveto.cmsdkCore.events.CMSDKInternalEventUtils;
import com.elveto.cmsdkCore.events.ConsumptionEvent;
import com.elveto.cmsdkCore.events.MediaEvent;
import com.elveto.cmsdkCore.managers.events.EventManager;
import com.elveto.cmsdkCore.managers.util.BaseManager;
import com.elveto.cmsdkCore.util.Logger;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

public class ActiveConsumptionEventsTracker extends BaseManager {
    private static final String TAG = "ActiveConsumptionEventsTracker";

    /**
     * Volatile so that threads reading it outside the lock in getInstance see a fully initialized
     * instance.
     */
    private static volatile ActiveConsumptionEventsTracker mInstance = null;
    /**
     * When true, starting an event leaves other open events alone; when false, each start first
     * auto-sends every open event.
     */
    private boolean mIsMultiplePlayersAllowedMode = false;

    //container with serialized event ids
    private ArrayList<String> mConsumptionEventsIds = null;
    //container with active consumption events
    private ArrayList<ConsumptionEvent> mActiveConsumptionEvents = null;
    //container with error information
    private ArrayList<ErrorContainer> mActiveErrorContainer = null;

    //objSync for changes in mConsumptionEventsIds/mActiveConsumptionEvents and corresponding store in persistent storage
    private static final Object objSync = new Object();
    /**
     * Guards only the changed-event queue inside the timer task, so queuing a change and a write
     * pass do not interleave.
     */
    private static final Object objSyncTT = new Object();


    /**
     * initialize runs on a local before the field is assigned, so a caller that sees a non-null
     * mInstance also sees the restored lists.
     */
    public static ActiveConsumptionEventsTracker getInstance() {
        if (mInstance == null) {
            synchronized (ActiveConsumptionEventsTracker.class) {
                if (mInstance == null) {
                    ActiveConsumptionEventsTracker instance = new ActiveConsumptionEventsTracker();
                    instance.initialize();
                    mInstance = instance;
                }
            }
        }
        return mInstance;
    }

    /**
     * Restores the open-event ids and error containers from storage, falling back to empty lists
     * when nothing was stored. The in-memory event list always starts empty, so events from a
     * previous run are known only by id until reportStoredConsumptionEvents reads them back.
     */
    private void initialize(){
        mConsumptionEventsIds = PersistentConfiguration.getInstance().deserializeActiveConsumptionEventsIds();
        if(mConsumptionEventsIds == null){
            mConsumptionEventsIds = new ArrayList<String>();
        }
        mActiveConsumptionEvents = new ArrayList<ConsumptionEvent>();
        mActiveErrorContainer = PersistentConfiguration.getInstance().deserializeErrorContainers();
        if(mActiveErrorContainer == null){
            mActiveErrorContainer = new ArrayList<ErrorContainer>();
        }
    }

    public void setMultiplePlayersAllowedMode(boolean isMultiplePlayersAllowedMode){
        mIsMultiplePlayersAllowedMode = isMultiplePlayersAllowedMode;
    }

    public boolean shouldBeMultiplePlayersAllowed(){
        return mIsMultiplePlayersAllowedMode;
    }

    /**
     * Reads back the event for each persisted id and auto-sends it flagged as coming from storage;
     * ids whose event cannot be read are skipped. Then every pending error container is reported
     * and cleared.
     */
    public void reportStoredConsumptionEvents(Context context){
        synchronized (objSync) {
            //get events from storage and report
            if(!mConsumptionEventsIds.isEmpty()) {
                ConsumptionEvent storedConsumptionEvent;
                for (String sEntryKey:mConsumptionEventsIds) {
                    storedConsumptionEvent = PersistentConfiguration.getInstance().deserializeConsumptionEventById(sEntryKey);
                    if (storedConsumptionEvent != null) {
                        //add extra to identify event as autosend
                        autosendOutConsumptionEvent(context, storedConsumptionEvent, true);
                    }
                }

                mConsumptionEventsIds.clear();
            }
            //report all errors
            reportErrorContainers(context);
        }
    }

    /**
     * Invalid input (null context or event, or an event EventManager rejects) is ignored. In
     * single-player mode every still-open event is auto-sent and dropped before the new one is
     * tracked, so only the new event remains open; in multiple-player mode the new event is simply
     * added.
     */
    public void startConsumptionEvent(Context context, ConsumptionEvent consumptionEvent){
        if(context == null || consumptionEvent == null || !EventManager.getInstance().checkValidEvent(consumptionEvent)){
            return;
        }
        if(shouldBeMultiplePlayersAllowed()){
            synchronized (objSync) {
                doStartConsumptionEvent(context, consumptionEvent);
            }
        }else{
            // checkErrorContainers with false leaves the stored containers in place if one matches
            // the new event's media id and kind; otherwise it reports and clears them all before
            // the new event is tracked.
            synchronized (objSync) {
                //check if there is any "already opened" consumption event, then auto send it
                if(!mActiveConsumptionEvents.isEmpty()) {
                    //add extra to identify event as autosend
                    for (ConsumptionEvent ce:mActiveConsumptionEvents) {
                        // Passing false makes a non-reportable event go into the persisted error
                        // containers instead of being reported at once.
                        autosendOutConsumptionEvent(context, ce, false);
                    }
                    //"cleanup internal storage related items"
                    mConsumptionEventsIds.clear();
                    // Both lists are cleared together so ids and events stay in step; each event's
                    // own stored entry was already overwritten with null by the auto-send.
                    mActiveConsumptionEvents.clear();
                }
                //processed with error container
                checkErrorContainers(context, consumptionEvent, false);
                //processed with new event
                doStartConsumptionEvent(context, consumptionEvent);
            }
        }
    }



    /**
     * Only events already tracked (found with equals in the active list) are rewritten; anything
     * else returns with no effect. The write is deferred: the event is queued on the running
     * serialization task, or a new task is started with it, and the timer writes it within one 750
     * ms period.
     */
    public void updateTrackedConsumptionEvent(Context context, ConsumptionEvent consumptionEvent) {
        if(context == null || consumptionEvent == null || !EventManager.getInstance().checkValidEvent(consumptionEvent)){
            return;
        }
        if(!mActiveConsumptionEvents.isEmpty()){
            synchronized (objSync) {
                //check if event is tracked already
                if(mActiveConsumptionEvents.indexOf(consumptionEvent) == -1){
                    return;
                }
                // Both the timer and the task must exist for the task to be reused; after
                // stopConsumptionEventsSerializationTimerTask clears them, the next update creates
                // a new task.
                if(mtIntervalSerializeUpdatedConsumptionEvent != null && ttSerializeUpdatedConsumptionEvents != null){
                    ttSerializeUpdatedConsumptionEvents.addChangedEvent(consumptionEvent);
                }else {
                    //create timer with timer task to serialize only "latest" consumption event
                    createConsumptionEventsSerializationTimerTask(context, consumptionEvent);
                }
            }
        }
    }

    /**
     * Returns what EventManager.reportEvent returned, or false when the input is invalid or the
     * event could not be reported and became an error container. In the reported and
     * error-container cases the event is then removed from memory and storage.
     */
    public boolean stopConsumptionEvent(Context context, ConsumptionEvent consumptionEvent){
        //check input params
        boolean bResultedForEvent = false;
        if(context == null || consumptionEvent == null || !EventManager.getInstance().checkValidEvent(consumptionEvent)){
            return bResultedForEvent;
        }
        if(consumptionEvent.canBeReported()) {
            bResultedForEvent = EventManager.getInstance().reportEvent(consumptionEvent);
        }else{
            //just report there was something what should be reported but was skipped for some reason
            Logger.log(TAG, "stopConsumptionEvent: skipped consumption event reporting: " + consumptionEvent.getMediaId() + "/" +  consumptionEvent.getMediaKind());
            appendNewErrorContainerFromConsumptionEvent(context, consumptionEvent);
        }

        // Once the id is out of the persisted list, a later reportStoredConsumptionEvents no
        // longer looks this event up.
        synchronized (objSync) {
            //remove from active consumption event list
            mActiveConsumptionEvents.remove(consumptionEvent);

            //get id from consumption event
            String sEntryKey = consumptionEvent.getSerializationEventId();
            //remove id from internal id lst
            mConsumptionEventsIds.remove(sEntryKey);

            //do final serialization into storage
            PersistentConfiguration.getInstance().serializeConsumptionEventById(context, null, sEntryKey);
            PersistentConfiguration.getInstance().serializeConsumptionEventIds(context, mConsumptionEventsIds);

            //stop the serialization timer if all events are stopped
            if(mActiveConsumptionEvents.isEmpty() && mtIntervalSerializeUpdatedConsumptionEvent != null){
                // The timer runs only while at least one event is open; the next update after this
                // starts a new one.
                stopConsumptionEventsSerializationTimerTask();
            }
        }
        return bResultedForEvent;
    }


    /**
     * Shared by both auto-send paths; the flag is passed through to choose how a non-reportable
     * event is recorded.
     */
    private void autosendOutConsumptionEvent(Context context, ConsumptionEvent consumptionEvent, boolean bStoredConsumptionEvent){
        //add extra to identify event as autosend
        CMSDKInternalEventUtils.addExtraData(consumptionEvent, "auto_send", String.valueOf(true));
        doReportAndRemoveStoredConsumptionEvent(context, consumptionEvent, bStoredConsumptionEvent);
    }


    /**
     * Unlike stopConsumptionEvent, this ignores the report result and leaves the id lists to the
     * caller, which clears them after its loop.
     */
    private void doReportAndRemoveStoredConsumptionEvent(Context context, ConsumptionEvent consumptionEvent, boolean bSerializedFromStorage) {
        if (consumptionEvent.canBeReported()) {
            EventManager.getInstance().reportEvent(consumptionEvent);
        } else {
            Logger.log(TAG, "doReportAndRemoveStoredConsumptionEvent: skipped consumption event reporting: " + consumptionEvent.getMediaId() + "/" + consumptionEvent.getMediaKind());
            //just report there was something what should be reported but was skipped for some reason
            if(bSerializedFromStorage){
                // An event read back from storage is reported at once as a one-off player_error
                // with its own count, instead of being merged into the persisted containers.
                ErrorContainer errorContainer = new ErrorContainer(consumptionEvent);
                errorContainer.report();
            }else{
                appendNewErrorContainerFromConsumptionEvent(context, consumptionEvent);
            }
        }
        //do final serialization into storage
        PersistentConfiguration.getInstance().serializeConsumptionEventById(context, null, consumptionEvent.getSerializationEventId());
    }



    /**
     * Callers hold objSync. The event and its id are added together, then both the event and the
     * updated id list are written, so storage knows the event even if the process ends before it
     * stops.
     */
    private void doStartConsumptionEvent(Context context, ConsumptionEvent consumptionEvent){
        //add consumption event to tracked events
        mActiveConsumptionEvents.add(consumptionEvent);

        //get id from consumption event and insert it into internal id storage
        mConsumptionEventsIds.add(consumptionEvent.getSerializationEventId());

        //do initial serialization into storage
        PersistentConfiguration.getInstance().serializeConsumptionEventById(context, consumptionEvent, consumptionEvent.getSerializationEventId());
        PersistentConfiguration.getInstance().serializeConsumptionEventIds(context, mConsumptionEventsIds);

    }

    /**
     * Looks for a container with the event's media id and kind. With bSingleCheck true, a match
     * gets the event's error count added and the list is saved; with false, a match is left as it
     * is. Either way a match returns true. With no match, every stored container is reported and
     * cleared and false is returned: with containers for A/video and B/audio and an event for
     * C/video, both are sent and the list is emptied.
     */
    private boolean checkErrorContainers(Context context, ConsumptionEvent consumptionEvent, boolean bSingleCheck){
        if(!mActiveErrorContainer.isEmpty()){
            for (ErrorContainer ec:mActiveErrorContainer) {
                if(ec.hasDataOf(consumptionEvent)){
                    if(bSingleCheck){
                        ec.updateFrom(consumptionEvent);
                        PersistentConfiguration.getInstance().serializeErrorContainers(context, mActiveErrorContainer);
                    }
                    return true;
                }
            }
            //no matching container: report and clear the stored ones
            reportErrorContainers(context);
        }
        return false;
    }

    private void reportErrorContainers(Context context){
        if(!mActiveErrorContainer.isEmpty()){
            for (ErrorContainer ec:mActiveErrorContainer) {
                ec.report();
            }
            // The emptied list is saved so storage matches memory.
            mActiveErrorContainer.clear();
            PersistentConfiguration.getInstance().serializeErrorContainers(context, mActiveErrorContainer);
        }
    }

    /**
     * Takes objSync itself, so it works when called from stopConsumptionEvent outside the lock;
     * Java monitors are reentrant, so calls from paths already holding objSync do not block.
     */
    private void appendNewErrorContainerFromConsumptionEvent(Context context, ConsumptionEvent consumptionEvent){
        synchronized (objSync) {
            // With no match, checkErrorContainers has already reported and cleared the others, so
            // the list then holds just this new container.
            if(!checkErrorContainers(context, consumptionEvent, true)) {
                mActiveErrorContainer.add(new ErrorContainer(consumptionEvent));
                PersistentConfiguration.getInstance().serializeErrorContainers(context, mActiveErrorContainer);
            }
        }
    }


    /**
     * Serializable record of player errors for one media id and kind, persisted between runs and
     * sent as a single player_error media event carrying the count.
     */
    public static class ErrorContainer implements Serializable {
        private static final long serialVersionUID = 1417237979416064716L;

        public ErrorContainer(){}

        /**
         * Starts with the event's current error count; later events for the same media are added
         * through updateFrom.
         */
        ErrorContainer(ConsumptionEvent consumptionEvent) {
            mediaId = consumptionEvent.getMediaId();
            mediaKind = consumptionEvent.getMediaKind();
            errorCount = consumptionEvent.getErrorCount();
        }


        /**
         * Both stored fields must be non-null, so a container with a null id or kind never matches
         * and such events always get a new container.
         */
        boolean hasDataOf(ConsumptionEvent consumptionEvent) {
            return mediaId != null && mediaId.equals(consumptionEvent.getMediaId()) && mediaKind != null && mediaKind.equals(consumptionEvent.getMediaKind());
        }

        /**
         * Accumulates: a count of 2 plus an event with 3 errors gives 5.
         */
        void updateFrom(ConsumptionEvent consumptionEvent) {
            this.errorCount += consumptionEvent.getErrorCount();
        }

        public void report(){
            HashMap<String, String> extra = new HashMap<String, String>();
            extra.put("error_cnt", String.valueOf(errorCount));
            // mediaKind is converted with contentTypeStringToEnumOrTrack, and error_cnt holds the
            // accumulated count as a string.
            EventManager.getInstance().reportEvent(new MediaEvent(mediaId, CMSDKTypes.contentTypeStringToEnumOrTrack(mediaKind), "player_error", extra));
        }

        protected String mediaId;
        protected String mediaKind;
        protected int errorCount = 0;
    }

    /**
     * Inner class so it shares objSyncTT with the tracker; it holds the context from the first
     * update and the events queued since the last pass.
     */
    private class ConsumptionEventsSerializationTimerTask extends TimerTask {
        private Context context = null;

        //container with changed consumption events
        private ArrayList<ConsumptionEvent> consumptionEventsChanged = new ArrayList<ConsumptionEvent>();

        ConsumptionEventsSerializationTimerTask(Context context, ConsumptionEvent consumptionEvent){
            this.context = context;
            consumptionEventsChanged.add(consumptionEvent);
        }

        void addChangedEvent(ConsumptionEvent consumptionEvent){
            synchronized (objSyncTT) {
                //add changed event to the storage
                consumptionEventsChanged.add(consumptionEvent);
            }
        }

        /**
         * Runs on the Timer thread, first at once and then every 750 ms. A queued event is written
         * only while isStarted() holds, and the queue is emptied after each pass.
         */
        @Override
        public void run() {
            synchronized (objSyncTT) {
                //do serialization for all changed consumption events
                if (!consumptionEventsChanged.isEmpty()) {
                    for(ConsumptionEvent event:consumptionEventsChanged){
                        if(event.isStarted()){
                            PersistentConfiguration.getInstance().serializeConsumptionEventById(context, event, event.getSerializationEventId());
                        }
                    }
                    consumptionEventsChanged.clear();
                }
            }
        }
    }

    //timer which will track consumption event updates and serialize them
    private Timer mtIntervalSerializeUpdatedConsumptionEvent = null;
    /**
     * Set together when the timer starts and cleared together when it stops;
     * updateTrackedConsumptionEvent checks both to decide whether to reuse the task.
     */
    private ConsumptionEventsSerializationTimerTask ttSerializeUpdatedConsumptionEvents = null;

    /**
     * Period in milliseconds between write passes.
     */
    private static final long DELAY_SERIALIZE_CONSUMPTION_EVENT = 750;

    /**
     * Synchronized on the tracker instance, not objSync; the null check keeps a second timer from
     * being created while one is running.
     */
    private synchronized void createConsumptionEventsSerializationTimerTask(Context context, ConsumptionEvent consumptionEvent){
        if(mtIntervalSerializeUpdatedConsumptionEvent == null) {
            mtIntervalSerializeUpdatedConsumptionEvent = new Timer();
            mtIntervalSerializeUpdatedConsumptionEvent.schedule(ttSerializeUpdatedConsumptionEvents = new ConsumptionEventsSerializationTimerTask(context, consumptionEvent), 0, DELAY_SERIALIZE_CONSUMPTION_EVENT);
        }
    }

    /**
     * cancel lets any pass already running finish and stops further runs; purge drops the
     * cancelled task from the timer's queue. Clearing both fields lets the next update start a
     * fresh timer.
     */
    private synchronized void stopConsumptionEventsSerializationTimerTask(){
        if (mtIntervalSerializeUpdatedConsumptionEvent != null) {
            mtIntervalSerializeUpdatedConsumptionEvent.cancel();
            mtIntervalSerializeUpdatedConsumptionEvent.purge();
            mtIntervalSerializeUpdatedConsumptionEvent = null;
            ttSerializeUpdatedConsumptionEvents = null;
        }
    }

}
