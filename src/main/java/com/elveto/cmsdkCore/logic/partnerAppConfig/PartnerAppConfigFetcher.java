/*
 * Fetches the partner app configuration from the server, applies it to PersistentConfiguration and
 * tells an optional listener what changed. executeReadAppConfig() either forces an immediate fetch
 * (shortDelay) or drops calls made within two minutes of the previous one. It then queues a
 * high-priority request whose response processor runs later. The processor stores every key of
 * data.config_obj as a named string, then parses the known keys one by one, each in its own try
 * block so a bad value skips only that key. Some changes also prompt EventManager, and listener
 * callbacks fire at the end in a fixed order.
 */
package com.elveto.cmsdkCore.logic.partnerAppConfig;

import com.elveto.cmsdkCore.configuration.Configuration;
import com.elveto.cmsdkCore.configuration.PersistentConfiguration;
import com.elveto.cmsdkCore.managers.comm.PartnerAppConfigRequestBuilder;
import com.elveto.cmsdkCore.managers.comm.base.RequestHolderFactory;
import com.elveto.cmsdkCore.managers.comm.base.RequestsPipelineManager;
import com.elveto.cmsdkCore.managers.events.EventManager;
import com.elveto.cmsdkCore.managers.util.BaseManager;
import com.elveto.cmsdkCore.util.Logger;

import java.util.Date;
import java.util.Map;

public class PartnerAppConfigFetcher extends BaseManager {

    private static final String TAG = "PartnerAppConfigFetcher";

    /**
     * Minimum gap of 120000 ms between two fetches that are not forced.
     */
    private static final long PREVENT_FREQUENT_APP_CONFIG_FETCHING_INTERVAL_MS = 1000 * 60 * 2;  // 2 mins

    /* Singleton object.
    */
    private volatile static PartnerAppConfigFetcher mInstance = null;

    /**
     * Time of the last fetch attempt in ms since the epoch. A value of 0 means there has been none
     * yet, which disables the guard. It is held only in memory, so it resets with the process.
     */
    private long lastAppConfigFetchedTimestamp = 0;

    /* Returns valid instance of the PartnerAppConfigFetcher class. Used as singleton.
    */
    public static PartnerAppConfigFetcher getInstance() {
        if (mInstance == null) {
            synchronized (PartnerAppConfigFetcher.class) {
                if (mInstance == null) {
                    mInstance = new PartnerAppConfigFetcher();
                    mInstance.initialize();
                }
            }
        }
        return mInstance;
    }

    private void initialize() {

        Logger.log(TAG, "initialize");

        // The context comes from the global configuration, which must be set before the first
        // getInstance().
        mContext = Configuration.GLOBALCONTEXT;
    }

    /**
     * Starts one config fetch unless the call is throttled. appConfigChangesListener may be null;
     * it is called back from the response processor, not from this method.
     */
    public void executeReadAppConfig(boolean shortDelay, AppConfigChangesListener appConfigChangesListener) {

        // A forced fetch resets the registration throttle to 0 minutes and bypasses the two-minute
        // guard below.
        if (shortDelay) {

            /* Immediate fetch. shortDelay=true requested - set RegistrationThrottle to 0.
            */
            PersistentConfiguration.getInstance().setThrottleRegistration(0);    // 0 minutes
        }
        else {

            long currentTimestamp = new Date().getTime();
            // Math.abs keeps the guard working even if the clock moved back. Example: a last fetch
            // at 1,000,000 ms and now 1,090,000 ms gives 90,000, which is under 120,000, so the
            // call returns; at 1,130,000 it goes ahead.
            if (lastAppConfigFetchedTimestamp > 0 &&
                Math.abs(currentTimestamp - lastAppConfigFetchedTimestamp) < PREVENT_FREQUENT_APP_CONFIG_FETCHING_INTERVAL_MS) {
                // Do not fetch app config if the last fetch was relative recently (under 2 mins).
                Logger.log(TAG, "executeReadAppConfig: skipped fetching within short timeframe");
                return;
            }

            // Usual fetch.
        }

        // The time is stamped when the request is queued, not when the response arrives, so a
        // failed request still blocks repeat fetches for two minutes.
        lastAppConfigFetchedTimestamp = new Date().getTime();

        // The request goes through the shared pipeline. shortDelay is passed to the request
        // builder, and the processor is constructed with this instance.
        RequestsPipelineManager.getInstance().addRequest(RequestHolderFactory.createRequestHolder(
            mContext,
            RequestHolderFactory.Priority.HIGH,
            -1,
            new PartnerAppConfigRequestBuilder(shortDelay),
            new RequestHolderFactory.BaseManagerWsResponseProcessor<PartnerAppConfigFetcher>(this) {

                @Override
                public void onProcessResponse(PartnerAppConfigFetcher partnerAppConfigFetcher, Map<?, ?> response) {
                    // Handle response

                    if (partnerAppConfigFetcher != null) {

                        // Only a response whose code reads "200" and whose data.config_obj is a
                        // map gets applied. Anything else ends silently, with no listener call.
                        if (response != null) {
                            String returnCode = response.get("code").toString();
                            if (returnCode.equals("200")) {

                                boolean throttlingChanged = false;

                                Object differData = response.get("data");
                                if (differData instanceof Map) {

                                    Object appConfigObject = ((Map) differData).get("config_obj");
                                    if (appConfigObject instanceof Map) {

                                        Map appConfigData = ((Map) appConfigObject);
                                        // Every named value is kept for getAppConfigString.
                                        for (Object name : appConfigData.keySet()) {
                                            // Keys and values are stored through String.valueOf,
                                            // so a null value is stored as the text "null".
                                            PersistentConfiguration.getInstance().setAppConfigNamedValue(String.valueOf(name), String.valueOf(appConfigData.get(name)));
                                        }

                                        /* batchSize.
                                        */
                                        if (appConfigData.containsKey("batch_size")) {

                                            try {
                                                // Applied only when the value is positive and
                                                // differs from the stored size. A change makes
                                                // EventManager re-check its pending lists against
                                                // the new size.
                                                int batchSize = Integer.parseInt(appConfigData.get("batch_size").toString());
                                                if (batchSize > 0) {
                                                    if (batchSize != PersistentConfiguration.getInstance().getEventsBatchSize()) {
                                                        Logger.log(TAG, "processing AppConfig: new batch_size=" + batchSize);
                                                        PersistentConfiguration.getInstance().setEventsBatchSize(batchSize);

                                                        EventManager.getInstance().checkEventsLists();
                                                    }
                                                }
                                            }
                                            catch (NumberFormatException ex) {
                                                Logger.log(TAG, "processing AppConfig response batch_size: " + appConfigData, ex);
                                            }
                                        }

                                        /* batchDelay.
                                        */
                                        if (appConfigData.containsKey("batch_time_sec")) {

                                            try {
                                                // The server sends seconds, so for example 30
                                                // becomes 30000 ms. A changed positive value
                                                // reschedules EventManager's periodic flush.
                                                long batchDelay = Integer.parseInt(appConfigData.get("batch_time_sec").toString()) * 1000;     // to ms  -  server in seconds
                                                if (batchDelay > 0) {
                                                    if (batchDelay != PersistentConfiguration.getInstance().getEventsBatchTimeInterval()) {
                                                        Logger.log(TAG, "processing AppConfig: new batch_time_sec=" + batchDelay);
                                                        PersistentConfiguration.getInstance().setEventsBatchTimeInterval(batchDelay);

                                                        EventManager.getInstance().reschedulePeriodicFlush();
                                                    }
                                                }
                                            }
                                            catch (NumberFormatException ex) {
                                                Logger.log(TAG, "processing AppConfig response batchDelay: " + appConfigData, ex);
                                            }
                                        }

                                        /* recordForIntervalDelaySeconds.
                                        */
                                        if (appConfigData.containsKey("min_consumption_state_sec")) {
                                            try {
                                                // Kept in seconds. Zero, negative or unchanged
                                                // values are only logged.
                                                int rFiDelaySeconds = Integer.parseInt(appConfigData.get("min_consumption_state_sec").toString());      // already in seconds.
                                                if (rFiDelaySeconds > 0 &&
                                                    rFiDelaySeconds != PersistentConfiguration.getInstance().getRecordForIntervalDelaySeconds()) {

                                                    Logger.log(TAG, "processing AppConfig: applying new rFI delaySeconds=" + rFiDelaySeconds);
                                                    PersistentConfiguration.getInstance().setRecordForIntervalDelaySeconds(rFiDelaySeconds);
                                                }
                                                else {
                                                    Logger.log(TAG, "processing AppConfig: delaySeconds=" + rFiDelaySeconds);
                                                }
                                            }
                                            catch (NumberFormatException ex) {
                                                Logger.log(TAG, "processing AppConfig response recordForIntervalDelaySeconds: " + appConfigData, ex);
                                            }
                                        }

                                        /* startupSequenceInterval.
                                        */
                                        if (appConfigData.containsKey("refresh_startup_sequence_min")) {

                                            try {
                                                int intervalMinutes = Integer.parseInt(appConfigData.get("refresh_startup_sequence_min").toString());
                                                // A changed positive interval sets
                                                // throttlingChanged, so the listener's
                                                // onAppConfigChanged fires after all keys have been
                                                // processed.
                                                if (intervalMinutes > 0 &&
                                                    intervalMinutes != PersistentConfiguration.getInstance().getRefreshStartupSeqMinutes()) {

                                                    Logger.log(TAG, "processing AppConfig: applying new refreshStartupSeqMinutes=" + intervalMinutes);
                                                    PersistentConfiguration.getInstance().setRefreshStartupSeqMinutes(intervalMinutes);
                                                    throttlingChanged = true;
                                                }
                                                else {
                                                    Logger.log(TAG, "processing AppConfig: intervalMinutes=" + intervalMinutes);
                                                }
                                            }
                                            catch (NumberFormatException ex) {
                                                Logger.log(TAG, "processing AppConfig response refreshStartupSequenceMinutes: " + appConfigData, ex);
                                            }
                                        }

                                        /* notifications intervals.
                                        */
                                        if (appConfigData.containsKey("min_notification_rcpt") &&
                                            appConfigData.containsKey("max_notification_rcpt"))
                                        {

                                            try {

                                                int minStrategyIterationsCount = Integer.parseInt(appConfigData.get("min_notification_rcpt").toString());
                                                int maxStrategyIterationsCount = Integer.parseInt(appConfigData.get("max_notification_rcpt").toString());

                                                // Both counts must be present and parse, with min
                                                // positive and max strictly above it: 3 and 5 are
                                                // stored, while 5 and 5 are only logged. If either
                                                // value fails to parse, neither is applied.
                                                if (minStrategyIterationsCount > 0 &&
                                                    maxStrategyIterationsCount > minStrategyIterationsCount)
                                                {
                                                    Logger.log(TAG, "processing AppConfig: applying new notification intervals=" +
                                                               minStrategyIterationsCount + " and " + maxStrategyIterationsCount);

                                                    PersistentConfiguration.getInstance().setNotificationRcptIntervals(
                                                        minStrategyIterationsCount,
                                                        maxStrategyIterationsCount);
                                                }
                                                else {
                                                    Logger.log(TAG, "processing AppConfig: notification intervals=" +
                                                               minStrategyIterationsCount + " and " + maxStrategyIterationsCount);
                                                }
                                            }
                                            catch (NumberFormatException ex) {
                                                Logger.log(TAG, "processing AppConfig response notification rcpt intervals: " + appConfigData, ex);
                                            }
                                        }

                                        /* disabledMode.
                                        */
                                        boolean disabledMode_configuredAfterItWasInactive = false;
                                        // For disabled_mode, any text other than "true" (case
                                        // ignored) reads as false.
                                        if (appConfigData.containsKey("disabled_mode")) {

                                            try {

                                                boolean isRuntimeDisabledMode = PersistentConfiguration.getInstance().isInRuntimeDisabledMode();

                                                /* receiving and parsing disabledMode_value
                                                */
                                                boolean disabledMode_value = Boolean.parseBoolean(appConfigData.get("disabled_mode").toString());

                                                // Only a flip is stored. If disabled mode was on and
                                                // the server turns it off, the flag set below
                                                // triggers onDisabledModeTurnedOff; turning it on
                                                // raises no callback.
                                                if (disabledMode_value != isRuntimeDisabledMode) {
                                                    Logger.log(TAG, "processing AppConfig: applying new disabledMode=" + disabledMode_value);

                                                    PersistentConfiguration.getInstance().setRuntimeDisabledMode(disabledMode_value);

                                                    if (isRuntimeDisabledMode) {
                                                        disabledMode_configuredAfterItWasInactive = true;
                                                    }
                                                }
                                                else {
                                                    Logger.log(TAG, "processing AppConfig: disabledMode=" + disabledMode_value);
                                                }
                                            }
                                            catch (NumberFormatException ex) {
                                                Logger.log(TAG, "processing AppConfig response disabledMode: " + appConfigData, ex);
                                            }
                                        }

                                        /* throttleRegistration gets set ONLY following the shortDelay request w/ server.
                                        */
                                        if (shortDelay && appConfigData.containsKey("throttle_registration_min")) {
                                            // Read only on forced fetches. A positive value
                                            // replaces the throttle that was set to 0 when the
                                            // fetch was forced and sets throttlingChanged; 0 or
                                            // less is only logged.
                                            try {
                                                int throttlingMinutes = Integer.parseInt(appConfigData.get("throttle_registration_min").toString());

                                                if (throttlingMinutes > 0) {
                                                    Logger.log(TAG, "processing AppConfig: applying new throttlingRegistration=" + throttlingMinutes);

                                                    PersistentConfiguration.getInstance().setThrottleRegistration(throttlingMinutes);
                                                    throttlingChanged = true;
                                                }
                                                else {
                                                    Logger.log(TAG, "processing AppConfig: throttlingRegistration=" + throttlingMinutes);
                                                }
                                            } catch (NumberFormatException ex) {
                                                Logger.log(TAG, "processing AppConfig response throttlingRegistration: " + appConfigData, ex);
                                            }
                                        }

                                        /* ttl_reco_profile_sec.
                                        */
                                        if (appConfigData.containsKey("ttl_reco_profile_sec")) {

                                            try {
                                                int recoProfileTtlSeconds = Integer.parseInt(appConfigData.get("ttl_reco_profile_sec").toString());     // already in seconds.
                                                // Compared as a long with the stored TTL; only a
                                                // changed positive value is stored.
                                                if (recoProfileTtlSeconds > 0 &&
                                                    (long) recoProfileTtlSeconds != PersistentConfiguration.getInstance().getRecoProfileTtlSeconds()) {

                                                    Logger.log(TAG, "processing AppConfig: applying new recoProfileTtl=" + recoProfileTtlSeconds);
                                                    PersistentConfiguration.getInstance().setRecoProfileTtlSeconds(recoProfileTtlSeconds);
                                                }
                                                else {
                                                    Logger.log(TAG, "processing AppConfig: recoProfileTtl=" + recoProfileTtlSeconds);
                                                }
                                            }
                                            catch (NumberFormatException ex) {
                                                Logger.log(TAG, "processing AppConfig response recoProfileTtl: " + appConfigData, ex);
                                            }
                                        }

                                        // Callbacks run after all keys are applied, in this order:
                                        // config changed, disabled mode turned off, then fetched.
                                        // onAppConfigFetched fires for every applied config and
                                        // receives shortDelay.
                                        if (throttlingChanged && appConfigChangesListener != null) {
                                            appConfigChangesListener.onAppConfigChanged();
                                        }

                                        if (disabledMode_configuredAfterItWasInactive && appConfigChangesListener != null) {
                                            appConfigChangesListener.onDisabledModeTurnedOff();
                                        }

                                        if (appConfigChangesListener != null) {
                                            appConfigChangesListener.onAppConfigFetched(shortDelay);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        ));
    }

    /**
     * Callbacks for the outcome of a fetch. Each one is invoked from the response processor after
     * the new values are stored.
     */
    public interface AppConfigChangesListener {

        /**
         * Called when the startup-sequence interval changed or, on forced fetches, when the
         * registration throttle changed.
         */
        void onAppConfigChanged();
        
        /**
         * Receives the shortDelay flag of the fetch that produced the config.
         */
        void onAppConfigFetched(boolean isRequestThrottling);

        /**
         * Called when a fetched config switches runtime disabled mode from on to off.
         */
        void onDisabledModeTurnedOff();
    }
}
