package com.elveto.cmsdkCore.managers.tags;

import android.os.AsyncTask;

import com.elveto.cmsdkCore.configuration.Configuration;
import com.elveto.cmsdkCore.dao.DbUserEntry;
import com.elveto.cmsdkCore.dao.WithTagsCounterpart;
import com.elveto.cmsdkCore.db.CMSDKDatabaseFetcher;
import com.elveto.cmsdkCore.db.Itemable;
import com.elveto.cmsdkCore.logic.tags.BaseTagsSender;
import com.elveto.cmsdkCore.logic.tags.TagsSenderFactory;
import com.elveto.cmsdkCore.managers.access.SignupManager;
import com.elveto.cmsdkCore.managers.util.BaseManager;
import com.elveto.cmsdkCore.tags.BaseTag;
import com.elveto.cmsdkCore.util.Logger;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The class represents the tag layer access. Every incoming/outgoing data passes this layer
 */
public class TagManager extends BaseManager {
    private static final long DELAY = 0L;
    private final static String TAG = "TagManager";

    /**
     * TagManager should be the only tagsSender in our app, this way we can be sure of thread-safety
     * of the code
     */
    private static volatile TagManager mInstance = null;

    /**
     * We have to ensure that only one instance is created and initialized
     *
     * @return the singleton instance
     */
    public static TagManager getInstance() {
        // Double-checked locking relies on mInstance being volatile; initialize() runs inside the
        // lock, before other callers pass the null check.
        if (mInstance == null) synchronized (TagManager.class) {
            if (mInstance == null) {
                TagManager instance = new TagManager();
                instance.initialize();
                mInstance = instance;
            }
        }
        return mInstance;
    }

    /**
     * Interval flush mechanism
     */
    private Timer mtInterval;
    private TimerTask mFlushTask;


    /**
     * Hides the constructor
     */
    private TagManager() {
    }


    private Map<String, BaseTagsSender> tagsSendersMap = new HashMap<>();


    /**
     * Initialize tag manager with interval and pending tags
     */
    private void initialize() {

        //Obtain application global context
        mContext = Configuration.GLOBALCONTEXT;

        final CMSDKDatabaseFetcher fetcher = new CMSDKDatabaseFetcher(mContext);

        List<Itemable> tagsItms = fetcher.buildTagsItemablesList();

        TagsSenderFactory factory = new TagsSenderFactory();

        for (Itemable itemable : tagsItms) {

            // Itemables without a tag counterpart get no sender, so tags of their class are
            // dropped in reportTag.
            if (itemable instanceof WithTagsCounterpart) {
                BaseTagsSender sender = factory.createTagSender(mContext, itemable);

                // One sender per tag class key; if two itemables share a key, the later sender
                // replaces the earlier.
                tagsSendersMap.put(((WithTagsCounterpart) itemable).getTagCopy().getTagClassKey(), sender);

            }
        }


        //Get intervals
        final long period = Configuration.getEventIntervalPeriod();

        mtInterval = new Timer();
        // The timer thread keeps flushing every period for the life of the process; there is no
        // cancel of mtInterval or mFlushTask in this class.
        mFlushTask = new TimerTask() {
            @Override
            public void run() {
                // Ticks are skipped while no global context is set, as the senders need it to
                // reach storage.
                if (Configuration.GLOBALCONTEXT == null) return;

                Logger.log(TAG, "Interval - " + period);
                flushTags(false);
            }
        };

        //Set the schedule function
        mtInterval.schedule(mFlushTask, DELAY, period);


    }

    /**
     * Reports a tag through the sender registered for its class key
     *
     * @param tag BaseTag tag
     */
    public void reportTag(BaseTag tag) {

        if (tag == null) return;

        // Tags reported while no user is signed in are logged and discarded, not queued.
        DbUserEntry user = SignupManager.getInstance().getCurrentUser();
        if (user == null) {
            Logger.log(TAG, "reportTag: No current user!");
            return;
        }

        BaseTagsSender sender = tagsSendersMap.get(tag.getTagClassKey());

        if (sender == null) {
            Logger.log(TAG, "reportTag: No registered sender for " + tag.getTagClassKey());
            return;
        }

        sender.reportTag(tag, user);
    }


    private AsyncTask<Void, ?, ?> runningTask;

    void cancel() {
        if (runningTask != null && runningTask.getStatus() == AsyncTask.Status.RUNNING) {
            runningTask.cancel(true);
        }
        // Cleared even when not running, so the next flushTagsAsync builds a new task.
        runningTask = null;

    }

    boolean isRunning() {
        return runningTask != null && (
                runningTask.getStatus() == AsyncTask.Status.RUNNING ||
                        runningTask.getStatus() == AsyncTask.Status.PENDING);
    }

    /**
     * The method starts asynchronous task to flush the tags stored locally
     *
     * @param ignoreServerFailure boolean flag indicating if tags should send even if server
     *                            failed for them
     */
    public void flushTagsAsync(boolean ignoreServerFailure) {

        // Any AsyncTask instance executes only once, so a fresh task is created whenever the
        // previous one has finished or been cancelled.
        if (runningTask == null || runningTask.getStatus() == AsyncTask.Status.FINISHED
                || runningTask.isCancelled()) {
            runningTask = new FlushTagsAsyncTask(this, ignoreServerFailure);
        }

        // A task that is still PENDING (created but not yet started) is executed here, while a
        // RUNNING one is left alone so two flushes never run from this path at once; executing a
        // FINISHED or cancelled task would throw, which is why one of those is replaced first.
        if (runningTask.getStatus() != AsyncTask.Status.RUNNING) {
            runningTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * The method flushes the tags rows stored locally (sends them to server)
     *
     * @param ignoreServerFailure boolean flag indicating if tags should send even if server
     *                            failed for them
     */
    private void flushTags(boolean ignoreServerFailure) {

        // Flushes may run on the timer thread and an AsyncTask thread together; the map is only
        // filled in initialize(), so iterating it here does not race with writes.
        for (String name : tagsSendersMap.keySet()) {
            tagsSendersMap.get(name).flushTags(ignoreServerFailure);
        }

    }

    // --------------------------------------------FLUSH TAGS ASYNCTASK--------------------------------------------------------


    private static class FlushTagsAsyncTask extends AsyncTask<Void, Void, Void> {
        /**
         * Weak reference so a queued task does not keep the manager alive; the singleton normally
         * stays reachable through mInstance anyway.
         */
        private WeakReference<TagManager> reference;
        private boolean ignoreServerFailure;

        /**
         * Class constructor, saving the weakref to the instance of tag manager to avoid leaks
         *
         * @param manager is TagManager's instance
         */
        private FlushTagsAsyncTask(TagManager manager, boolean ignoreServerFailure) {
            this.reference = new WeakReference<>(manager);
            this.ignoreServerFailure = ignoreServerFailure;
        }


        @Override
        protected Void doInBackground(Void... params) {

            TagManager manager = reference.get();
            if (manager == null) {
                Logger.log(TAG, "FlushTagsAsyncTask: no tagManager!");
                return null;
            }

            manager.flushTags(ignoreServerFailure);
            return null;
        }

    }


}
