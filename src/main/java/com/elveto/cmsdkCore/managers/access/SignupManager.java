/*
 * Keeps two user records in step with the local database and the server: a silent per-device user,
 * which refreshUserEntries creates when none is stored, and an optional named user set by login.
 * getInstance builds the single instance and loads both entries. On first run, that load can
 * migrate old-style persisted settings. Silent registration, login, session creation, app-code
 * change and extra-data updates each raise a volatile busy flag, queue a request on
 * RequestsPipelineManager and lower the flag in the response callback. Successful responses write
 * ids, passkey and session into the database, reload the cached entries and broadcast a result
 * action that getSignupFilter matches.
 */
package com.elveto.cmsdkCore.managers.access;

import android.content.Context;
import android.content.IntentFilter;
import android.text.TextUtils;
import android.util.Pair;

import com.elveto.cmsdkCore.CMSDKTypes;
import com.elveto.cmsdkCore.configuration.Configuration;
import com.elveto.cmsdkCore.configuration.PersistentConfiguration;
import com.elveto.cmsdkCore.configuration.PersistentOldConfiguration;
import com.elveto.cmsdkCore.dao.DbUserEntry;
import com.elveto.cmsdkCore.db.CMSDKDatabaseFetcher;
import com.elveto.cmsdkCore.db.Itemable;
import com.elveto.cmsdkCore.logic.events.EventReporter;
import com.elveto.cmsdkCore.managers.comm.CampaignListReadRequestBuilder;
import com.elveto.cmsdkCore.managers.comm.LoginSDKRequestBuilder;
import com.elveto.cmsdkCore.managers.comm.RegisterSDKRequestBuilder;
import com.elveto.cmsdkCore.managers.comm.SessionCreateRequestBuilder;
import com.elveto.cmsdkCore.managers.comm.UpdateDeviceExtraDataRequestBuilder;
import com.elveto.cmsdkCore.managers.comm.UpdateUserExtraDataRequestBuilder;
import com.elveto.cmsdkCore.managers.comm.base.RequestHolderFactory;
import com.elveto.cmsdkCore.managers.comm.base.RequestsPipelineManager;
import com.elveto.cmsdkCore.managers.util.BaseManager;
import com.elveto.cmsdkCore.util.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * sendMsg and mContext are not declared here, so they come from BaseManager; every broadcast below
 * goes through sendMsg with one of the SignupMessages pairs.
 */
public class SignupManager extends BaseManager {

    /** Class Constants */
    private static final String TAG = "SignupManager";

    /**
     * Must stay volatile for the double-checked creation in getInstance, so a thread that skips
     * the lock still sees a fully initialized instance.
     */
    private volatile static SignupManager mInstance;

    /**
     * Double-checked lazy creation, relying on the volatile field. The instance is published only
     * after initialize() finishes, so no other thread sees it before its entries are loaded.
     */
    public static SignupManager getInstance() {
        if (mInstance == null) {
            synchronized (SignupManager.class) {
                if (mInstance == null) {
                    SignupManager instance = new SignupManager();
                    instance.initialize();
                    mInstance = instance;
                }
            }
        }
        return mInstance;
    }

    /**
     * Guards every add and remove on userNamesBeingSet, because login callbacks may remove names
     * on a different thread from the one that added them.
     */
    private static final Object objSync = new Object();

    /**
     * Takes whatever context Configuration.GLOBALCONTEXT holds when the first getInstance runs,
     * then loads the user entries with it, so that context has to be in place before the first
     * call.
     */
    private void initialize() {
        Logger.log(TAG, "initialize");
        mContext = Configuration.GLOBALCONTEXT;
        refreshUserEntries();
    }

    /**
     * Stores only the registration name, with zero household and consumer ids and no device id,
     * passkey or session, so isSilentlyRegistered stays false until a registration response fills
     * these in.
     */
    private void insertInitialSilentUser(CMSDKDatabaseFetcher cmsdkDatabaseFetcher) {
        cmsdkDatabaseFetcher.insertOrUpdateSilentUser(
                getSilentUsernameForRegistration(),
                false, null, null, null, null, 0, 0, null);

    }

    /**
     * Reloads both cached entries from the database. Every write in this class is followed by this
     * call, so the fields never go stale between requests. If no silent row exists, it first tries
     * the one-time migration from old-style settings, then falls back to a blank silent user.
     */
    private void refreshUserEntries() {
        CMSDKDatabaseFetcher cmsdkDatabaseFetcher = new CMSDKDatabaseFetcher(mContext);
        dbUserEntrySilent = cmsdkDatabaseFetcher.fetchSilentUser();
        if (dbUserEntrySilent == null) {
            // The migration runs only while the persisted upgrade flag is set, and the flag is
            // cleared further down whether or not anything was migrated, so this block runs at
            // most once per install.
            if (PersistentConfiguration.getInstance().shouldCheckUpgradeFromV1()) {
                String oldStyleHardwareID = PersistentOldConfiguration.getInstance().getHardwareID();
                // The name is chosen in order of preference: old external silent name, then old
                // hardware ID, then the current hardware ID. For example, hardware ID "A" with
                // external name "B" gives "B"; hardware ID "A" with no external name gives "A".
                String newStyleSilentUser = oldStyleHardwareID;
                if (!TextUtils.isEmpty(oldStyleHardwareID)) {
                    PersistentConfiguration.getInstance().setHardwareID(oldStyleHardwareID);
                    String hardwareIdType = PersistentOldConfiguration.getInstance().getHardwareIDType();
                    if (!TextUtils.isEmpty(hardwareIdType)) {
                        PersistentConfiguration.getInstance().setHardwareIDType(hardwareIdType);
                    }
                }
                String oldStyleExternalSilentUser = PersistentOldConfiguration.getInstance().getExternalSilentUsername();
                if (!TextUtils.isEmpty(oldStyleExternalSilentUser)) {
                    PersistentConfiguration.getInstance().setExternalSilentUsername(oldStyleExternalSilentUser);
                }
                if (!TextUtils.isEmpty(oldStyleExternalSilentUser)) {
                    newStyleSilentUser = oldStyleExternalSilentUser;
                }
                if (TextUtils.isEmpty(newStyleSilentUser)) {
                    newStyleSilentUser = Configuration.getHardwareId();
                }
                // Used when the old settings hold no app version for the session, so the migrated
                // row still carries a non-empty version.
                String appVerOnSession = PersistentOldConfiguration.getInstance().getAppVerOnSession();
                if (TextUtils.isEmpty(appVerOnSession)) {
                    appVerOnSession = "x.x.x.x";
                }
                // A silent row is migrated only when the old silent consumer id is positive.
                // Otherwise nothing is inserted here, and the check below creates a blank silent
                // user instead.
                int consumerID = PersistentOldConfiguration.getInstance().getSilentConsumerID();
                if (consumerID > 0) {
                    Logger.log(TAG, "UPGRADE case: inserting silentUser: " + newStyleSilentUser + ", silentConsumerId=" +
                            consumerID);
                    cmsdkDatabaseFetcher.insertOrUpdateSilentUser(newStyleSilentUser, false, null, null, PersistentOldConfiguration
                            .getInstance().getDeviceID(), PersistentOldConfiguration.getInstance().getSilentPasskey(), 0, consumerID,
                            PersistentOldConfiguration.getInstance().getSilentSessionID(), appVerOnSession);
                    //Fetch what was inserted
                    dbUserEntrySilent = cmsdkDatabaseFetcher.fetchSilentUser();
                    // consumerID is reused for the old named user's id, which is checked
                    // separately from the silent one.
                    consumerID = PersistentOldConfiguration.getInstance().getConsumerID();

                    // The old named user is carried over only when all three hold: a positive
                    // consumer id, a passkey accepted by isValidPasskey, and a non-empty username.
                    if (consumerID > 0
                            && PersistentOldConfiguration.isValidPasskey(PersistentOldConfiguration.getInstance().getPasskey())) {
                        String oldStyleConsumerUsername = PersistentOldConfiguration.getInstance().getConsumerUsername();
                        if (!TextUtils.isEmpty(oldStyleConsumerUsername)) {
                            Logger.log(TAG, "UPGRADE case: inserting activeUser: " + oldStyleConsumerUsername +
                                    ", activeConsumerId=" + consumerID);
                            cmsdkDatabaseFetcher.insertActiveUser(oldStyleConsumerUsername, true, null, PersistentOldConfiguration.getInstance()
                                    .getDeviceID(), PersistentOldConfiguration.getInstance().getPasskey(), 0, consumerID,
                                    PersistentOldConfiguration.getInstance().getSessionID(), appVerOnSession, null, false);
                        }
                    }
                }
                PersistentConfiguration.getInstance().disableCheckUpgradeFromV1();
                PersistentConfiguration.getInstance().apply();
            }
            // Covers a fresh install, a skipped or finished upgrade check, and an old install with
            // no positive silent consumer id.
            if (dbUserEntrySilent == null) {
                insertInitialSilentUser(cmsdkDatabaseFetcher);
                dbUserEntrySilent = cmsdkDatabaseFetcher.fetchSilentUser();
            }
        }
        // The active user is looked up relative to the silent entry. This runs even when the
        // silent entry is null, so the fetcher decides what a null silent user yields.
        dbUserEntryActive = cmsdkDatabaseFetcher.fetchActiveUser(dbUserEntrySilent);

        Logger.log(TAG, "refreshUserEntries: " + "silent user.id=" + (dbUserEntrySilent != null ? dbUserEntrySilent.getPrimaryId() :
                "null!") + "; active user.id=" + (dbUserEntryActive != null ? dbUserEntryActive.getPrimaryId() : "null!"));
        // Runs after every reload, so the fetcher's table counts follow each user change.
        cmsdkDatabaseFetcher.refreshTableCounts();
    }

    /** Class Messages */
    public static final class SignupMessages {
        /**
         * Each message pairs a numeric id with the action string that is broadcast. The SDK's own
         * Pair class is assigned to android.util.Pair, which compiles only because it is a subtype
         * of it.
         */
        public static final Pair<Integer, String> MESSAGE_CONSUMER_DEVICE_CONNECTION_ERROR = new com.elveto.cmsdkCore.util.Pair(0,
                "MESSAGE_CONSUMER_DEVICE_CONNECTION_ERROR");
        public static final Pair<Integer, String> MESSAGE_CONSUMER_DEVICE_RESPONSE_ERROR = new com.elveto.cmsdkCore.util.Pair(1,
                "MESSAGE_CONSUMER_DEVICE_RESPONSE_ERROR");
        public static final Pair<Integer, String> MESSAGE_CONSUMER_DEVICE_RESPONSE = new com.elveto.cmsdkCore.util.Pair(2, "MESSAGE_CONSUMER_DEVICE_RESPONSE");
        public static final Pair<Integer, String> MESSAGE_SET_USER_CONNECTION_ERROR = new com.elveto.cmsdkCore.util.Pair(3,
                "MESSAGE_SET_USER_CONNECTION_ERROR");
        public static final Pair<Integer, String> MESSAGE_SET_USER_DEVICE_RESPONSE_ERROR =
                new com.elveto.cmsdkCore.util.Pair(4, "MESSAGE_SET_USER_DEVICE_RESPONSE_ERROR");
        public static final Pair<Integer, String> MESSAGE_CONSUMER_DEVICE_SESSION_CREATE_ERROR = new com.elveto.cmsdkCore.util.Pair
                (5, "MESSAGE_CONSUMER_DEVICE_SESSION_CREATE_ERROR");
    }

    /** Public array containing MESSAGES */
    public static final Pair<?, ?> MESSAGES[] = {
            SignupMessages.MESSAGE_CONSUMER_DEVICE_CONNECTION_ERROR,
            SignupMessages.MESSAGE_CONSUMER_DEVICE_RESPONSE_ERROR,
            SignupMessages.MESSAGE_CONSUMER_DEVICE_RESPONSE,
            SignupMessages.MESSAGE_SET_USER_CONNECTION_ERROR,
            SignupMessages.MESSAGE_SET_USER_DEVICE_RESPONSE_ERROR,
            SignupMessages.MESSAGE_CONSUMER_DEVICE_SESSION_CREATE_ERROR,

    };

    /** Generate Intent Filter for register */
    public IntentFilter getSignupFilter() {
        // Registers the action string of every entry in MESSAGES. A new message added to
        // SignupMessages but not to MESSAGES would never reach receivers using this filter.
        IntentFilter intentFilter = new IntentFilter();
        for (Pair<?, ?> MESSAGE : MESSAGES) {
            // The cast to String holds because every pair's second value is its action name.
            intentFilter.addAction((String) MESSAGE.second);
        }
        return intentFilter;
    }

    /**
     * Only its deviceExtra is read, when unregisterAllAndStartSilentRegistration re-registers the
     * device; while it is unset, null device extras are sent.
     */
    private CMSDKTypes.InitializationParams mSdkInitializationParams;

    public void setSdkInitializationParams(CMSDKTypes.InitializationParams mSdkInitializationParams) {
        this.mSdkInitializationParams = mSdkInitializationParams;
    }

    /** Database ones */
    private DbUserEntry dbUserEntrySilent;
    /**
     * May refer to the same record as the silent entry; getCurrentNonSilentUser filters that case
     * out.
     */
    private DbUserEntry dbUserEntryActive;

    /**
     * These busy flags are volatile so that response callbacks, which may run on another thread,
     * clear them visibly to callers polling isRunning and the other getters.
     */
    private volatile boolean isDoingSilentRegistration = false;
    /**
     * Holds the names with a login in flight; the same name can appear twice if two logins for it
     * overlap. add and remove run under objSync, but isEmpty and contains read the list without
     * that lock.
     */
    private volatile ArrayList<String> userNamesBeingSet = new ArrayList<String>();
    private volatile boolean isCreatingSession = false;
    private volatile boolean isCreatingSilentSession = false;
    private volatile boolean isChangingAppCode = false;
    private volatile boolean isUpdatingUserExtraData = false;
    private volatile boolean isUpdatingDeviceExtraData = false;

    public boolean isSettingUser() {
        return !userNamesBeingSet.isEmpty();
    }

    public boolean isSettingUserByUsername(String userName) {
        return userNamesBeingSet.contains(userName);
    }

    public boolean isChangingAppCode() {
        return isChangingAppCode;
    }

    public boolean isUpdatingUserExtraData() {
        return isUpdatingUserExtraData;
    }

    public boolean isCreatingSession() {
        return isCreatingSession;
    }

    public boolean isCreatingSilentSession() {
        return isCreatingSilentSession;
    }

    public boolean isDoingSilentRegistration() {
        return isDoingSilentRegistration;
    }

    /**
     * Returns the named user when one is loaded, otherwise the silent user; null only when both
     * are null.
     */
    public DbUserEntry getCurrentUser() {
        return dbUserEntryActive == null ? dbUserEntrySilent : dbUserEntryActive;
    }

    public DbUserEntry getCurrentSilentUser() {
        return dbUserEntrySilent;
    }

    /**
     * Returns null when there is no active entry, or when it is the silent entry by reference or
     * by primary id. For example, active id 5 with silent id 5 gives null, while active id 7 with
     * silent id 5 gives the active entry.
     */
    public DbUserEntry getCurrentNonSilentUser() {
        if (dbUserEntryActive == null || dbUserEntryActive == dbUserEntrySilent) {
            return null;
        }
        return dbUserEntrySilent == null ? dbUserEntryActive : (dbUserEntryActive.getPrimaryId() == dbUserEntrySilent.getPrimaryId() ? null :
                dbUserEntryActive);
    }

    /**
     * Falls back to the silent entry only when the active entry is null, and returns -1 when
     * neither is loaded.
     */
    public long getActiveUserId() {
        if (dbUserEntryActive != null) {
            return dbUserEntryActive.getPrimaryId();
        } else if (dbUserEntrySilent != null) {
            return dbUserEntrySilent.getPrimaryId();
        }
        return -1;
    }

    public long getActiveConsumerID() {
        if (dbUserEntryActive != null) {
            return dbUserEntryActive.getConsumerId();

        } else if (dbUserEntrySilent != null) {
            return dbUserEntrySilent.getConsumerId();
        }
        return -1;
    }

    /**
     * Unlike the id getters, this falls back field by field. An active entry whose device id is
     * empty still yields the silent entry's device id, and null is returned only when both are
     * empty.
     */
    public String getActiveDeviceID() {
        if (dbUserEntryActive != null) {
            String deviceId = dbUserEntryActive.getDeviceId();
            if (!TextUtils.isEmpty(deviceId)) {
                return deviceId;
            }
        }
        if (dbUserEntrySilent != null) {
            String deviceId = dbUserEntrySilent.getDeviceId();
            if (!TextUtils.isEmpty(deviceId)) {
                return deviceId;
            }
        }
        return null;
    }

    /**
     * A loaded active entry is used even if its checked session id is empty; the silent entry is
     * consulted only when the active entry is null.
     */
    public String getActiveSessionId() {
        if (dbUserEntryActive != null) {
            return dbUserEntryActive.getSessionIdWithAppVersionCheck();
        } else if (dbUserEntrySilent != null) {
            return dbUserEntrySilent.getSessionIdWithAppVersionCheck();
        }
        return null;
    }

    /**
     * Returns null rather than an empty list when the fetch finds nothing, and drops any fetched
     * item that is not a DbUserEntry.
     */
    public List<DbUserEntry> getUsersWithSessions(Context context) {
        List<Itemable> result = new CMSDKDatabaseFetcher(context).fetchUsersWithSessions();
        if (result == null || result.isEmpty()) {
            return null;
        }
        ArrayList<DbUserEntry> finalresult = new ArrayList<DbUserEntry>();
        for (Itemable working : result) {
            if (working instanceof DbUserEntry) {
                finalresult.add((DbUserEntry) working);
            }
        }
        return finalresult;
    }

    /**
     * Counts only registration, the two session flags and pending logins; app-code changes and
     * extra-data updates do not make the manager report as running.
     */
    public boolean isRunning() {
        return isDoingSilentRegistration() || isCreatingSession() || isCreatingSilentSession() || isSettingUser();
    }

    /**
     * Handles a register or login reply. A null result means a connection error, code 504 means a
     * session-create error, and any other non-200 code is a response error. The silent or set-user
     * variant of each message is chosen by isSilentRegistration. Synchronized so that two replies
     * cannot interleave their database writes and reloads.
     */
    private synchronized boolean processResponse(long userEntryId, String userName, boolean clearData, Map<?, ?> extraParamsUSER,
                                                 String extraDataDEVICE, Map<?, ?> result, boolean isSilentRegistration) {
        if (result == null) {
            sendMsg((isSilentRegistration ? SignupMessages.MESSAGE_CONSUMER_DEVICE_CONNECTION_ERROR : SignupMessages
                    .MESSAGE_SET_USER_CONNECTION_ERROR));
            return false;
        }
        // The code is compared through toString, so a numeric 200 and the text "200" both pass. A
        // reply with no "code" entry throws a NullPointerException here.
        if (!result.get("code").toString().equals("200")) {
            //Bad code
            if (result.get("code").toString().equals("504")) {
                sendMsg(SignupMessages.MESSAGE_CONSUMER_DEVICE_SESSION_CREATE_ERROR);
                return false;
            }
            sendMsg((isSilentRegistration ? SignupMessages.MESSAGE_CONSUMER_DEVICE_RESPONSE_ERROR : SignupMessages
                    .MESSAGE_SET_USER_DEVICE_RESPONSE_ERROR));
            return false;
        }

        // The casts need household_id and consumer_id to arrive as Long and session_id as a
        // String. device_id and passkey are converted through toString.
        Map<?, ?> jsonData = (Map<?, ?>) result.get("data");
        String sessionID = (String) jsonData.get("session_id");
        long householdID = (Long) jsonData.get("household_id");
        long consumerID = (Long) jsonData.get("consumer_id");
        String deviceID = jsonData.get("device_id").toString();
        String password = jsonData.get("passkey").toString();

        //Update user
        boolean userUpdated = false;
        // A successful login for the name waiting to be re-logged-in clears that pending name,
        // which also ends hasUserRegistrationOngoing.
        if (!isSilentRegistration && PersistentConfiguration.getInstance().hasConsumerUsernameToRelogin() &&
                userName.equals(PersistentConfiguration.getInstance().getConsumerUsernameToRelogin())) {
            PersistentConfiguration.getInstance().setConsumerUsernameToRelogin("");
        }

        CMSDKDatabaseFetcher cmsdkDatabaseFetcher = new CMSDKDatabaseFetcher(mContext);
        // Silent replies upsert the silent row by user name. Login replies update the existing row
        // by primary id, so a login started without an entry relies on the id captured in
        // processUserRegistration.
        if (isSilentRegistration) {
            userUpdated = cmsdkDatabaseFetcher.insertOrUpdateSilentUser(userName, clearData, extraParamsUSER, extraDataDEVICE, deviceID,
                    password, householdID, consumerID, sessionID);
        } else {
            cmsdkDatabaseFetcher.updateDataOfUser(userEntryId, deviceID, password, householdID, consumerID, sessionID);
            userUpdated = true;
        }

        // The cache is reloaded only when a row was written. A silent upsert that reports no
        // change leaves the fields as they were, yet still broadcasts success.
        if (userUpdated) {
            refreshUserEntries();
        }

        if (!isSilentRegistration) {
            // Any successful login marks the recommendation profile for a forced update.
            PersistentConfiguration.getInstance().setForceUpdateRecoProfile();
        }

        //Callback
        sendMsg(SignupMessages.MESSAGE_CONSUMER_DEVICE_RESPONSE);

        return true;
    }

    /** Allow Users to overwrite */
    public String getSilentUsernameForRegistration() {
        String externalSilentUsername = PersistentConfiguration.getInstance().getExternalSilentUsername();
        if (TextUtils.isEmpty(externalSilentUsername) || externalSilentUsername.length() >= Configuration.getSilentUsernameLimit()) {
            return Configuration.getHardwareId();
        }
        return externalSilentUsername;
    }

    /** Silent Registration */
    private void processSilentRegistration(final DbUserEntry currentUser, Map<String, String> finalDeviceExtraData) {
        //Checks
        if (currentUser == null) {
            return;
        }
        // The flag is raised before queuing. The finally block lowers it even when the callback
        // returns early on a null manager or result.
        isDoingSilentRegistration = true;
        RequestsPipelineManager.getInstance().addRequest(RequestHolderFactory.createRequestHolder(
                mContext, RequestHolderFactory.Priority.HIGHEST, -1L,
                new RegisterSDKRequestBuilder(currentUser.getUserName(),
                        currentUser.getExtraData(), finalDeviceExtraData),
                new RequestHolderFactory.BaseManagerWsResponseProcessor<SignupManager>(this) {
                    @Override
                    public void onProcessResponse(SignupManager data, Map<?, ?> result) {
                        try {
                            if (data == null || result == null) {
                                return;
                            }
                            // Processed as a silent registration, so the reply upserts the row
                            // matching the entry's user name, not its primary id.
                            data.processResponse(currentUser.getPrimaryId(), currentUser.getUserName(), false, null,
                                    currentUser.getExtraData(), result, true);
                        } finally {
                            isDoingSilentRegistration = false;
                        }
                    }
                }));
    }

    /** Silent Registration */
    public void processSilentRegistration(Map<String, String> finalUserExtraData, Map<String, String> finalDeviceExtraData) {
        //Always do a silent registration - this is the call to make it happen

        //Make up parameters depending on whether or not the user called with additional parameters
        final HashMap<String, String> initialTagPairs = new HashMap<String, String>();
        // Defaults are put first and the caller's map is merged over them, so a caller-supplied
        // signup_type replaces the default.
        initialTagPairs.put("signup_type", Configuration.getDefaultSignupTypeForSilent
                ());
        //Merge in what the user passed, overriding the defaults
        if (finalUserExtraData != null) {
            initialTagPairs.putAll(finalUserExtraData);
        }

        final String silentUserName = getSilentUsernameForRegistration();
        // This local shadows the field; only the null check uses it, and the refresh below updates
        // the field itself.
        final DbUserEntry dbUserEntrySilent = getCurrentSilentUser();
        if (dbUserEntrySilent == null) {
            CMSDKDatabaseFetcher cmsdkDatabaseFetcher = new CMSDKDatabaseFetcher(mContext);
            cmsdkDatabaseFetcher.insertOrUpdateSilentUser(silentUserName,
                    false, initialTagPairs, null, null, null, 0, 0, null);
            refreshUserEntries();
        }
        isDoingSilentRegistration = true;
        RequestsPipelineManager.getInstance().addRequest(RequestHolderFactory.createRequestHolder(
                mContext, RequestHolderFactory.Priority.HIGHEST, -1L,
                new RegisterSDKRequestBuilder(silentUserName, initialTagPairs, finalDeviceExtraData),
                new RequestHolderFactory.BaseManagerWsResponseProcessor<SignupManager>(this) {
                    @Override
                    public void onProcessResponse(SignupManager data, Map<?, ?> result) {
                        // Both branches lower the flag, so a dropped manager reference or a null
                        // result cannot leave registration reported as running.
                        if (data != null && result != null) {
                            try {
                                data.processResponse(-1L, silentUserName, false, initialTagPairs,
                                        null, result, true);
                            } finally {
                                isDoingSilentRegistration = false;
                            }
                        } else {
                            isDoingSilentRegistration = false;
                        }
                    }
                }));
    }

    /**
     * Stores a non-empty profile on whichever user getCurrentUser returns and reloads the cache;
     * an empty profile or a missing user changes nothing.
     */
    public synchronized void setProfileForCurrentUser(String updatedRecoProfile, boolean forceUpdate) {
        DbUserEntry dbUserEntry = getCurrentUser();
        if (dbUserEntry != null) {
            if (TextUtils.isEmpty(updatedRecoProfile)) {
                Logger.log(TAG, "setProfileForCurrentUser: empty profile is ignored!");
                return;
            }
            // We simply save the profile into the user entry
            CMSDKDatabaseFetcher cmsdkDatabaseFetcher = new CMSDKDatabaseFetcher(mContext);
            cmsdkDatabaseFetcher.updateDataOfUser(dbUserEntry, updatedRecoProfile, forceUpdate);
            refreshUserEntries();
        }
    }

    /**
     * Same as setProfileForCurrentUser, but for a given entry; a null entry or an empty profile is
     * ignored.
     */
    public synchronized void setProfileForUserEntry(DbUserEntry dbUserEntry, String updatedRecoProfile, boolean forceUpdate) {
        if (dbUserEntry != null) {
            if (TextUtils.isEmpty(updatedRecoProfile)) {
                Logger.log(TAG, "setProfileForUserEntry: empty profile is ignored!");
                return;
            }
            // We simply save the profile into the user entry
            CMSDKDatabaseFetcher cmsdkDatabaseFetcher = new CMSDKDatabaseFetcher(mContext);
            cmsdkDatabaseFetcher.updateDataOfUser(dbUserEntry, updatedRecoProfile, forceUpdate);
            refreshUserEntries();
        }
    }

    /**
     * Logs in a named user. It records the name as in flight, makes sure a local row exists, and
     * queues a login request. When the reply arrives, it applies any app-code override, stores the
     * returned credentials on that row, and drops the name from the in-flight list.
     */
    public synchronized void processUserRegistration(final String userName, final Map<?, ?> userExtraData,
                                                     final boolean mergeSilentDeviceToLoggedinUser, final String initialRecoProfile,
                                                     final boolean forceUpdate, DbUserEntry dbUserEntry) {
        // The override is read now, so the value sent with the request is the same value applied
        // when the reply comes back.
        final String setAppCodeForOverride = PersistentConfiguration.getInstance().shouldSetAppCodeForOverride() ? PersistentConfiguration
                .getInstance().getAppCodeForOverride() : null;

        synchronized (objSync) {
            userNamesBeingSet.add(userName);
        }
        CMSDKDatabaseFetcher cmsdkDatabaseFetcher = new CMSDKDatabaseFetcher(mContext);
        // A new name gets an active row with no credentials. The reload makes dbUserEntryActive
        // the entry whose primary id the reply later updates.
        if (dbUserEntry == null) {
            cmsdkDatabaseFetcher.insertActiveUser(
                    userName, mergeSilentDeviceToLoggedinUser,
                    userExtraData, null, null, 0, 0, null, initialRecoProfile, forceUpdate);
            refreshUserEntries();
        } else
            //Save this new data that we now have
            if (!TextUtils.isEmpty(initialRecoProfile)) {
                cmsdkDatabaseFetcher.updateDataOfUser(dbUserEntry, initialRecoProfile, forceUpdate);
                refreshUserEntries();
            }
        // Captured once so that later reloads, or another login replacing dbUserEntryActive, do
        // not change which row this reply updates.
        final DbUserEntry dbUserEntryInProcess = dbUserEntry == null ? dbUserEntryActive : dbUserEntry;
        RequestsPipelineManager.getInstance().addRequest(RequestHolderFactory.createRequestHolder(
                mContext, RequestHolderFactory.Priority.HIGH, -1L,
                new LoginSDKRequestBuilder(userName, userExtraData, mergeSilentDeviceToLoggedinUser, setAppCodeForOverride, initialRecoProfile,
                        forceUpdate),
                new RequestHolderFactory.BaseManagerWsResponseProcessor<SignupManager>(this) {
                    @Override
                    public void onProcessResponse(SignupManager data, Map<?, ?> result) {
                        try {
                            if (data != null && result != null) {
                                // The override is applied whenever a result arrives, before its
                                // code is checked, so a rejected login still stores it.
                                if (!TextUtils.isEmpty(setAppCodeForOverride)) {
                                    PersistentConfiguration.getInstance().resetSettingOfOverriddenAppCode();
                                    PersistentConfiguration.getInstance().setOverriddenAppCode(setAppCodeForOverride);
                                }
                                data.processResponse(
                                        dbUserEntryInProcess == null ? -1L : dbUserEntryInProcess.getPrimaryId(),
                                        userName, mergeSilentDeviceToLoggedinUser, userExtraData, null, result, false);
                            }
                        } finally {
                            // The name is removed whatever the outcome, so isSettingUserByUsername
                            // turns false once the reply is handled.
                            synchronized (objSync) {
                                if (data != null) {
                                    data.userNamesBeingSet.remove(userName);
                                }
                            }
                        }
                    }
                }));
    }

    /**
     * A named-level update needs a registered named user. A silent-level update needs any active
     * session, yet it always targets the silent entry. Otherwise nothing is queued and the busy
     * flag stays down.
     */
    public void processUpdateUserExtraData(final boolean atSilentLevel, final Map<String, String> userExtraDataForUpdate) {
        final DbUserEntry dbUserEntryForRequest;
        if (atSilentLevel == false && isUserRegistered()) {
            dbUserEntryForRequest = dbUserEntryActive;
        } else if (atSilentLevel == true && hasActiveSession()) {
            dbUserEntryForRequest = dbUserEntrySilent;
        } else {
            Logger.log(TAG, "processUpdateUserExtraData: no valid sessionId! atSilentLevel=" + atSilentLevel);
            return;
        }
        if (dbUserEntryForRequest == null) {
            return;
        }
        isUpdatingUserExtraData = true;

        RequestsPipelineManager.getInstance().addRequest(RequestHolderFactory.createRequestHolder(
                mContext, RequestHolderFactory.Priority.MEDIUM, dbUserEntryForRequest.getPrimaryId(),
                new UpdateUserExtraDataRequestBuilder(userExtraDataForUpdate),
                new RequestHolderFactory.BaseManagerWsResponseProcessor<SignupManager>(this) {
                    @Override
                    public void onProcessResponse(SignupManager data, Map<?, ?> result) {
                        try {
                            if (result == null) {
                                return;
                            }
                            // Only a 200 reply clears the matching persisted pending flag, so a
                            // failed or null reply leaves the update marked as still due.
                            boolean isSuccess = result.get("code").toString().equals("200");
                            if (isSuccess) {
                                if (atSilentLevel) {
                                    PersistentConfiguration.getInstance().setUpdateUserExtraDataOnRegister(false);
                                } else {
                                    PersistentConfiguration.getInstance().setUpdateUserExtraDataOnSetUser(false);
                                }
                            }

                        } finally {
                            isUpdatingUserExtraData = false;
                        }
                    }
                }));
    }

    /**
     * Sent under the current silent registration name, not a stored entry, with the request bound
     * to no user id (-1). A 200 reply clears the pending device-extra flag.
     */
    public void processUpdateDeviceExtraData(Map<String, String> deviceExtraDataForUpdate) {
        isUpdatingDeviceExtraData = true;
        RequestsPipelineManager.getInstance().addRequest(RequestHolderFactory.createRequestHolder(
                mContext, RequestHolderFactory.Priority.MEDIUM, -1L,
                new UpdateDeviceExtraDataRequestBuilder(getSilentUsernameForRegistration(), deviceExtraDataForUpdate),
                new RequestHolderFactory.BaseManagerWsResponseProcessor<SignupManager>(this) {
                    @Override
                    public void onProcessResponse(SignupManager data, Map<?, ?> result) {
                        try {
                            if (result == null) {
                                return;
                            }
                            boolean isSuccess = result.get("code").toString().equals("200");
                            if (isSuccess) {
                                PersistentConfiguration.getInstance().setUpdateDeviceExtraDataOnRegister(false);
                            }
                        } finally {
                            isUpdatingDeviceExtraData = false;
                        }
                    }
                }));
    }

    /**
     * Queued only when the current user holds a session that passes the app-version check; the
     * reply is ignored.
     */
    public void sendCampaignListReadToRefreshGeo() {
        DbUserEntry dbUserEntry = getCurrentUser();
        if (dbUserEntry == null) {
            Logger.log(TAG, "sendCampaignListReadToRefreshGeo: no current user!");
            return;
        }
        if (!dbUserEntry.hasSessionIdWithAppVersionCheck()) {
            Logger.log(TAG, "sendCampaignListReadToRefreshGeo: current user.hasSessionIdWithAppVersionCheck = false!");
            return;
        }
        final long requestId = dbUserEntry.getPrimaryId();
        RequestsPipelineManager.getInstance().addRequest(RequestHolderFactory.createRequestHolder(
                mContext, RequestHolderFactory.Priority.MEDIUM, requestId,
                new CampaignListReadRequestBuilder(),
                new RequestHolderFactory.BaseManagerWsResponseProcessor<SignupManager>(this) {
                    @Override
                    public void onProcessResponse(SignupManager data, Map<?, ?> result) {
                        //Do nothing
                    }
                }));
    }

    /**
     * When the silent session id exists but fails the app-version check, the app was upgraded. It
     * then reports the old and new versions when both are known, and renews sessions for the
     * current user and the silent user. When those are the same entry, only one request is sent.
     * Otherwise only the current user gets a new session.
     */
    public void processSessionCreateTask() {
        final DbUserEntry dbUserEntrySilent = this.dbUserEntrySilent;
        if (hasSilentSessionNoAppVersionCheck() && !hasSilentSessionWithAppVersionCheck()) {
            Logger.log(TAG, "processSessionCreateTask: upgrade case detected!");
            String oldAppVer = dbUserEntrySilent != null ? dbUserEntrySilent.getAppVerOnSession() : null;
            String newAppVer = Configuration.getAppVersion();
            if (!TextUtils.isEmpty(oldAppVer) && !TextUtils.isEmpty(newAppVer)) {
                EventReporter.onAppUpgrade(oldAppVer, newAppVer);
            }

            DbUserEntry dbUserEntry = getCurrentUser();
            if (dbUserEntry != null) {
                processSessionCreateTask(dbUserEntry);
                if (dbUserEntry == dbUserEntrySilent) {
                    return;
                }
            }
            if (dbUserEntrySilent != null) {
                processSessionCreateTask(dbUserEntrySilent);
            }
        } else {
            Logger.log(TAG, "processSessionCreateTask: creating session for current user!");
            DbUserEntry dbUserEntry = getCurrentUser();
            if (dbUserEntry == null) {
                Logger.log(TAG, "processSessionCreateTask: no current user!");
                return;
            }
            processSessionCreateTask(dbUserEntry);
        }
    }

    /**
     * Requests a fresh session from the entry's stored device id, passkey and consumer id. The
     * entry is compared by reference with the cached silent entry to decide which busy flag to
     * raise and lower.
     */
    private void processSessionCreateTask(final DbUserEntry dbUserEntry) {
        //Checks
        if (dbUserEntry == null) {
            Logger.log(TAG, "processSessionCreateTask: no user!");
            return;
        }
        if (dbUserEntry == dbUserEntrySilent) {
            isCreatingSilentSession = true;
        } else {
            isCreatingSession = true;
        }
        RequestsPipelineManager.getInstance().addRequest(RequestHolderFactory.createRequestHolder(
                mContext, RequestHolderFactory.Priority.HIGHEST, dbUserEntry.getPrimaryId(),
                new SessionCreateRequestBuilder(dbUserEntry.getDeviceId(), dbUserEntry.getPasskey(), dbUserEntry.getConsumerId(), null),
                new RequestHolderFactory.BaseManagerWsResponseProcessor<SignupManager>(this) {
                    @Override
                    public void onProcessResponse(SignupManager data, Map<?, ?> result) {
                        try {
                            if (data != null && result != null) {
                                SignupManager.this.processSessionCreateResponse(dbUserEntry, result, null);
                            }
                        } finally {
                            if (dbUserEntry == dbUserEntrySilent) {
                                isCreatingSilentSession = false;
                            } else {
                                isCreatingSession = false;
                            }
                        }
                    }
                }));
    }

    /**
     * Reuses the session-create request, adding the override code. The response handler stores
     * that code only after a 200 reply.
     */
    public void processChangeAppCodeLogic(final String setAppCodeForOverride) {
        final DbUserEntry dbUserEntry = getCurrentUser();
        if (dbUserEntry == null) {
            Logger.log(TAG, "processChangeAppCodeLogic: no current user!");
            return;
        }
        isChangingAppCode = true;
        RequestsPipelineManager.getInstance().addRequest(RequestHolderFactory.createRequestHolder(
                mContext, RequestHolderFactory.Priority.HIGH, dbUserEntry.getPrimaryId(),
                new SessionCreateRequestBuilder(dbUserEntry.getDeviceId(), dbUserEntry.getPasskey(), dbUserEntry.getConsumerId(),
                        setAppCodeForOverride),
                new RequestHolderFactory.BaseManagerWsResponseProcessor<SignupManager>(this) {
                    @Override
                    public void onProcessResponse(SignupManager data, Map<?, ?> result) {
                        try {
                            if (data != null && result != null) {
                                SignupManager.this.processSessionCreateResponse(dbUserEntry, result, setAppCodeForOverride);
                            }
                        } finally {
                            isChangingAppCode = false;
                        }
                    }
                }));
    }

    /**
     * The result codes are handled as in processResponse, but a failure always sends the
     * silent-side messages. On 200 it keeps the entry's device id, takes new_passkey only when
     * present, stores the new ids and session, reloads the cache, and unblocks the entry's
     * pipeline when a session id came back.
     */
    public void processSessionCreateResponse(DbUserEntry dbUserEntry, Map<?, ?> result, final String setAppCodeForOverride) {
        //Handle response
        if ((result == null)) {
            sendMsg(SignupMessages.MESSAGE_CONSUMER_DEVICE_CONNECTION_ERROR);
            return;
        }
        if (!result.get("code").toString().equals("200")) {
            //Not OK code
            if (result.get("code").toString().equals("504")) {
                sendMsg(SignupMessages.MESSAGE_CONSUMER_DEVICE_SESSION_CREATE_ERROR);
                return;
            }
            sendMsg(SignupMessages.MESSAGE_CONSUMER_DEVICE_RESPONSE_ERROR);
            return;
        }

        //Get locals
        Map<?, ?> jsonData = (Map<?, ?>) result.get("data");
        if (jsonData != null) {
            // When new_passkey is absent, null is passed as the password, and the fetcher decides
            // whether the stored passkey is kept.
            String newPassword = jsonData.containsKey("new_passkey") ? jsonData.get("new_passkey").toString() : null;
            // session_id and both id fields must be present. A missing session_id throws on
            // toString, and missing ids throw on unboxing.
            String sessionID = jsonData.get("session_id").toString();
            long householdID = (Long) jsonData.get("household_id");
            long consumerID = (Long) jsonData.get("consumer_id");
            CMSDKDatabaseFetcher cmsdkDatabaseFetcher = new CMSDKDatabaseFetcher(mContext);
            cmsdkDatabaseFetcher.updateDataOfUser(dbUserEntry,
                    dbUserEntry.getDeviceId(), newPassword, householdID, consumerID, sessionID);
            refreshUserEntries();
            if (!TextUtils.isEmpty(sessionID)) {
                RequestsPipelineManager.getInstance().setPipelineIsBlockedOnRetry(dbUserEntry.getPrimaryId(), false);
            }
        }

        // Applied after any 200 reply, even one without a data map.
        if (!TextUtils.isEmpty(setAppCodeForOverride)) {
            PersistentConfiguration.getInstance().resetSettingOfOverriddenAppCode();
            PersistentConfiguration.getInstance().setOverriddenAppCode(setAppCodeForOverride);
        }
        sendMsg(SignupMessages.MESSAGE_CONSUMER_DEVICE_RESPONSE);
    }

    /**
     * Removes only a named user that differs from the silent one, and reloads the cache only when
     * the fetcher reports a removal.
     */
    public void unregisterUser() {
        DbUserEntry dbUserEntryActive = getCurrentNonSilentUser();
        if (dbUserEntryActive != null) {
            CMSDKDatabaseFetcher cmsdkDatabaseFetcher = new CMSDKDatabaseFetcher(mContext);
            if (cmsdkDatabaseFetcher.unregisterUser(dbUserEntryActive)) {
                refreshUserEntries();
            }
        }
    }

    /**
     * Deletes every named user and their data and reloads the cache. If a silent entry remains, it
     * re-registers that entry with the device extras from the initialization params.
     */
    public void unregisterAllAndStartSilentRegistration() {
        //We need to unregister, clear this, then start anew
        CMSDKDatabaseFetcher cmsdkDatabaseFetcher = new CMSDKDatabaseFetcher(mContext);
        cmsdkDatabaseFetcher.killNonSilentUsersAndTheirData();
        refreshUserEntries();
        if (this.dbUserEntrySilent != null) {
            processSilentRegistration(dbUserEntrySilent, mSdkInitializationParams != null ? mSdkInitializationParams.deviceExtra : null);
        }
    }

    /**
     * Silent registration counts as done once the silent entry has a non-empty passkey, whether or
     * not it has a valid session.
     */
    public boolean isSilentlyRegistered() {
        DbUserEntry dbUserEntrySilent = getCurrentSilentUser();
        return (dbUserEntrySilent == null || TextUtils.isEmpty(dbUserEntrySilent.getPasskey())) ? false : true;
    }

    /**
     * A named user counts as registered only when its session id passes the app-version check.
     */
    public boolean isUserRegistered() {
        DbUserEntry dbUserEntryNonSilent = getCurrentNonSilentUser();
        return dbUserEntryNonSilent == null ? false : !TextUtils.isEmpty(dbUserEntryNonSilent.getSessionIdWithAppVersionCheck());
    }

    public boolean hasUserRegistrationOngoing() {
        return PersistentConfiguration.getInstance().hasConsumerUsernameToRelogin();
    }

    /**
     * The two session checks differ only in the app-version test, which is how
     * processSessionCreateTask detects an upgrade: a stored session id that no longer passes.
     */
    public boolean hasSilentSessionWithAppVersionCheck() {
        return dbUserEntrySilent == null ? false : !TextUtils.isEmpty(dbUserEntrySilent.getSessionIdWithAppVersionCheck());
    }

    public boolean hasSilentSessionNoAppVersionCheck() {
        return dbUserEntrySilent == null ? false : !TextUtils.isEmpty(dbUserEntrySilent.getSessionId());
    }

    public boolean hasActiveSession() {
        return isUserRegistered() || hasSilentSessionWithAppVersionCheck();
    }

    /**
     * A registered named user wins. A pending re-login blocks the silent fallback, so events are
     * not sent under the silent user while a named login is expected. Otherwise only a silent
     * passkey is needed.
     */
    public boolean hasActiveSessionForEventsAndTags() {
        if (isUserRegistered()) {
            return true;
        }
        if (PersistentConfiguration.getInstance().hasConsumerUsernameToRelogin()) {
            return false;
        }
        return isSilentlyRegistered();
    }

    /**
     * True when either entry holds a device id, by the field-wise fallback of getActiveDeviceID.
     */
    public boolean hasAssignedDeviceId() {
        String activeDeviceID = getActiveDeviceID();
        return !TextUtils.isEmpty(activeDeviceID);
    }

    public void cancel() {

    }

}
