/*
 * Stores and reads users, tags and events in a local SQL database through the SQLDatabaseManager
 * singleton. It also keeps a per-table row-count cache in memory, which is used to check size caps
 * before inserts. The cache is static, so every instance shares it, and objSync guards it. Inserts
 * and deletes adjust a table's cached count only after refreshTableCounts has loaded that table,
 * so caps have no effect until then. Events are read in id-ascending batches that can skip given
 * ids, and removeEventsBatchFromDatabase deletes a sent batch and lowers the cached count.
 */
package com.elveto.cmsdkCore.db;

import android.content.ContentValues;
import android.content.Context;
import android.text.TextUtils;

import com.elveto.cmsdkCore.configuration.Configuration;
import com.elveto.cmsdkCore.configuration.PersistentConfiguration;
import com.elveto.cmsdkCore.dao.DbAppEvent;
import com.elveto.cmsdkCore.dao.DbCampaignPlayEvent;
import com.elveto.cmsdkCore.dao.DbConsumerTag;
import com.elveto.cmsdkCore.dao.DbConsumptionEvent;
import com.elveto.cmsdkCore.dao.DbMediaEvent;
import com.elveto.cmsdkCore.dao.DbMediaTag;
import com.elveto.cmsdkCore.dao.DbNotificationEvent;
import com.elveto.cmsdkCore.dao.DbUserEntry;
import com.elveto.cmsdkCore.dao.DbUserExtraDataEntry;
import com.elveto.cmsdkCore.util.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class CMSDKDatabaseFetcher {
    private static final String TAG = "CMSDKDatabaseFetcher";
    /**
     * Used only to obtain the SQLDatabaseManager instance on each call.
     */
    private Context context;

    /**
     * Static lock shared by every instance; all reads and writes of mapTableCounts in the count
     * helpers take it.
     */
    private static final Object objSync = new Object();
    /**
     * Maps table name to cached row count. A table missing from the map has no known count:
     * increments and decrements skip it, and the cap check reports false for it.
     */
    private static HashMap<String, Integer> mapTableCounts = new HashMap<>();

    public CMSDKDatabaseFetcher(Context context) {
        this.context = context;
    }

    /**
     * Single-row form: asks whether inserting one more row would pass maxNumber.
     */
    public boolean checkIfExceedsMaxPerTableNumber(Itemable targetItemable, int maxNumber) {
        return checkIfExceedsMaxPerTableNumber(targetItemable, 1, maxNumber);
    }

    /**
     * True only when the table's count is cached and count plus addedNumber is greater than
     * maxNumber. Example: count 99, added 1, max 100 gives 100 > 100, false; count 100 gives 101 >
     * 100, true. An uncached table always gives false.
     */
    public boolean checkIfExceedsMaxPerTableNumber(Itemable targetItemable, int addedNumber, int maxNumber) {
        synchronized (objSync) {
            Integer count = mapTableCounts.get(targetItemable.getTableName());
            return (count != null) && (count + addedNumber > maxNumber);
        }
    }

    private void refreshTableCount(Itemable itemable) {
        // Counts every row of this one table with no filter. The query runs outside the lock, and
        // only the map write is synchronized.
        int count = SQLDatabaseManager.getInstance(context).joinQueryCount(true, new Itemable[]{itemable}, null, null, null, null, null, null);
        synchronized (objSync) {
            mapTableCounts.put(itemable.getTableName(),count);
        }
    }

    /**
     * A null list is ignored; each table is counted with its own query.
     */
    private void refreshTableCounts(List<Itemable> items) {
        if (items != null) {
            for (Itemable itemable : items) {
                refreshTableCount(itemable);
            }
        }
    }

    /**
     * Loads counts only while the map is empty, so normally only the first call in the process
     * queries; later calls just log the cache. Seven tables are loaded: two tag tables, four event
     * tables and the notification table.
     */
    public void refreshTableCounts() {
        if (mapTableCounts.isEmpty()) {
            refreshTableCounts(buildTagsItemablesList());
            refreshTableCounts(buildEventsItemablesList(false));
            refreshTableCounts(buildEventsItemablesList(true));
        }
        Logger.log(TAG, "refreshTableCounts: " + mapTableCounts);
    }

    /**
     * The silent user is the row with the lowest id, found by ordering on id with limit "1".
     * Returns null if the table is empty or the result is not a DbUserEntry.
     */
    public DbUserEntry fetchSilentUser() {
        Itemable itemable = SQLDatabaseManager.getInstance(context).query(new DbUserEntry(), null, "id", null, null, "1");
        if (itemable instanceof DbUserEntry) {
            Logger.log(TAG, "fetchSilentUser: id=" + itemable.getPrimaryId() + "; hasSession=" + !TextUtils.isEmpty(((DbUserEntry) itemable).getSessionId()));
            return (DbUserEntry) itemable;
        }
        Logger.log(TAG, "fetchSilentUser: none");
        return null;
    }

    /**
     * Passes a null app version, which the full form turns into Configuration.getAppVersion().
     */
    public boolean insertOrUpdateSilentUser(String username, boolean isUserValid, Map<?, ?> mapMergeUserData, String extraUserData, String deviceId, String passkey, long consumerId, long householdId, String sessionId) {
        return insertOrUpdateSilentUser(username, isUserValid, mapMergeUserData, extraUserData, deviceId, passkey, consumerId, householdId, sessionId, null);
    }

    /**
     * Upserts the silent user. If a row exists, its id, profile and child flag are kept and the
     * row is rewritten; otherwise a new row is inserted. When a merge map is given, its JSON
     * string goes in the slot that otherwise takes extraUserData. The active flag is always
     * written as 0.
     */
    public boolean insertOrUpdateSilentUser(String username, boolean isUserValid, Map<?, ?> mapMergeUserData, String extraUserData, String deviceId, String passkey, long consumerId, long householdId, String sessionId, String currentAppVersion) {
        DbUserEntry user = fetchSilentUser();
        SQLDatabaseManager dbMan = SQLDatabaseManager.getInstance(context);
        // An id of -1 marks a row that does not exist yet.
        long id = user != null ? user.getPrimaryId() : -1;
        DbUserEntry newUser = new DbUserEntry(
                id,
                username,
                isUserValid ? 1 : 0,
                mapMergeUserData != null ? new JSONObject(mapMergeUserData).toString() : extraUserData,
                deviceId,
                passkey,
                householdId,
                consumerId,
                sessionId,
                TextUtils.isEmpty(currentAppVersion) ? Configuration.getAppVersion() : currentAppVersion,
                0,
                user != null ? user.getProfile() : null,
                user != null && user.isChildProfile());
        // An update counts as success only when at least one row changed; an insert counts as
        // success when the returned id is 0 or more.
        if (user != null) {
            Logger.log(TAG, "updateSilentUser: user.id=" + newUser.getPrimaryId());
            return dbMan.update(newUser) > 0;
        } else {
            long newId = dbMan.insert(newUser);
            Logger.log(TAG, "insertSilentUser: user.id=" + newId);
            return newId >= 0;
        }
    }

    // deactivates all stored users, then inserts this one with its active flag set to '1'
    public boolean insertActiveUser(String username, boolean isUserValid, Map<?, ?> mapMergeUserData, String extraUserData, String deviceId, long consumerId, long householdId, String sessionId, String passkey, boolean isChildProfile) {
        // Passes a null app version, which resolves to the current configured version.
        return insertActiveUser(username, isUserValid, mapMergeUserData, extraUserData, deviceId, consumerId, householdId, sessionId, null, passkey, isChildProfile);
    }

    // deactivates all stored users, then inserts this one with its active flag set to '1'
    public boolean insertActiveUser(String username, boolean isUserValid, Map<?, ?> mapMergeUserData, String extraUserData, String deviceId, long consumerId, long householdId, String sessionId, String currentAppVersion, String passkey, boolean isChildProfile) {
        DbUserEntry newUser = new DbUserEntry(
                -1,
                username,
                isUserValid ? 1 : 0,
                mapMergeUserData != null ? new JSONObject(mapMergeUserData).toString() : "",
                extraUserData,
                deviceId,
                householdId,
                consumerId,
                sessionId,
                TextUtils.isEmpty(currentAppVersion) ? Configuration.getAppVersion() : currentAppVersion,
                1,
                passkey,
                isChildProfile);
        // The reset runs before the insert, so that afterwards the new row is the only one flagged
        // active; reversing the order would clear the new row as well.
        ContentValues cv = new ContentValues();
        cv.put("is_active", 0);
        SQLDatabaseManager.getInstance(context).updateTable(newUser, cv, null);

        long newId = SQLDatabaseManager.getInstance(context).insert(newUser);
        Logger.log(TAG, "insertActiveUser: user.id=" + newId);
        return newId > 0;
    }

    /**
     * The where clause is built by string concatenation of the numeric id and limited to one row.
     */
    public DbUserEntry fetchUserById(long userId) {
        Itemable itemable = SQLDatabaseManager.getInstance(context).query(new DbUserEntry(), "id = " + userId, "id", null, null, "1");
        if (itemable instanceof DbUserEntry) {
            Logger.log(TAG, "fetchUserById: id=" + itemable.getPrimaryId() + "; hasSession=" + !TextUtils.isEmpty(((DbUserEntry) itemable).getSessionId()));
            return (DbUserEntry) itemable;
        }
        Logger.log(TAG, "fetchUserById(" + userId + "): none");
        return null;
    }

    /**
     * Returns the non-silent active user with the highest id, or else the silent user. Passing
     * silentUserMem avoids a second read of the silent row; when it is null and no silent row
     * exists, the result is null. Example: silent id 1 and active rows 3 and 5 give row 5.
     */
    public DbUserEntry fetchActiveUser(DbUserEntry silentUserMem) {
        DbUserEntry silentUser = (silentUserMem == null ? fetchSilentUser() : silentUserMem);
        if (silentUser == null) {
            Logger.log(TAG, "fetchActiveUser: none, no silent user");
            return null;
        }
        // Uses the silent user as the query template, so results are user rows ordered by
        // ascending id; the last element is therefore the newest active one.
        ArrayList<Itemable> users = SQLDatabaseManager.getInstance(context).query(silentUser, "id!=" + silentUser.getPrimaryId() + " AND is_active=1", "id");
        if ((users != null) && (users.size() > 0)) {
            Itemable itemable = users.get(users.size() - 1);
            if (itemable != null) {
                Logger.log(TAG, "fetchActiveUser: id=" + itemable.getPrimaryId() + "; hasSession=" + !TextUtils.isEmpty(((DbUserEntry) itemable).getSessionId()));
                return (DbUserEntry) itemable;
            }
        }
        Logger.log(TAG, "fetchActiveUser: using silent user");
        return silentUser;
    }

    /**
     * Returns users whose session is neither NULL nor empty, in id order; the silent user is
     * included if it has a session.
     */
    public List<Itemable> fetchUsersWithSessions() {
        return SQLDatabaseManager.getInstance(context).query(new DbUserEntry(), "session_id IS NOT NULL AND session_id!=''", "id");
    }

    /**
     * Rewrites the row with its stored fields, replacing only profile and child flag; returns true
     * when the update changed at least one row.
     */
    public boolean updateDataOfUser(DbUserEntry dbUserEntry, String profile, boolean isChildProfile) {
        DbUserEntry newUser = new DbUserEntry(
                dbUserEntry.getPrimaryId(),
                dbUserEntry.getUserName(),
                dbUserEntry.getMergeData(),
                dbUserEntry.getExtraData(),
                dbUserEntry.getDeviceId(),
                dbUserEntry.getPasskey(),
                dbUserEntry.getConsumerId(),
                dbUserEntry.getHouseholdId(),
                dbUserEntry.getSessionId(),
                dbUserEntry.getAppVerOnSession(),
                dbUserEntry.getIsActive(),
                profile,
                isChildProfile);
        Logger.log(TAG, "updateDataOfUser: user.id=" + dbUserEntry.getPrimaryId() + "; profile=[" + profile + "]; isChildProfile=" + isChildProfile);
        return SQLDatabaseManager.getInstance(context).update(newUser) > 0;
    }

    /**
     * Replaces the device, ids and session. A null or empty passkey keeps the stored one. The app
     * version is reset to the current configured version, while the active flag, profile and child
     * flag are kept.
     */
    public boolean updateDataOfUser(DbUserEntry dbUserEntry, String deviceId, String passkey, long consumerId, long householdId, String sessionId) {
        DbUserEntry newUser = new DbUserEntry(
                dbUserEntry.getPrimaryId(),
                dbUserEntry.getUserName(),
                dbUserEntry.getMergeData(),
                dbUserEntry.getExtraData(),
                deviceId,
                TextUtils.isEmpty(passkey) ? dbUserEntry.getPasskey() : passkey,
                householdId,
                consumerId,
                sessionId,
                Configuration.getAppVersion(),
                dbUserEntry.getIsActive(),
                dbUserEntry.getProfile(),
                dbUserEntry.isChildProfile());
        Logger.log(TAG, "updateDataOfUser: user.id=" + dbUserEntry.getPrimaryId());
        return SQLDatabaseManager.getInstance(context).update(newUser) > 0;
    }

    /**
     * Same rewrite as the entry-based form, but the row is looked up by id first; returns false
     * without writing when no row has that id.
     */
    public boolean updateDataOfUser(long userId, String deviceId, String passkey, long consumerId, long householdId, String sessionId) {
        DbUserEntry dbUserEntry = fetchUserById(userId);
        if (dbUserEntry != null) {
            DbUserEntry newUser = new DbUserEntry(
                    dbUserEntry.getPrimaryId(),
                    dbUserEntry.getUserName(),
                    dbUserEntry.getMergeData(),
                    dbUserEntry.getExtraData(),
                    deviceId,
                    TextUtils.isEmpty(passkey) ? dbUserEntry.getPasskey() : passkey,
                    householdId,
                    consumerId,
                    sessionId,
                    Configuration.getAppVersion(),
                    dbUserEntry.getIsActive(),
                    dbUserEntry.getProfile(),
                    dbUserEntry.isChildProfile());
            Logger.log(TAG, "updateDataOfUser by userId: user.id=" + dbUserEntry.getPrimaryId());
            return SQLDatabaseManager.getInstance(context).update(newUser) > 0;
        }
        return false;
    }

    /**
     * Does not delete the row: it rewrites it with the active flag 0 and the current app version,
     * so fetchActiveUser stops picking it.
     */
    public boolean unregisterUser(DbUserEntry dbUserEntry) {
        DbUserEntry newUser = new DbUserEntry(
                dbUserEntry.getPrimaryId(),
                dbUserEntry.getUserName(),
                dbUserEntry.getMergeData(),
                dbUserEntry.getExtraData(),
                dbUserEntry.getDeviceId(),
                dbUserEntry.getPasskey(),
                dbUserEntry.getConsumerId(),
                dbUserEntry.getHouseholdId(),
                dbUserEntry.getSessionId(),
                Configuration.getAppVersion(),
                0,
                dbUserEntry.getProfile(),
                dbUserEntry.isChildProfile());
        Logger.log(TAG, "unregisterUser: user.id=" + dbUserEntry.getPrimaryId());
        return SQLDatabaseManager.getInstance(context).update(newUser) > 0;
    }

    /**
     * Deletes every user except the lowest-id one, together with their rows in the app, media and
     * consumption event tables, both tag tables and the extra-data table.
     */
    public void killNonSilentUsersAndTheirData() {
        SQLDatabaseManager dbMan = SQLDatabaseManager.getInstance(context);
        ArrayList<Itemable> users = dbMan.query(new DbUserEntry(), null, "id", null);
        // With one row or none there is only the silent user, so nothing is deleted.
        if ((users != null) && (users.size() > 1)) {
            // exclude the first row (silent user)
            users.remove(0);
            // Holds the ids of the users whose rows are deleted.
            ArrayList<Long> excludedUserIds = new ArrayList<>();
            for (Itemable itemable : users) {
                excludedUserIds.add(itemable.getPrimaryId());
            }
            dbMan.deleteById(new DbAppEvent(), "user_id", excludedUserIds);
            dbMan.deleteById(new DbMediaEvent(), "user_id", excludedUserIds);
            dbMan.deleteById(new DbConsumptionEvent(), "user_id", excludedUserIds);
            dbMan.deleteById(new DbConsumerTag(), "user_id", excludedUserIds);
            dbMan.deleteById(new DbMediaTag(), "user_id", excludedUserIds);
            dbMan.deleteById(new DbUserExtraDataEntry(), "user_id", excludedUserIds);
            // User rows go last, after every table that refers to them by user_id.
            dbMan.deleteById(new DbUserEntry(), "id", excludedUserIds);
        }
    }

    /**
     * Returns the new row id, or a negative value on failure. The cached count rises only on
     * success, and stripDash is stored as 1 or 0.
     */
    public long insertConsumerTag(long userId, String tagKey, String tagValue, boolean stripDash) {
        DbConsumerTag itemable = new DbConsumerTag(-1, userId, tagKey, tagValue, stripDash ? 1 : 0);
        long id = SQLDatabaseManager.getInstance(context).insert(itemable);
        if (id >= 0) {
            incrementCount(itemable);
        }
        return id;
    }

    /**
     * Same pattern as insertConsumerTag, with the source tag table and id stored as well.
     */
    public long insertMediaTag(long userId, String sourceTagTable, String sourceTagId, String tagKey, String tagValue, boolean stripDash) {
        DbMediaTag itemable = new DbMediaTag(-1, userId, sourceTagTable, sourceTagId, tagKey, tagValue, stripDash ? 1 : 0);
        long id = SQLDatabaseManager.getInstance(context).insert(itemable);
        if (id >= 0) {
            incrementCount(itemable);
        }
        return id;
    }

    /**
     * The cached count drops by one only when the delete reports at least one removed row,
     * whatever the actual number removed.
     */
    public boolean deleteItemable(Itemable instance) {
        int count = SQLDatabaseManager.getInstance(context).delete(instance);
        if (count > 0) {
            decrementCount(instance);
            return true;
        }
        return false;
    }

    /**
     * Does nothing if the table's count was never loaded.
     */
    private void decrementCount(Itemable itemable) {
        synchronized (objSync) {
            Integer count = mapTableCounts.get(itemable.getTableName());
            if (count != null) {
                mapTableCounts.put(itemable.getTableName(),count-1);
            }
        }
    }

    /**
     * Bulk form used after batch deletes; it likewise skips tables that are not cached.
     */
    private void decrementCount(Itemable itemable, int numberToSub) {
        synchronized (objSync) {
            Integer count = mapTableCounts.get(itemable.getTableName());
            if (count != null) {
                mapTableCounts.put(itemable.getTableName(),count-numberToSub);
            }
        }
    }

    /**
     * Does nothing for uncached tables, so counts start only after refreshTableCounts.
     */
    private void incrementCount(Itemable itemable) {
        synchronized (objSync) {
            Integer count = mapTableCounts.get(itemable.getTableName());
            if (count != null) {
                mapTableCounts.put(itemable.getTableName(),count+1);
            }
        }
    }

    /**
     * Dispatches on the template's type; any type other than the two tag classes gives null.
     */
    public Itemable fetchNextTag(Itemable itemable, long userId, long lastId) {
        if (itemable instanceof DbConsumerTag) {
            return fetchNextConsumerTag(userId, lastId);
        }
        if (itemable instanceof DbMediaTag) {
            return fetchNextMediaTag(userId, lastId);
        }
        return null;
    }

    /**
     * Cursor-style read: returns the user's first tag whose id is above lastId, in id order,
     * limited to one row. A lastId of -1 or lower starts from the first tag. Example: lastId 7
     * adds "AND <id column>>7".
     */
    public Itemable fetchNextConsumerTag(long userId, long lastId) {
        SQLDatabaseManager dbMan = SQLDatabaseManager.getInstance(context);
        Itemable itemable = new DbConsumerTag();
        String where = itemable.getUserIdColumnName() + "=" + userId;
        if (lastId > -1) {
            where += (" AND " + itemable.getPrimaryIdColumnName() + ">" + lastId);
        }
        itemable = dbMan.query(itemable, where, "id", null, null, "1");
        return itemable instanceof DbConsumerTag ? itemable : null;
    }

    /**
     * Same cursor scheme as fetchNextConsumerTag, but for media tags.
     */
    public Itemable fetchNextMediaTag(long userId, long lastId) {
        SQLDatabaseManager dbMan = SQLDatabaseManager.getInstance(context);
        Itemable itemable = new DbMediaTag();
        String where = itemable.getUserIdColumnName() + "=" + userId;
        if (lastId > -1) {
            where += (" AND " + itemable.getPrimaryIdColumnName() + ">" + lastId);
        }
        itemable = dbMan.query(itemable, where, "id", null, null, "1");
        return itemable instanceof DbMediaTag ? itemable : null;
    }

    /**
     * Each event insert builds a row with id -1, inserts it, bumps the cached count on success,
     * and returns whether the insert gave an id of 0 or more.
     */
    public boolean insertAppEvent(String timestamp, long userId, String packageName, double latitude, double longitude, String campaignTags){
        DbAppEvent itemable = new DbAppEvent(-1, timestamp, userId, packageName, latitude, longitude, campaignTags);
        if (SQLDatabaseManager.getInstance(context).insert(itemable) >= 0) {
            incrementCount(itemable);
            return true;
        }
        return false;
    }

    public boolean insertMediaEvent(String eventCode, String eventDetail, String timestamp, long userId, String campaignTags, double latitude, double longitude, String stream){
        DbMediaEvent itemable = new DbMediaEvent(-1, eventCode, eventDetail, timestamp, userId, campaignTags, latitude, longitude, stream);
        if (SQLDatabaseManager.getInstance(context).insert(itemable) >= 0) {
            incrementCount(itemable);
            return true;
        }
        return false;
    }
    
    public boolean insertNotificationEvent(String eventCode, String eventDetail, long userId, String notificationUid, double latitude, double longitude, String timeStamp){
        DbNotificationEvent itemable = new DbNotificationEvent(-1, eventCode, eventDetail, userId, notificationUid, latitude, longitude, timeStamp);
        if (SQLDatabaseManager.getInstance(context).insert(itemable) >= 0) {
            incrementCount(itemable);
            return true;
        }
        return false;
    }

    public boolean insertConsumptionEvent(String eventCode, String eventDetail, long userId, long offerId, long productId, long campaignId, boolean fread, String campaignTags, String timeStamp, double latitude, double longitude, String notificationUid) {
        DbConsumptionEvent itemable = new DbConsumptionEvent(-1, eventCode, eventDetail, userId, offerId, productId, campaignId, fread, campaignTags, timeStamp, latitude, longitude, notificationUid);
        if (SQLDatabaseManager.getInstance(context).insert(itemable) >= 0) {
            incrementCount(itemable);
            return true;
        }
        return false;
    }

    /**
     * The id argument is passed as the row's second constructor value, while the primary id stays
     * -1.
     */
    public boolean insertCampaignEvent(String timestamp, long userId, long id, long campaignId, boolean fread, String config, String configLevel, double latitude, double longitude) {
        DbCampaignPlayEvent itemable = new DbCampaignPlayEvent(-1, id, timestamp, userId, campaignId, fread, config, configLevel, latitude, longitude);
        if (SQLDatabaseManager.getInstance(context).insert(itemable) >= 0) {
            incrementCount(itemable);
            return true;
        }
        return false;
    }

    /**
     * Appends the user filter to any given where with AND, orders by the primary key and passes
     * the limit as a string. Returns null instead of an empty list.
     */
    private ArrayList<Itemable> doFetchEventsBatch(long userId, Itemable itemable, String primaryKeyName, String userIdName, String where, int limit) {
        String userIdWhere = userIdName+"="+userId;
        if (!TextUtils.isEmpty(where)) {
            where += (" AND " + userIdWhere);
        } else {
            where = userIdWhere;
        }
        ArrayList<Itemable> itemables = SQLDatabaseManager.getInstance(context).query(itemable, where, primaryKeyName, null, null, String.valueOf(limit), true);
        if ((itemables == null) || (itemables.isEmpty())) {
            return null;
        }
        return itemables;
    }

    /**
     * Removes, in place, items whose primary id is in excludedIds and returns the same list.
     * Matches are collected first and removed afterwards, so the list is never modified while it
     * is being iterated. Null or empty inputs come back unchanged.
     */
    private ArrayList<Itemable> excludeItemables(ArrayList<Itemable> items, List<Long> excludedIds) {
        if ((items == null) || (items.isEmpty()) || (excludedIds == null) || (excludedIds.isEmpty())) {
            return items;
        }
        ArrayList<Itemable> excludedItems = new ArrayList<>();
        for (Itemable item : items) {
            if (excludedIds.contains(item.getPrimaryId())) {
                excludedItems.add(item);
            }
        }
        for (Itemable excludedItem : excludedItems) {
            items.remove(excludedItem);
        }
        return items;
    }

    /**
     * Pages through the user's rows in id order until limit rows survive exclusion or the table
     * runs out. A lastId of 0 or less starts from the beginning. Example: limit 50; a first page
     * of 50 rows with 3 excluded keeps 47; the next page keeps 45, making 92, which is cut to the
     * first 50.
     */
    private List<Itemable> fetchEventsBatch(long userId, Itemable itemable, String primaryKeyName, String userIdName, int limit, List<Long> excludedIds, long lastId) {
        String where = null;
        if (lastId > 0L) {
            where = primaryKeyName + ">" + lastId;
        }
        ArrayList<Itemable> items = doFetchEventsBatch(userId, itemable, primaryKeyName, userIdName, where, limit);
        if ((items == null) || (items.isEmpty())) {
            return items;
        }
        // The cursor advances to the last fetched id before exclusion, so a page made only of
        // excluded rows still moves the read forward instead of fetching the same rows again.
        lastId = items.get(items.size()-1).getPrimaryId();
        items = excludeItemables(items, excludedIds);
        // When the first page already reaches the limit, it is returned without any trim.
        if (items.size() >= limit) {
            return items;
        }
        while (true) {
            ArrayList<Itemable> nextItems = doFetchEventsBatch(userId, itemable, primaryKeyName, userIdName, primaryKeyName + ">" + lastId, limit);
            if ((nextItems == null) || (nextItems.isEmpty())) {
                // return what we got
                return items;
            }
            lastId = nextItems.get(nextItems.size()-1).getPrimaryId();
            ArrayList<Itemable> finalItems = excludeItemables(nextItems, excludedIds);
            // A page that is fully excluded adds nothing, but the loop still continues from its
            // advanced cursor.
            if (!finalItems.isEmpty()) {
                items.addAll(finalItems);
            }
            if (items.size() >= limit) {
                break;
            }
        }
        if (items.size() > limit) {
            // subList returns a view backed by items, not a separate list.
            return items.subList(0, limit);
        }
        return items;
    }

    public List<Itemable> fetchEventsBatch(long userId, Itemable itemable, List<Long> excludedIds, long lastId) {
        // The batch size comes from PersistentConfiguration, and the column names come from the
        // template itemable.
        return fetchEventsBatch(userId, itemable, itemable.getPrimaryIdColumnName(), itemable.getUserIdColumnName(), PersistentConfiguration.getInstance().getEventsBatchSize(), excludedIds, lastId);
    }

    /**
     * Deletes the whole list and lowers the cached count by the number deleted. That count is
     * charged to the first item's table, so the list is expected to hold rows of one table.
     */
    public void removeEventsBatchFromDatabase(List<Itemable> itemables) {
        if ((itemables != null) && (!itemables.isEmpty())) {
            int count = SQLDatabaseManager.getInstance(context).delete(itemables);
            decrementCount(itemables.get(0),count);
        }
    }

    /**
     * These are the two tag tables whose counts refreshTableCounts loads.
     */
    public List<Itemable> buildTagsItemablesList() {
        ArrayList<Itemable> list = new ArrayList<>();
        list.add(new DbConsumerTag());
        list.add(new DbMediaTag());
        return list;
    }

    /**
     * True selects only the notification table; false selects the four other event tables.
     */
    public List<Itemable> buildEventsItemablesList(boolean isForNotifications) {
        ArrayList<Itemable> list = new ArrayList<>();
        if (isForNotifications) {
            list.add(new DbNotificationEvent());
        } else {
            list.add(new DbAppEvent());
            list.add(new DbMediaEvent());
            list.add(new DbConsumptionEvent());
            list.add(new DbCampaignPlayEvent());
        }
        return list;
    }
}
