package com.elveto.cmsdkCore.managers.events;

import android.os.AsyncTask;

import com.elveto.cmsdkCore.configuration.Configuration;
import com.elveto.cmsdkCore.configuration.PersistentConfiguration;
import com.elveto.cmsdkCore.dao.DbUserEntry;
import com.elveto.cmsdkCore.dao.WithEventsCounterpart;
import com.elveto.cmsdkCore.db.CMSDKDatabaseFetcher;
import com.elveto.cmsdkCore.db.Itemable;
import com.elveto.cmsdkCore.events.ConsumptionEvent;
import com.elveto.cmsdkCore.events.Event;
import com.elveto.cmsdkCore.events.MediaEvent;
import com.elveto.cmsdkCore.logic.events.senders.BaseEventsSender;
import com.elveto.cmsdkCore.managers.CMSDKCoreManager;
import com.elveto.cmsdkCore.managers.access.SignupManager;
import com.elveto.cmsdkCore.managers.util.BaseManager;
import com.elveto.cmsdkCore.util.Logger;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Event Manager.
 */
public class EventManager extends BaseManager {
    /**
     * A compile-time switch that holds false.
     */
    private static final boolean TEST_ENABLE_IMMEDIATE_FLUSH = false;
    /**
     * A zero delay means the first periodic flush runs as soon as the timer is scheduled.
     */
    private static final long DELAY = 0;
    private static volatile EventManager mInstance;
    private static final String TAG = "EventManager";

    private Timer mtInterval;
    private TimerTask mFlushTask;
    /**
     * Senders are keyed by event key; an event whose key is in neither map is rejected when it is
     * reported.
     */
    private Map<String, BaseEventsSender> eventsSendersMap = new HashMap<>();
    private Map<String, BaseEventsSender> eventsSendersSpecialFlushMap = new HashMap<>();

    /**
     * objSync is static and guards both sender maps during build, lookup and flush.
     */
    private static final Object objSync = new Object();

    private AsyncTask<Void, ?, ?> runningTask;


    public static EventManager getInstance() {
        if (mInstance == null) {

            synchronized (EventManager.class) {
                if (mInstance == null) {
                    EventManager instance = new EventManager();
                    instance.initialize();
                    mInstance = instance;
                }
            }
        }
        return mInstance;
    }

    private EventManager() {

    }

    private void initialize() {

        mContext = Configuration.GLOBALCONTEXT;

        // Both maps are filled under the lock, so no report or flush sees a partly built map.
        synchronized (objSync) {
            CMSDKDatabaseFetcher fetcher = new CMSDKDatabaseFetcher(mContext);
            List<Itemable> _itemables = fetcher.buildEventsItemablesList(false);
            for (Itemable next : _itemables) {
                if (next instanceof WithEventsCounterpart) {
                    eventsSendersMap.put(((WithEventsCounterpart) next).getEventCopy().getKey(), new BaseEventsSender(mContext, next));
                }
            }
            // The same builder with true gives the special-flush event types, which go to a
            // separate map.
            _itemables = fetcher.buildEventsItemablesList(true);
            for (Itemable next : _itemables) {
                if (next instanceof WithEventsCounterpart) {
                    eventsSendersSpecialFlushMap.put(((WithEventsCounterpart) next).getEventCopy().getKey(), new BaseEventsSender(mContext, next));
                }
            }
        }

        // Periodic flushing starts as soon as the singleton is built.
        reschedulePeriodicFlush();

    }

    /**
     * Instantiates Timer Task
     *
     * @return a complete timer task object
     */
    private TimerTask getNewTimerTask() {
        return new TimerTask() {
            @Override
            public void run() {
                Logger.log(TAG, "Interval - " + PersistentConfiguration.getInstance().getEventsBatchTimeInterval());
                // Timer flushes cover only normal events, and they back off after a server
                // failure.
                flushEventsIfNoServerFailure(false);
            }
        };
    }

    /**
     * Reschedules interval event flushing, should be called when interval is updated
     */
    public void reschedulePeriodicFlush() {
        if (mtInterval != null) {
            // The old Timer is cancelled before a new one is made, or both threads would keep
            // flushing.
            mtInterval.cancel();
            mtInterval.purge();
        }

        mtInterval = new Timer();
        mFlushTask = getNewTimerTask();

        Logger.log(TAG, "reschedulePeriodicFlush Interval - " + PersistentConfiguration.getInstance().getEventsBatchTimeInterval());
        // The period comes from configuration each time, so a changed interval takes effect only
        // when this is called again.
        mtInterval.schedule(mFlushTask, DELAY, PersistentConfiguration.getInstance().getEventsBatchTimeInterval());
    }

    /**
     * Manually checks events counts, and flushes them according to the count value.
     */
    public void checkEventsLists() {
        DbUserEntry currentUser = SignupManager.getInstance().getCurrentUser();
        if (null == currentUser) {
            Logger.log(TAG, "checkEventsLists: No current user!");
            // it's still allowed to call this method before signup!
            return;
        }
        // Iterates the maps without objSync; they are only written during initialize().
        for (String next : eventsSendersMap.keySet()) eventsSendersMap.get(next).checkEvents();
        for (String next : eventsSendersSpecialFlushMap.keySet())
            eventsSendersSpecialFlushMap.get(next).checkEvents();
    }

    /**
     * Check if the given event is a valid event with valid payload. (This method takes also into account instance types and sub-classes).
     *
     * @param event the event object to check
     * @return true if given event has valid payload
     */
    public boolean checkValidEvent(Event event) {
        if (event instanceof MediaEvent) {
            if (!MediaEvent.checkValidMediaId(((MediaEvent) event).getMediaId())) return false;
        }
        // This check is redundant if ConsumptionEvent extends MediaEvent, and harmless either way.
        if (event instanceof ConsumptionEvent) {
            if (!MediaEvent.checkValidMediaId(((ConsumptionEvent) event).getMediaId()))
                return false;
        }
        return true;
    }

    /**
     * Report Event
     *
     * @param event the event to report
     * @return false if the event is invalid or reporting is disabled, true otherwise
     */
    public boolean reportEvent(Event event) {
        if (!checkValidEvent(event)) return false;

        // this portion of code is disabled in case of configuration
        if (PersistentConfiguration.getInstance().isDisabledCompileTimeOrRunTime()) {
            return false;
        }

        // The boolean result of the inner call is ignored, so true here means "accepted for
        // reporting", not "handed to a sender".
        reportEvent(event, false);
        return true;
    }

    /**
     * Report Event for the current silent user, without the requirement of signed up current user.
     *
     * @param event the event to report
     * @return false if the event is invalid or reporting is disabled, true otherwise
     */
    public boolean reportEventOfSilentUser(Event event) {
        if (!checkValidEvent(event)) return false;

        // this portion of code is disabled in case of configuration
        if (PersistentConfiguration.getInstance().isDisabledCompileTimeOrRunTime()) {
            return false;
        }

        reportEventOfSilentUser(event, false);
        return true;
    }

    /**
     * Allows cancelling events batch flush AsyncTask
     */
    public void cancel() {
        // cancel(true) may interrupt the flush mid-way; the reference is cleared in every case so
        // the next flush makes a new task.
        if (runningTask != null && runningTask.getStatus() == AsyncTask.Status.RUNNING) {
            runningTask.cancel(true);
        }
        runningTask = null;
    }

    /**
     * Checks if there are asynchronous tasks running
     *
     * @return true if async task is running or pending
     */
    public boolean isRunning() {
        return runningTask != null && (runningTask.getStatus() == AsyncTask.Status.RUNNING || runningTask.getStatus() == AsyncTask.Status.PENDING);
    }

    /**
     * Allows flushing events asynchronously
     *
     * @param useSpecialFlush true if only special events are to be flushed
     * @param ignoreErrors    true to flush even after a previous server failure
     */
    public void flushEventsAsync(boolean useSpecialFlush, boolean ignoreErrors) {
        // An AsyncTask can execute only once, so a finished or cancelled task is replaced before
        // executing.
        if (runningTask == null || runningTask.getStatus() == AsyncTask.Status.FINISHED || runningTask.isCancelled()) {
            runningTask = new FlushEventsAsyncTask(useSpecialFlush, this, ignoreErrors);
        }

        // A PENDING task is executed, and a RUNNING one is left alone, so a call during a flush
        // does not start a second one. The flags of this call are lost if a task is already
        // running.
        if (runningTask.getStatus() != AsyncTask.Status.RUNNING) {
            runningTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Report Event of the current silent user, without the requirement of signed up current user.
     *
     * @param event       the event to report
     * @param waitForFlag unused
     * @return true if the event was handed to its sender
     */
    private boolean reportEventOfSilentUser(Event event, boolean waitForFlag) {
        if (event == null)
            return false;
        if (!checkValidEvent(event)) return false;
        // Uses the silent user, so events can be recorded before signup.
        DbUserEntry currentUser = SignupManager.getInstance().getCurrentSilentUser();
        if (currentUser == null) {
            Logger.log(TAG, "reportEventOfSilentUser: No current silent user!");
            return false;
        }
        return doReportEventOfUser(currentUser, event);
    }

    /**
     * Report Event of the current user.
     *
     * @param event       the event to report
     * @param waitForFlag unused
     * @return true if the event was handed to its sender
     */
    public boolean reportEvent(Event event, boolean waitForFlag) {
        if (event == null)
            return false;
        if (!checkValidEvent(event)) return false;

        DbUserEntry currentUser = SignupManager.getInstance().getCurrentUser();
        if (currentUser == null) {
            Logger.log(TAG, "reportEvent: No current user!");
            return false;
        }

        return doReportEventOfUser(currentUser, event);
    }

    /**
     * In fact the method containing the common part of the above methods logic for reporting event
     * of given user and event
     *
     * @param currentUser who to report for
     * @param event       what to report
     * @return true in case of success
     */
    private boolean doReportEventOfUser(DbUserEntry currentUser, Event event) {
        BaseEventsSender sender;
        synchronized (objSync) {
            // The normal map is checked first; a key in both maps goes to the normal sender.
            sender = eventsSendersMap.get(event.getKey());
            if (null == sender) {
                sender = eventsSendersSpecialFlushMap.get(event.getKey());
            }
        }
        if (null == sender) {
            Logger.log(TAG, "reportEvent: No registered sender!");
            return false;
        }
        sender.reportEvent(event, currentUser);
        return true;
    }

    /**
     * Report List Of Events.
     *
     * @param listOfData  list of data for all events
     * @param waitForFlag unused
     * @return true on success only, e.g. in case currentUser exists
     */
    public boolean reportEvents(List<Event> listOfData, boolean waitForFlag) {
        if (listOfData == null || listOfData.isEmpty())
            return false;
        DbUserEntry currentUser = SignupManager.getInstance().getCurrentUser();
        if (currentUser == null) {
            Logger.log(TAG, "reportEvents: No current user!");
            return false;
        }
        // The sender is chosen from the first event only, so every event in the list is expected
        // to share its key.
        Event event = listOfData.get(0);
        BaseEventsSender sender;
        synchronized (objSync) {
            sender = eventsSendersMap.get(event.getKey());
            if (null == sender) {
                sender = eventsSendersSpecialFlushMap.get(event.getKey());
            }
        }
        if (null == sender) {
            Logger.log(TAG, "reportEvent: No registered sender!");
            return false;
        }
        sender.reportEvents(listOfData, currentUser);
        return true;
    }

    /**
     * Flush Events, which means sending them to server, if no server-error happened previously, and removing them from DB.
     *
     * @param withSpecialFlushFlag if true the flush will attempt only specially registered events
     * @return always true
     */
    private boolean flushEventsIfNoServerFailure(boolean withSpecialFlushFlag) {
        if (withSpecialFlushFlag) {// flush ONLY special events
            synchronized (objSync) {
                for (String next : eventsSendersSpecialFlushMap.keySet())
                    eventsSendersSpecialFlushMap.get(next).flushAllEventsIfNoServerFailure();
            }
        } else {// flush ONLY normal events
            synchronized (objSync) {
                for (String next : eventsSendersMap.keySet())
                    eventsSendersMap.get(next).flushAllEventsIfNoServerFailure();
            }
        }
        // Always returns true, so callers cannot tell whether anything was sent.
        return true;
    }

    /**
     * Flush Events, which means sending them to server and removing them from DB.
     *
     * @param withSpecialFlushFlag if true the flush will attempt only specially registered events
     * @return always true
     */
    public boolean flushEvents(boolean withSpecialFlushFlag) {
        if (withSpecialFlushFlag) {// flush ONLY special events
            synchronized (objSync) {
                for (String next : eventsSendersSpecialFlushMap.keySet())
                    eventsSendersSpecialFlushMap.get(next).flushAllEvents();
            }
        } else {
            synchronized (objSync) {
                for (String next : eventsSendersMap.keySet())
                    eventsSendersMap.get(next).flushAllEvents();
            }
        }
        return true;
    }

    /**
     * AsyncTask used to flush events
     */
    private static class FlushEventsAsyncTask extends AsyncTask<Void, Void, Void> {
        private boolean useSpecialFlush;
        private boolean ignoreServerFailure;
        /**
         * A WeakReference keeps the task from holding the manager alive.
         */
        private WeakReference<EventManager> reference;

        private FlushEventsAsyncTask(boolean useSpecialFlush, EventManager eventManager, boolean ignoreServerFailure) {
            this.useSpecialFlush = useSpecialFlush;
            this.ignoreServerFailure = ignoreServerFailure;
            reference = new WeakReference<>(eventManager);
        }

        @Override
        protected Void doInBackground(Void... params) {
            EventManager eventManager = reference.get();
            if (eventManager == null) {
                Logger.log(TAG, "FlushEventsAsyncTask: no eventManager!");
                return null;
            }
            Logger.log(TAG, "FlushEventsAsyncTask:uSF=" + useSpecialFlush);
            boolean flushed = (ignoreServerFailure ? eventManager.flushEvents(useSpecialFlush) : eventManager.flushEventsIfNoServerFailure(useSpecialFlush));

            // Only after a special flush is the scheduled special-events job cancelled; flushed is
            // always true, so this depends only on the flag and the context.
            if (flushed && useSpecialFlush && Configuration.GLOBALCONTEXT != null) {
                CMSDKCoreManager.ScheduledSpecialEventsFlushJob.cancelScheduledJob(Configuration.GLOBALCONTEXT);
            }
            return null;
        }
    }
}
