/*
 * Persists SDK settings and small state for the app. Scalar values go into one SharedPreferences
 * file named after the app type. Objects such as consumption events, their id list, error
 * containers and extra-data maps go into app-private files through Java serialization. getInstance
 * hands out one shared instance; a non-empty process tag replaces it with an instance whose
 * preference keys and file names carry that tag, so different tags keep separate values in the
 * same store. Most setters write through one shared Editor and commit at once, while the time
 * helpers keep a clock offset and format UTC timestamps shifted by it.
 */
package com.elveto.cmsdkCore.configuration;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.elveto.cmsdkCore.events.ConsumptionEvent;
import com.elveto.cmsdkCore.logic.events.ActiveConsumptionEventsTracker;
import com.elveto.cmsdkCore.util.Logger;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public class PersistentConfiguration {
    /**
     * Returns the shared instance, creating an untagged one on first use. A tagged instance
     * already installed by getInstance(String) is returned as is, so later untagged callers read
     * and write under that tag's prefix.
     */
    public static PersistentConfiguration getInstance() {
        //Double-check locking pattern
        if (mInstance == null) {
            synchronized (PersistentConfiguration.class) {
                // The second null check inside the lock stops two racing threads from each
                // building an instance; mInstance is volatile so the published object is seen
                // fully built.
                if (mInstance == null) mInstance = new PersistentConfiguration(null);
            }
        }

        return mInstance;
    }

    /**
     * A null or empty tag defers to getInstance(). Otherwise the current instance is reused only
     * when its tag matches; any other tag builds a new instance and replaces the shared one.
     * Callers still holding the old reference keep the old prefix, while new lookups get the new
     * one.
     */
    public static PersistentConfiguration getInstance(String processTag) {
        if(TextUtils.isEmpty(processTag))
            return getInstance();

        synchronized(PersistentConfiguration.class) {
            if(mInstance != null && processTag.equals(mInstance.processTag))
                return mInstance;

            mInstance = new PersistentConfiguration(processTag);
        }

        return mInstance;
    }

    private static final String TAG = "PersistentConfiguration";

    /**
     * Single shared instance; volatile for the unlocked first read in getInstance().
     */
    private static volatile PersistentConfiguration mInstance;
    private String processTag = null;

    private SharedPreferences sharedPreferences;
    /**
     * Obtained once in the constructor and reused by every setter, so puts from different setters
     * all travel on the next commit or apply of this editor.
     */
    private SharedPreferences.Editor editor;

    /**
     * Writes pending editor changes asynchronously. Most setters here already call commit
     * themselves, so this only matters for puts not yet committed.
     */
    public void apply() {
        this.editor.apply();
    }

    /**
     * Prefixes preference keys with the process tag and a double underscore: tag "svc" and key
     * "gcm_key" give "svc__gcm_key". With no tag the key is returned unchanged.
     */
    private String getKey(String strKey) {
        if(TextUtils.isEmpty(processTag))
            return strKey;

        return new StringBuilder().append(processTag).append("__").append(strKey).toString();
    }

    private PersistentConfiguration(String processTag) {
        this.processTag = processTag;
        // Configuration.GLOBALCONTEXT must be set before the first instance is built; the
        // preference file is named by Configuration.getAppType().
        this.sharedPreferences = Configuration.GLOBALCONTEXT.getSharedPreferences(Configuration.getAppType(), Context.MODE_PRIVATE);
        this.editor = sharedPreferences.edit();
    }

    // region Time

    private static final String EVENTS_BATCH_SIZE = "events_delivery_batch_size";
    private static final String EVENTS_BATCH_TIME = "events_delivery_batch_time";
    private static final String TIME_DELTA = "timeDeltaLong";

    private final String dateFormatUTC = "yyyy-MM-dd'T'HH:mm:ss'Z'";
    private final String datFormat = "yyyy-MM-dd'T'HH:mm:ss'Z'";

    /**
     * Both formatters use the same literal-Z pattern. sdf handles offset-shifted formatting and
     * parsing, and sdfUTC is used only by getLocalTime. Each call resets the shared formatter's
     * zone to UTC before use.
     */
    private final SimpleDateFormat sdfUTC = new SimpleDateFormat(dateFormatUTC, Locale.US);
    private final SimpleDateFormat sdf = new SimpleDateFormat(datFormat, Locale.US);

    /**
     * Long.MIN_VALUE is the "never stored" sentinel. If the preference is absent, the in-memory
     * timeDelta field is used, and if that is unset too the result is 0, meaning no correction.
     */
    public long getTimeDelta() {
        SharedPreferences sharedPref = sharedPreferences;
        long delta = sharedPref.getLong(getKey(TIME_DELTA), Long.MIN_VALUE);

        if(delta > Long.MIN_VALUE)
            return delta;

        return timeDelta > Long.MIN_VALUE ? timeDelta : 0;
    }

    private void setTimeDelta(long delta) {
        // Assigns the field and stores the same value in one expression so memory and preferences
        // agree; commit writes synchronously.
        editor.putLong(getKey(TIME_DELTA), this.timeDelta = delta);
        editor.commit();
        Logger.log(TAG, "setTimeDelta: " + delta);
    }

    //to fix delta, when server time and time in device differently
    private long timeDelta = Long.MIN_VALUE;

    /**
     * Returns now in UTC as yyyy-MM-dd'T'HH:mm:ss'Z', shifted by the offset: a delta of +5000
     * moves the shown time five seconds ahead. A zero delta falls through to getLocalTime, which
     * formats the unshifted time with the same pattern.
     */
    public String getTimeStamp() {

        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));

        long delta = getTimeDelta();
        if (delta != 0)
            return sdf.format(new Date().getTime() + delta);
        else
            return getLocalTime();

    }

    /**
     * Formats the given date in UTC after adding the stored offset, so a device-clock date is
     * expressed on the clock of the string last passed to setTimeDelta(String).
     */
    public String buildTimeStamp(Date date) {

        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));

        long delta = getTimeDelta();

        return sdf.format(date.getTime() + delta);
    }

    /**
     * Adds the stored offset just as buildTimeStamp does; buildTimeStampNoDeltaEx is the variant
     * that formats the date unchanged.
     */
    public String buildTimeStampNoDelta(Date date) {

        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));

        long delta = getTimeDelta();

        return sdf.format(date.getTime() + delta);
    }

    /**
     * buildTimeStampNoDeltaEx
     * expose a function for taking the date as is without adding this last time delta we are keeping in memory
     *
     * @param date date need to be formatted to string
     * @return @{String}
     */
    public String buildTimeStampNoDeltaEx(Date date) {

        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        return sdf.format(date.getTime());
    }

    /**
     * Current device time formatted in UTC with no offset applied, using its own formatter.
     */
    public String getLocalTime() {

        sdfUTC.setTimeZone(TimeZone.getTimeZone("UTC"));
        Date date = new Date();

        return sdfUTC.format(date);
    }

    /**
     * Parses a UTC timestamp in the shared pattern and stores its difference from the device
     * clock: a string 5000 ms ahead of the device yields +5000. Empty input is ignored, and a
     * parse failure is printed and leaves the old offset in place.
     */
    public void setTimeDelta(String strTime) {
        if (TextUtils.isEmpty(strTime))
            return;

        try {
            long time = System.currentTimeMillis();

            // UTC must be set because the 'Z' in the pattern is a literal, not a zone field;
            // without it the string would be read in the formatter's previous zone.
            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
            long delta = sdf.parse(strTime).getTime() - time;

            setTimeDelta(delta);

        } catch (Throwable e) {
            e.printStackTrace();
        }
    }
    //endregion

    // region Hardware ID
    private static final String HARDWARE_ID = "hardware_id";
    private static final String HARDWARE_ID_TYPE = "hardware_id_type";

    public void setHardwareID(String id) {
        editor.putString(getKey(HARDWARE_ID), id);
        editor.commit();
    }

    /**
     * Null when no ID was ever stored.
     */
    public String getHardwareID() {
        SharedPreferences sharedPref = sharedPreferences;
        return sharedPref.getString(getKey(HARDWARE_ID), null);
    }

    public void setHardwareIDType(String type) {
        editor.putString(getKey(HARDWARE_ID_TYPE), type);
        editor.commit();
    }

    public String getHardwareIDType() {
        SharedPreferences sharedPref = sharedPreferences;
        // Defaults to "code" when no type was stored.
        return sharedPref.getString(getKey(HARDWARE_ID_TYPE), "code");
    }
    // endregion

    public String getGCMKey() {
        SharedPreferences sharedPref = sharedPreferences;
        // Empty string, not null, when unset; the registered variant below behaves the same.
        return sharedPref.getString(getKey("gcm_key"), "");
    }

    public void setGCMkey(String key) {
        editor.putString(getKey("gcm_key"), key);
        editor.commit();
    }

    public String getGCMKeyOnRegistered() {
        SharedPreferences sharedPref = sharedPreferences;
        return sharedPref.getString(getKey("gcm_key_registered"), "");
    }

    public void setGCMkeyOnRegistered(String key) {
        editor.putString(getKey("gcm_key_registered"), key);
        editor.commit();
    }

    public String getExternalSilentUsername() {
        SharedPreferences sharedPref = sharedPreferences;
        // Null when unset.
        return sharedPref.getString(getKey("external_silent_username"), null);
    }

    public void setExternalSilentUsername(String value) {
        editor.putString(getKey("external_silent_username"), value);
        editor.commit();
    }

    //region Serialization
    public synchronized void serializeConsumptionEventIds(Context context, ArrayList<String> log) {
        // A null or empty list deletes the file instead of writing it, so
        // deserializeActiveConsumptionEventsIds then returns null rather than an empty list.
        if(log == null || log.isEmpty())
            context.deleteFile(buildFileName(SERIALIZED_CONSUMPTION_EVENTS_IDS_FILE_NAME));
        else
            serializeObject(log, SERIALIZED_CONSUMPTION_EVENTS_IDS_FILE_NAME);
    }

    /**
     * Uses one file per event: key "42" gives consumptionevent_serialized_cmsdk_id_42, plus the
     * tag prefix. Passing a null event deletes that event's file.
     */
    public synchronized void serializeConsumptionEventById(Context context, ConsumptionEvent consumptionEvent, String key) {
        if(consumptionEvent == null)
            context.deleteFile(buildFileName(SERIALIZED_CONSUMPTION_EVENT_BYID_FILE_NAME + key));
        else
            serializeObject(consumptionEvent, SERIALIZED_CONSUMPTION_EVENT_BYID_FILE_NAME + key);
    }

    /**
     * Same rule as the id list: null or empty deletes the file.
     */
    public synchronized void serializeErrorContainers(Context context, ArrayList<ActiveConsumptionEventsTracker.ErrorContainer> log) {
        if(log == null || log.isEmpty())
            context.deleteFile(buildFileName(SERIALIZED_ERROR_CONTAINERS_FILE_NAME));
        else
            serializeObject(log, SERIALIZED_ERROR_CONTAINERS_FILE_NAME);
    }

    /**
     * Unlike the list writers, a null map is written as a serialized null rather than deleting the
     * file; reading it back fails the instanceof check and yields null.
     */
    public synchronized void serializeSetUserExtra(Map<String, String> extra) {
        serializeObject(extra, SERIALIZED_SET_USER_EXTRA);
    }

    public void serializeUpdateDeviceExtraData(Map<String, String> extra) {
        serializeObject(extra, SERIALIZED_UPDATE_DEVICE_EXTRA);
    }

    public void serializeUpdateRealUserExtraData(Map<String, String> extra) {
        serializeObject(extra, SERIALIZED_UPDATE_REAL_USER_EXTRA);
    }

    public void serializeUpdateSilentUserExtraData(Map<String, String> extra) {
        serializeObject(extra, SERIALIZED_UPDATE_SILENT_USER_EXTRA);
    }

    /**
     * Returns the map only if the file holds a Map. A missing file, a read failure or any other
     * type gives null. The String key and value types are not verified by the cast.
     */
    @SuppressWarnings("unchecked")
    public Map<String, String> deserializeSetUserExtra() {
        Object obj = deserializeObject(SERIALIZED_SET_USER_EXTRA);

        if(obj instanceof Map) {
            return (Map<String, String>)obj;
        }

        return null;
    }

    @SuppressWarnings("unchecked")
    public Map<String, String> deserializeUpdateDeviceExtra() {
        Object obj = deserializeObject(SERIALIZED_UPDATE_DEVICE_EXTRA);

        if(obj instanceof Map) {
            return (Map<String, String>)obj;
        }

        return null;
    }

    @SuppressWarnings("unchecked")
    public Map<String, String> deserializeUpdateSilentUserExtra() {
        Object obj = deserializeObject(SERIALIZED_UPDATE_SILENT_USER_EXTRA);

        if(obj instanceof Map) {
            return (Map<String, String>)obj;
        }

        return null;
    }

    @SuppressWarnings("unchecked")
    public Map<String, String> deserializeUpdateRealUserExtra() {
        Object obj = deserializeObject(SERIALIZED_UPDATE_REAL_USER_EXTRA);

        if(obj instanceof Map) {
            return (Map<String, String>)obj;
        }

        return null;
    }

    /**
     * The key must match the one given to serializeConsumptionEventById.
     */
    public ConsumptionEvent deserializeConsumptionEventById(String key) {
        Object consumptionEventObj = deserializeObject(SERIALIZED_CONSUMPTION_EVENT_BYID_FILE_NAME + key);

        if(consumptionEventObj instanceof ConsumptionEvent)
            return (ConsumptionEvent)consumptionEventObj;

        return null;
    }

    @SuppressWarnings("unchecked")
    public ArrayList<String> deserializeActiveConsumptionEventsIds() {
        // Only the outer ArrayList type is checked; element types are not.
        Object consumptionEventsIdsObj = deserializeObject(SERIALIZED_CONSUMPTION_EVENTS_IDS_FILE_NAME);

        if(consumptionEventsIdsObj instanceof ArrayList)
            return (ArrayList<String>)consumptionEventsIdsObj;

        return null;
    }

    @SuppressWarnings("unchecked")
    public ArrayList<ActiveConsumptionEventsTracker.ErrorContainer> deserializeErrorContainers() {
        Object errorContainersObj = deserializeObject(SERIALIZED_ERROR_CONTAINERS_FILE_NAME);

        if(errorContainersObj instanceof ArrayList)
            return (ArrayList<ActiveConsumptionEventsTracker.ErrorContainer>)errorContainersObj;

        return null;
    }

    /**
     * File name stems; buildFileName puts the process tag in front of them.
     */
    private static final String SERIALIZED_CONSUMPTION_EVENTS_IDS_FILE_NAME = "consumptioneventsIDs_serialized_cmsdk";
    private static final String SERIALIZED_CONSUMPTION_EVENT_BYID_FILE_NAME = "consumptionevent_serialized_cmsdk_id_";
    private static final String SERIALIZED_ERROR_CONTAINERS_FILE_NAME = "errorContainers_serialized_cmsdk";
    private static final String SERIALIZED_SET_USER_EXTRA = "set_user_extra_cmsdk";
    private static final String SERIALIZED_UPDATE_DEVICE_EXTRA = "update_device_extra_cmsdk";
    private static final String SERIALIZED_UPDATE_SILENT_USER_EXTRA = "update_silent_user_extra_cmsdk";
    private static final String SERIALIZED_UPDATE_REAL_USER_EXTRA = "update_user_extra_cmsdk";

    /**
     * Joins with a single underscore, unlike getKey's double: tag "svc" gives
     * "svc_errorContainers_serialized_cmsdk".
     */
    private String buildFileName(String suffix) {
        if(TextUtils.isEmpty(processTag))
            return suffix;

        return new StringBuilder().append(processTag).append("_").append(suffix).toString();
    }

    /**
     * Writes one object to an app-private file, replacing earlier content. Each stream is closed
     * in its own finally with errors ignored. Any other failure, such as a non-serializable value,
     * is printed and logged, and the call returns normally, so callers cannot tell a write failed.
     */
    private void serializeObject(Object log, String fileName) {
        try {
            FileOutputStream fos = Configuration.GLOBALCONTEXT.openFileOutput(buildFileName(fileName), Context.MODE_PRIVATE);

            try {
                ObjectOutputStream out = new ObjectOutputStream(fos);

                try {
                    out.writeObject(log);
                } finally {
                    try { out.close(); } catch(Throwable ign) { }
                }
            } finally {
                try { fos.close(); } catch(Throwable ign) { }
            }
        } catch(Throwable t) {
            t.printStackTrace();
            Logger.log(TAG, "serializeObject:" + log, t);
        }
    }

    /**
     * Reads back one object from the file named as in serializeObject. A missing file is logged
     * and gives null. Any other error, including a stored class that no longer matches, also gives
     * null.
     */
    private Object deserializeObject(String fileName) {
        Object result = fileName = buildFileName(fileName);

        try {
            FileInputStream fis;

            try {
                fis = Configuration.GLOBALCONTEXT.openFileInput(fileName);

                try {
                    ObjectInputStream out = new ObjectInputStream(fis);

                    try {
                        result = out.readObject();
                    } finally {
                        try { out.close(); } catch(Throwable ign) { }
                    }
                } finally {
                    try { fis.close(); } catch(Throwable ign) { }
                }
            } catch(FileNotFoundException ex1) {
                Logger.log(TAG, "deserializeObject: file not found: " + fileName);
                return null;
            }
        } catch(Throwable t) {
            result = null;

            t.printStackTrace();
            Logger.log(TAG, "deserializeObject: file=" + fileName, t);
        }

        return result;
    }
    //endregion

    // region Constant Processing
    private static final String REFRESH_STARTUP_SEQ_MINUTES = "refresh_startup_seq_minutes";
    private static final String NETWORK_OPERATOR_CACHE_VALUE = "network_operator_cache_value";
    private static final String NETWORK_OPERATOR_CACHE_TIME = "network_operator_cache_time";
    private static final String RECORD_FOR_INTERVAL_DELAY_SECONDS = "record_for_interval_delay_seconds";

    private static final String NOTIFICATION_RCPT_INTERVAL_MIN = "notification_rcpt_interval_min";
    private static final String NOTIFICATION_RCPT_INTERVAL_MAX = "notification_rcpt_interval_max";
    private static final boolean TEST_NOTIFICATION_RCPT_DELAYS = false;

    private static final String CMSDK_DISABLED_MODE = "cmsdk_disabled_mode_by_server_side";

    /**
     * True when either the build-time flag in Configuration or the runtime flag stored here
     * disables the SDK.
     */
    public boolean isDisabledCompileTimeOrRunTime() {
        return Configuration.isInDisabledMode() || isInRuntimeDisabledMode();
    }

    public void setRuntimeDisabledMode(boolean value) {
        editor.putBoolean(getKey(CMSDK_DISABLED_MODE), value);
        editor.commit();
    }

    public boolean isInRuntimeDisabledMode() {
        // Defaults to false when never set.
        return sharedPreferences.getBoolean(getKey(CMSDK_DISABLED_MODE), false);
    }

    /**
     * Only a positive stored size wins. An unset key (-1), zero or a negative value falls back to
     * Configuration's default, so storing 0 restores the default.
     */
    public int getEventsBatchSize() {
        int x = sharedPreferences.getInt(getKey(EVENTS_BATCH_SIZE), -1);

        if(x > 0)
            return x;

        return Configuration.getEventBatchSize();
    }

    public void setEventsBatchSize(int size) {
        editor.putInt(getKey(EVENTS_BATCH_SIZE), size);
        editor.commit();
    }

    public long getEventsBatchTimeInterval() {
        // Same rule as the batch size: only positive stored values override
        // Configuration.getEventIntervalPeriod().
        long x = sharedPreferences.getLong(getKey(EVENTS_BATCH_TIME), -1l);

        if (x > 0)
            return x;

        return Configuration.getEventIntervalPeriod();
    }

    public void setEventsBatchTimeInterval(long period) {
        editor.putLong(getKey(EVENTS_BATCH_TIME), period);
        editor.commit();
    }

    //region RECORD
    public int getRecordForIntervalDelaySeconds() {
        // Same positive-only override, falling back to Configuration's delay.
        int x = sharedPreferences.getInt(getKey(RECORD_FOR_INTERVAL_DELAY_SECONDS), -1);

        if (x > 0)
            return x;

        return Configuration.getRecordForReadIntervalDelaySeconds();
    }

    public void setRecordForIntervalDelaySeconds(int seconds) {
        editor.putInt(getKey(RECORD_FOR_INTERVAL_DELAY_SECONDS), seconds);
        editor.commit();
    }
    //endregion

    //region Refresh Startup Seq
    public int getRefreshStartupSeqMinutes() {
        SharedPreferences sharedPref = sharedPreferences;
        // Returns -1 when unset; unlike the getters above, there is no fallback to Configuration.
        return sharedPref.getInt(getKey(REFRESH_STARTUP_SEQ_MINUTES), -1);
    }

    public void setRefreshStartupSeqMinutes(int minutes){
        editor.putInt(getKey(REFRESH_STARTUP_SEQ_MINUTES), minutes);
        editor.commit();
    }
    //endregion

    //region Notification Receipts
    public int getNotificationRcptIntervalMinSeconds() {
        // Defaults to 300 seconds when no interval was stored.
        return sharedPreferences.getInt(getKey(NOTIFICATION_RCPT_INTERVAL_MIN), TEST_NOTIFICATION_RCPT_DELAYS ? 300 : 300);
    }

    public int getNotificationRcptIntervalMaxSeconds() {
        // Defaults to 21600 seconds, which is six hours.
        return sharedPreferences.getInt(getKey(NOTIFICATION_RCPT_INTERVAL_MAX), TEST_NOTIFICATION_RCPT_DELAYS ? 300 : 21600);
    }

    /**
     * Both bounds are put before a single commit, so they are stored together.
     */
    public void setNotificationRcptIntervals(int rcptMin, int rcptMax) {
        editor.putInt(getKey(NOTIFICATION_RCPT_INTERVAL_MIN), rcptMin);
        editor.putInt(getKey(NOTIFICATION_RCPT_INTERVAL_MAX), rcptMax);
        editor.commit();
    }
    //endregion

    //region Network Operator
    private long getNetworkOperatorCacheTime() {
        SharedPreferences sharedPref = sharedPreferences;
        // 0 when no operator was ever cached.
        return sharedPref.getLong(getKey(NETWORK_OPERATOR_CACHE_TIME), 0);
    }

    /**
     * Only a non-empty name is cached along with the current time; an empty result is still
     * returned but leaves any older cache untouched.
     */
    private String fetchAndSaveNetworkOperatorValue() {
        String operator = Configuration.getNetworkOperatorName();
        if(!TextUtils.isEmpty(operator)) setNetworkOperatorCacheValue(operator);
        return operator;
    }

    public String getNetworkOperatorCacheValue() {
        SharedPreferences sharedPref = sharedPreferences;
        String cached = sharedPref.getString(getKey(NETWORK_OPERATOR_CACHE_VALUE), null);

        // Nothing cached yet, so the name is read from Configuration now.
        if(TextUtils.isEmpty(cached)) return fetchAndSaveNetworkOperatorValue();

        // The absolute difference means a device clock moved backwards also expires the cache once
        // it is 12 hours away from the stored time.
        long delta = Math.abs(new Date().getTime() - getNetworkOperatorCacheTime());

        // cached value is refreshed after 12 hours
        return delta < 43200000L ? cached : fetchAndSaveNetworkOperatorValue();
    }

    private void setNetworkOperatorCacheValue(String value) {
        editor.putString(getKey(NETWORK_OPERATOR_CACHE_VALUE), value);
        // Value and timestamp share one commit, so the age always refers to this value.
        editor.putLong(getKey(NETWORK_OPERATOR_CACHE_TIME), new Date().getTime());
        editor.commit();
    }
    //endregion

    //region Named Value
    private static final String named_value_header = "named_value_";
    /**
     * Keys by the type's hashCode, so types whose hash codes collide share one entry; a null type
     * throws.
     */
    private static String buildNamedValuePath(String type) {
        return named_value_header + String.valueOf(type.hashCode());
    }

    /**
     * Stores a long under the hashed key; getLongNamedValue returns defaultValue when nothing was
     * stored.
     */
    public void setNamedValue(String type, long when) {
        editor.putLong(getKey(buildNamedValuePath(type)), when);
        editor.commit();
    }

    public long getLongNamedValue(String type, long defaultValue) {
        return sharedPreferences.getLong(getKey(buildNamedValuePath(type)), defaultValue);
    }


    //endregion

    private static final String SCHEDULED_SPECIAL_FLUSH_JOB_ID = "scheduled_special_flush_job_id";
    public static final String SESSION_CREATE_PASSKEY = "new_passkey";

    public int getDefaultAdNumberByZone(String zoneCode) {
        SharedPreferences sharedPref = sharedPreferences;
        // The stored key is the same for every zone; zoneCode only chooses the Configuration
        // default used when nothing has been stored.
        int x = sharedPref.getInt(getKey(default_ad_number_by_zone), Configuration.getDefaultAdNumberByZone(zoneCode));

        return x;
    }

    public void setDefaultAdNumberByZone(int defaultAdNumberByZone){
        editor.putInt(getKey(default_ad_number_by_zone), defaultAdNumberByZone);
        editor.commit();
    }

    public long getCampaignBucketsRefreshIntervalPeriod() {
        // The stored value is in milliseconds because the setter multiplies seconds by 1000: 60 s
        // becomes 60000.
        return sharedPreferences.getLong(getKey(campaign_refresh_period), Configuration.getCampaignBucketRefreshIntervalPeriod());
    }

    public void setCampaignBucketsRefreshIntervalPeriodSecs(int secs){
        editor.putLong(getKey(campaign_refresh_period), secs * 1000);
        editor.commit();
    }

    public long getCampaignFetchIntervalPeriod() {
        // Milliseconds as well, converted from seconds by the setter below.
        return sharedPreferences.getLong(getKey(campaign_server_refresh_period), Configuration.getCampaignFetchIntervalPeriod());
    }

    public void setCampaignFetchIntervalPeriodSecs(int secs){
        editor.putLong(getKey(campaign_server_refresh_period), secs * 1000);
        editor.commit();
    }
    //endregion
    private static final String last_delivery_time = "last_delivery_time";

    private static final String first_login = "first_login";

    private static final String campaign_refresh_period = "campaign_refresh_period";
    private static final String campaign_server_refresh_period = "campaign_server_refresh_period";
    private static final String default_ad_number_by_zone = "default_ad_number_by_zone";

    private static final String app_config_named_value_header = "app_config_named_value_";
    private static final String KEY_RECO_PROFILE_VALUE = "reco_profile_value";
    private static final String KEY_RECO_PROFILE_TTL = "reco_profile_ttl";
    private static final String KEY_RECO_PROFILE_TS = "reco_profile_ts";

    private static final String KEY_CHECK_UPGRADE_FROM_V1 = "check_upgrade_from_v1";

    private static final String KEY_CONSUMER_USERNAME = "consumer_username";

    private static final String KEY_CONSUMER_USERNAME_TO_RELOGIN = "consumer_username_to_relogin";
    private static final String KEY_CONSUMER_USERNAME_MERGE_DATA_TO_RELOGIN = "consumer_merge_data_to_relogin";
    private static final String KEY_CONSUMER_USERNAME_SIGNUP_TYPE_TO_RELOGIN = "consumer_signup_type_to_relogin";

    private static final String KEY_APP_CODE_FOR_OVERRIDE = "app_code_for_override";
    private static final String KEY_SET_APP_CODE_FOR_OVERRIDE = "set_app_code_for_override";
    private static final String KEY_OVERRIDDEN_APP_CODE = "overridden_app_code";

    private static final String KEY_APP_VER_ON_SESSION = "app_ver_on_session";

    private static final String KEY_UPDATE_EXTRA_DATA_ON_REGISTER = "update_extra_data_later";
    private static final String KEY_UPDATE_USER_EXTRA_DATA_ON_SET_USER = "update_user_extra_data_on_set_user";
    private static final String KEY_UPDATE_USER_EXTRA_DATA_ON_REGISTER = "update_user_extra_data_on_register";


    private static final String KEY_SHOULD_USE_BLOCKING_PARTNER_INFO = "should_use_blocking_partner_info";

    private static final String KEY_THROTTLE_REGISTRATION = "throttle_registration";

    public boolean shouldUseBlockingPartnerInfo() {
        // Defaults to true when never set.
        return sharedPreferences.getBoolean(getKey(KEY_SHOULD_USE_BLOCKING_PARTNER_INFO), true);
    }

    public void setShouldUseBlockingPartnerInfo(boolean state) {
        editor.putBoolean(getKey(KEY_SHOULD_USE_BLOCKING_PARTNER_INFO), state);
        editor.commit();
    }

    public boolean shouldSetAppCodeForOverride() {
        // Raised by setAppCodeForOverride and lowered by resetSettingOfOverriddenAppCode.
        return sharedPreferences.getBoolean(getKey(KEY_SET_APP_CODE_FOR_OVERRIDE), false);
    }

    public String getAppCodeForOverride() {
        return sharedPreferences.getString(getKey(KEY_APP_CODE_FOR_OVERRIDE), null);
    }

    public void setAppCodeForOverride(String appCode) {
        // Null or empty codes are ignored, leaving any previous request in place; a valid code
        // also raises the flag read by shouldSetAppCodeForOverride.
        if(!TextUtils.isEmpty(appCode)) {
            Logger.log(TAG, "setAppCodeForOverride: " + appCode);
            editor.putString(getKey(KEY_APP_CODE_FOR_OVERRIDE), appCode);
            editor.putBoolean(getKey(KEY_SET_APP_CODE_FOR_OVERRIDE), true);
            editor.commit();
        }
    }

    public void setOverriddenAppCode(String appCode) {
        // Stores the code that getAppCode prefers over Configuration's; empty input is ignored.
        if(!TextUtils.isEmpty(appCode)) {
            Logger.log(TAG, "setOverriddenAppCode: " + appCode);

            editor.putString(getKey(KEY_OVERRIDDEN_APP_CODE), appCode);
            editor.commit();
        }
    }

    public void resetSettingOfOverriddenAppCode() {
        // Clears only the request flag; the stored override code stays and getAppCode keeps
        // returning it.
        editor.putBoolean(getKey(KEY_SET_APP_CODE_FOR_OVERRIDE), false);
        editor.commit();
    }

    public String getAppCode() {
        // Uses the stored override when it is non-empty, otherwise Configuration.getAppCode().
        String ovr = sharedPreferences.getString(getKey(KEY_OVERRIDDEN_APP_CODE), null);
        return !TextUtils.isEmpty(ovr) ? ovr : Configuration.getAppCode();
    }

    public boolean hasConsumerUsernameToRelogin() {
        String val = getConsumerUsernameToRelogin();

        // True only for a non-empty stored username; storing an empty string makes this false
        // again.
        if(!TextUtils.isEmpty(val)) {
            Logger.log(TAG, "hasConsumerUsernameToRelogin: " + val);
            return true;
        }

        return false;
    }

    public void setConsumerUsernameToRelogin(String username) {
        Logger.log(TAG, "setConsumerUsernameToRelogin: " + username);
        editor.putString(getKey(KEY_CONSUMER_USERNAME_TO_RELOGIN), username);
        editor.commit();
    }

    public String getConsumerUsernameToRelogin() {
        return sharedPreferences.getString(getKey(KEY_CONSUMER_USERNAME_TO_RELOGIN), null);
    }

    public void setConsumerSignupTypeToRelogin(String signupType) {
        // Null is stored as an empty string, yet the getter returns null when nothing was ever
        // stored.
        if(TextUtils.isEmpty(signupType)) signupType = "";

        Logger.log(TAG, "setConsumerSignupTypeToRelogin: " + signupType);
        editor.putString(getKey(KEY_CONSUMER_USERNAME_SIGNUP_TYPE_TO_RELOGIN), signupType);
        editor.commit();
    }

    public String getConsumerSignupTypeToRelogin() {
        return sharedPreferences.getString(getKey(KEY_CONSUMER_USERNAME_SIGNUP_TYPE_TO_RELOGIN), null);
    }

    public void setConsumerMergeDataToRelogin(boolean shouldMerge) {
        Logger.log(TAG, "setConsumerMergeDataToRelogin: " + shouldMerge);

        editor.putBoolean(getKey(KEY_CONSUMER_USERNAME_MERGE_DATA_TO_RELOGIN), shouldMerge);
        editor.commit();
    }

    public boolean getConsumerUsernameMergeDataToRelogin() {
        // Merge defaults to true when never set.
        return sharedPreferences.getBoolean(getKey(KEY_CONSUMER_USERNAME_MERGE_DATA_TO_RELOGIN), true); // true should be default
    }

    public boolean shouldCheckUpgradeFromV1() {
        // Uses the raw key without getKey, so this flag is shared by every tagged instance.
        return sharedPreferences.getBoolean(KEY_CHECK_UPGRADE_FROM_V1, true);
    }

    public void disableCheckUpgradeFromV1() {
        editor.putBoolean(KEY_CHECK_UPGRADE_FROM_V1, false);
        editor.commit();
    }

    /**
     * Stores the moment until which registration is throttled: 30 minutes gives now plus 1,800,000
     * ms. Zero or negative minutes store 0, which turns throttling off.
     */
    public void setThrottleRegistration(int timespamInMinutes) {
        if(timespamInMinutes <= 0) {
            editor.putLong(getKey(KEY_THROTTLE_REGISTRATION), 0);
            editor.commit();
            return;
        }

        long moment = new Date().getTime() + timespamInMinutes*60*1000;

        editor.putLong(getKey(KEY_THROTTLE_REGISTRATION), moment);
        editor.commit();

    }

    public long getThrottleRegistrationMoment() {
        return sharedPreferences.getLong(getKey(KEY_THROTTLE_REGISTRATION), 0);
    }

    /**
     * False when the stored moment is 0 or unset; otherwise true until the device clock passes
     * that moment.
     */
    public boolean shouldThrottleRegistration() {
        long moment = sharedPreferences.getLong(getKey(KEY_THROTTLE_REGISTRATION), 0);

        if(moment <= 0)
            return false;

        return (new Date().getTime() < moment);
    }

    public boolean getFirstLogin(){
        // Defaults to false.
        return sharedPreferences.getBoolean(getKey(first_login), false);
    }

    public void setFirstLogin(boolean firstLogin){
        editor.putBoolean(getKey(first_login), firstLogin);
        editor.commit();
    }

    public String getLastDeliveryTime(){
        // Stored exactly as given; no date format is imposed here.
        return sharedPreferences.getString(getKey(last_delivery_time), null);
    }

    public void setLastDeliveryTime(String date){
        editor.putString(getKey(last_delivery_time), date);
        editor.commit();
    }

    public void setAppConfigNamedValue(String key, String value) {
        // Hashed like named values but under a different prefix, so the same key string here and
        // in setNamedValue maps to separate entries.
        editor.putString(getKey(buildAppConfigNamedValuePath(key)), value);
        editor.commit();
    }

    public String getAppConfigNamedValue(String key, String def) {
        return sharedPreferences.getString(getKey(buildAppConfigNamedValuePath(key)), def);
    }

    private static String buildAppConfigNamedValuePath(String key) {
        return app_config_named_value_header + String.valueOf(key.hashCode());
    }

    /**
     * The reco profile value, TTL and timestamp skip getKey, so all process tags share them. The
     * TTL is in seconds.
     */
    public long getRecoProfileTtlSeconds() {
        // defaults to 24 hours
        return sharedPreferences.getLong(KEY_RECO_PROFILE_TTL, 86400L);
    }

    public void setRecoProfileTtlSeconds(long ttlInSeconds) {
        editor.putLong(KEY_RECO_PROFILE_TTL, ttlInSeconds);
        editor.commit();
    }

    /**
     * Stores the value and the current time as its timestamp in one commit; synchronized together
     * with getRecoProfileValue.
     */
    public synchronized void setRecoProfileValue(String value) {
        editor.putString(KEY_RECO_PROFILE_VALUE, value);
        editor.putLong(KEY_RECO_PROFILE_TS, new Date().getTime());
        editor.commit();

        Logger.log(TAG, "setRecoProfileValue: ["+value+"]");
    }

    /**
     * With the default 86400 s TTL and a profile stored at time ts, this becomes true once now
     * reaches ts + 86,400,000 ms. A timestamp of 0, as after setForceUpdateRecoProfile or before
     * any store, always requests an update.
     */
    public boolean shouldUpdateRecoProfile() {
        long ts = sharedPreferences.getLong(KEY_RECO_PROFILE_TS, 0);

        if(ts <= 0)
            return true;

        long now = new Date().getTime();

        return now >= ts + getRecoProfileTtlSeconds()*1000;
    }

    public void setForceUpdateRecoProfile(){
        // Zeroing the timestamp forces the next shouldUpdateRecoProfile to return true, while the
        // old value stays readable.
        editor.putLong(KEY_RECO_PROFILE_TS, 0);
        editor.commit();

        Logger.log(TAG, "setForceUpdateRecoProfile");
    }

    public synchronized String getRecoProfileValue() {
        String val = sharedPreferences.getString(KEY_RECO_PROFILE_VALUE, null);

        // An empty stored value is reported as null.
        if(TextUtils.isEmpty(val)) return null;

        return val;
    }
// endregion

    public void setUpdateDeviceExtraDataOnRegister(boolean state) {
        editor.putBoolean(getKey(KEY_UPDATE_EXTRA_DATA_ON_REGISTER), state);
        editor.commit();
    }

    public boolean getUpdateDeviceExtraDataOnRegister() {
        SharedPreferences sharedPref = sharedPreferences;
        // These three extra-data flags each default to false when never set.
        return sharedPref.getBoolean(getKey(KEY_UPDATE_EXTRA_DATA_ON_REGISTER), false);
    }

    public void setUpdateUserExtraDataOnSetUser(boolean state) {
        editor.putBoolean(getKey(KEY_UPDATE_USER_EXTRA_DATA_ON_SET_USER), state);
        editor.commit();
    }

    public boolean getUpdateUserExtraDataOnSetUser() {
        SharedPreferences sharedPref = sharedPreferences;
        return sharedPref.getBoolean(getKey(KEY_UPDATE_USER_EXTRA_DATA_ON_SET_USER), false);
    }

    public void setUpdateUserExtraDataOnRegister(boolean state) {
        editor.putBoolean(getKey(KEY_UPDATE_USER_EXTRA_DATA_ON_REGISTER), state);
        editor.commit();
    }

    public boolean getUpdateUserExtraDataOnRegister() {
        SharedPreferences sharedPref = sharedPreferences;
        return sharedPref.getBoolean(getKey(KEY_UPDATE_USER_EXTRA_DATA_ON_REGISTER), false);
    }
}
