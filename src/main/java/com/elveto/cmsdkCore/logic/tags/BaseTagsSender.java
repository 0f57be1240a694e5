/*
 * Stores tags in one database table and sends them to the server one row at a time per user.
 * reportTag saves each new tag and, when sending is allowed, starts a chain: flushNextTagForUser
 * fetches the next stored row and flushes it with this object as its callback, and onTagProcessed
 * then asks for the row after it. A chain ends when no row is found, the device is offline, or the
 * result is KeepInDbOnServerFailure; that result is also kept per user so later tags are only
 * stored. Two lists guarded by objSync track busy users and in-flight rows, so reportTag and
 * flushTags don't start a second chain for a busy user.
 */
package com.elveto.cmsdkCore.logic.tags;

import android.content.Context;
import android.util.LongSparseArray;

import com.elveto.cmsdkCore.configuration.Configuration;
import com.elveto.cmsdkCore.dao.DbUserEntry;
import com.elveto.cmsdkCore.dao.WithTagsCounterpart;
import com.elveto.cmsdkCore.db.CMSDKDatabaseFetcher;
import com.elveto.cmsdkCore.db.Itemable;
import com.elveto.cmsdkCore.managers.access.SignupManager;
import com.elveto.cmsdkCore.tags.BaseTag;
import com.elveto.cmsdkCore.util.Logger;
import com.elveto.cmsdkCore.util.Utils;

import java.util.ArrayList;
import java.util.List;

public class BaseTagsSender implements BaseTagProcessedCallback {

    private static final String TAG = "BaseTagsSender";

    private Context mContext;
    /**
     * Guards both in-flight lists below; the per-user results use their own lock,
     * objSyncLastResults.
     */
    private final Object objSync = new Object();
    /**
     * Row ids handed to flushFromDatabase whose callback has not yet arrived, so the same row is
     * not sent twice.
     */
    private List<Long> mTagsIdsInProcessing = new ArrayList<>();
    /**
     * Users with a running chain; while a user is listed, reportTag only stores that user's new
     * tags and flushTags skips the user.
     */
    private List<Long> mUserIdsInProcessing = new ArrayList<>();

    /**
     * Sample row that tells the fetcher which table to count and read; its table name also labels
     * every log line.
     */
    private Itemable itemableExample;

    public BaseTagsSender(Context context, Itemable itemableExample) {
        mContext = context;
        this.itemableExample = itemableExample;
    }

    // Tags are only flushed right away if the dbUserEntry has a valid sessionId
    public void reportTag(BaseTag tag, DbUserEntry dbUserEntry) {
        // at first - check if exceeds max num of items in the database
        CMSDKDatabaseFetcher fetcher = new CMSDKDatabaseFetcher(mContext);
        // When the table is full the tag is dropped: it is neither stored nor sent.
        if (fetcher.checkIfExceedsMaxPerTableNumber(itemableExample, Configuration.getTagsMaxPerTableNumber())) {
            log("reportTag: exceeds max on saving to DB! TagsMaxPerTableNumber "+Configuration.getTagsMaxPerTableNumber());
            return;
        }

        // then check if online
        if (!Utils.isDeviceOnline()) {
            log("reportTag: not online - save to DB!");
            // Stored only; the row waits for a later flush.
            tag.saveToDb(mContext, dbUserEntry.getPrimaryId());
            return;
        }

        // then check if there was a KeepInDbOnServerFailure in responses for this user
        BaseTag.BaseTagProcessResponseResult responseResult;
        synchronized (objSyncLastResults) {
            // A user with no recorded result gets null, so the user is treated as having no server
            // failure.
            responseResult = lastTagProcessedResultsPerUserId.get(dbUserEntry.getPrimaryId());
        }
        // After a server failure, new tags are only stored until a later result replaces this one,
        // for example after flushTags(true).
        if (responseResult == BaseTag.BaseTagProcessResponseResult.KeepInDbOnServerFailure) {
            log("reportTag: KeepInDbOnServerFailure - save to DB!");
            tag.saveToDb(mContext, dbUserEntry.getPrimaryId());
            return;
        }

        // then check if currently the tags queue for this user is currently processed - if so, save to db
        synchronized (objSync) {
            // The running chain reads on from the database, so a second chain here could send the
            // same rows twice.
            if (mUserIdsInProcessing.contains(dbUserEntry.getPrimaryId())) {
                log("reportTag: this user's tags queue is currently processed - save to DB!");
                tag.saveToDb(mContext, dbUserEntry.getPrimaryId());
                return;
            }
        }

        // else, save to db and start flushing asap
        long newTagId = tag.saveToDb(mContext, dbUserEntry.getPrimaryId());
        // Without a valid session the tag stays stored for flushTags. lastId is the new row id
        // minus one, e.g. id 42 gives 41, whereas flushTags passes -1.
        if (dbUserEntry.hasSessionIdWithAppVersionCheck()) {
            flushNextTagForUser(dbUserEntry.getPrimaryId(), newTagId-1);
        }
    }

    // if includeServerFailures set to true - flushes tags even if KeepInDbOnServerFailure takes place in the last item
    public void flushTags(boolean includeServerFailures)
    {
        // Nothing is fetched while offline, so no chain starts.
        if (!Utils.isDeviceOnline()) {
            String message = "Can't Flush stored tags - offline";
            log(message);
            return;
        }

        // get all users with sessions in database
        List<DbUserEntry> userEntries = SignupManager.getInstance().getUsersWithSessions(mContext);
        // A null or empty list of users means there is nothing to flush.
        if (userEntries != null && !userEntries.isEmpty()) {
            for (DbUserEntry userEntry : userEntries) {
                // if not flushing server failures - then check if there was one
                if (!includeServerFailures) {
                    BaseTag.BaseTagProcessResponseResult responseResult;
                    synchronized (objSyncLastResults) {
                        responseResult = lastTagProcessedResultsPerUserId.get(userEntry.getPrimaryId());
                    }
                    // Users whose last result was a server failure are skipped unless the caller
                    // asked to include them.
                    if (responseResult == BaseTag.BaseTagProcessResponseResult.KeepInDbOnServerFailure) {
                        continue;
                    }
                }
                boolean userIdInProcessing = false;
                synchronized (objSync) {
                    userIdInProcessing = mUserIdsInProcessing.contains(userEntry.getPrimaryId());
                }
                // Busy users are left to their running chain; the others start from lastId -1.
                if (!userIdInProcessing) {
                    flushNextTagForUser(userEntry.getPrimaryId(), -1);
                }
            }
        }
    }

    private void flushNextTagForUser(long userPrimaryId, long lastId)
    {
        // Going offline ends the chain, and the user is released so a later reportTag or flushTags
        // can start it again.
        if (!Utils.isDeviceOnline()) {
            String message = "flushNextTagForUser: can't flush stored tags - offline";
            log(message);
            synchronized (objSync) {
                // Long.valueOf selects remove(Object), so the user id is removed by value and not
                // used as a list index.
                boolean removed = mUserIdsInProcessing.remove(Long.valueOf(userPrimaryId));
                if (removed) {
                    Utils.logArray("BaseTagsSender/" + itemableExample.getTableName(), "flushNextTagForUser: offline, flushNextTagForUser: ", mUserIdsInProcessing);
                }
            }
            return;
        }

        CMSDKDatabaseFetcher fetcher = new CMSDKDatabaseFetcher(mContext);
        // Asks the fetcher for this user's next stored row relative to lastId.
        Itemable item = fetcher.fetchNextTag(itemableExample, userPrimaryId, lastId);

        // Only rows that can give a tag copy are sent, with this object as callback, so
        // onTagProcessed runs next; null or any other result ends the chain below.
        if (item instanceof WithTagsCounterpart) {
            log("flushNextTagForUser("+userPrimaryId+","+lastId+"): "+item.getPrimaryId());
            synchronized (objSync) {
                // The row is already in flight, and its pending callback will continue the chain.
                if (mTagsIdsInProcessing.contains(item.getPrimaryId())) {
                    return;
                }
                mTagsIdsInProcessing.add(Long.valueOf(item.getPrimaryId()));
                // The user is already listed when this call comes from onTagProcessed during a
                // running chain.
                if (!mUserIdsInProcessing.contains(userPrimaryId)) {
                    mUserIdsInProcessing.add(userPrimaryId);
                    Utils.logArray("BaseTagsSender/" + itemableExample.getTableName(), "flushNextTagForUser: updating mUserIdsInProcessing: ", mUserIdsInProcessing);
                }
            }
            ((WithTagsCounterpart) item).getTagCopy().flushFromDatabase(mContext, new BaseTagSendingContext(BaseTagSendingContext.Mode.FlushingTags, this));
        } else {
            // No next row means the chain is finished, so the user is released.
            log("flushNextTagForUser("+userPrimaryId+","+lastId+"): none");
            synchronized (objSync) {
                boolean removed = mUserIdsInProcessing.remove(Long.valueOf(userPrimaryId));
                if (removed) {
                    Utils.logArray("BaseTagsSender/" + itemableExample.getTableName(), "flushNextTagForUser: finished, mUserIdsInProcessing: ", mUserIdsInProcessing);
                }
            }
        }
    }

    @Override
    public void onTagProcessed(Context context, BaseTag tag, long userPrimaryId, BaseTag.BaseTagProcessResponseResult responseResult, BaseTagSendingContext baseTagSendingContext) {
        // Only tags built from a stored row carry such an item; other tags skip all chain handling
        // and only reach the hook.
        boolean tagRelatedToDatabase = false;
        Itemable itemable = tag.getItemableIfProvided();
        if (itemable instanceof WithTagsCounterpart) {
            tagRelatedToDatabase = true;
             synchronized (objSync) {
                // The row id is freed whatever the result, so the row can be fetched again if it
                // stays stored.
                mTagsIdsInProcessing.remove(Long.valueOf(itemable.getPrimaryId()));
            }
        }

        // implementation specific
        onTagProcessed(context, tag, userPrimaryId, responseResult);

        // only for tags that are in db
        if (tagRelatedToDatabase) {
            // remember the last response for this user, then continue flushing or stop on a server failure
            synchronized (objSyncLastResults) {
                // Any result replaces the previous one for this user; reportTag and flushTags read
                // it to hold back sends after KeepInDbOnServerFailure.
                lastTagProcessedResultsPerUserId.put(userPrimaryId, responseResult);
                log("lastTagProcessedResultsPerUserId: "+ lastTagProcessedResultsPerUserId);
            }
            if (responseResult != BaseTag.BaseTagProcessResponseResult.KeepInDbOnServerFailure) {
                // The next fetch starts after the row just processed, e.g. after row 17 it uses
                // lastId 17.
                flushNextTagForUser(userPrimaryId, itemable.getPrimaryId());
            } else {
                // A server failure stops the chain; the user is released, and a later
                // flushTags(true) can resume it.
                synchronized (objSync) {
                    mUserIdsInProcessing.remove(Long.valueOf(userPrimaryId));
                    Utils.logArray("BaseTagsSender/" + itemableExample.getTableName(), "onTagProcessed: mUserIdsInProcessing: ", mUserIdsInProcessing);
                }
            }
        }
    }

    // implementation specific, executed always
    protected void onTagProcessed(Context context, BaseTag tag, long userPrimaryId, BaseTag.BaseTagProcessResponseResult responseResult) {

    }

    private void log(String message) {
        // Adding the table name keeps log lines from senders for different tables apart.
        String tag = "BaseTagsSender/"+itemableExample.getTableName();
        Logger.log(tag, message);
    }

    // a list of the last result from processing tags per user
    // this is a way for specifying if a tag should be saved in DB if there is KeepInDbOnServerFailure
    private final Object objSyncLastResults = new Object();
    /**
     * Keyed by user primary id and accessed only under objSyncLastResults.
     */
    private LongSparseArray<BaseTag.BaseTagProcessResponseResult> lastTagProcessedResultsPerUserId = new LongSparseArray<>();
}
