package com.elveto.cmsdkCore.events;

import android.content.Context;

import com.elveto.cmsdkCore.CMSDKTypes;
import com.elveto.cmsdkCore.configuration.Configuration;
import com.elveto.cmsdkCore.configuration.PersistentConfiguration;
import com.elveto.cmsdkCore.dao.DbConsumptionEvent;
import com.elveto.cmsdkCore.db.CMSDKDatabaseFetcher;
import com.elveto.cmsdkCore.db.Itemable;
import com.elveto.cmsdkCore.logic.events.ActiveConsumptionEventsTracker;
import com.elveto.cmsdkCore.managers.events.ConsumptionStateManager;
import com.elveto.cmsdkCore.util.JSONParserUtil;
import com.elveto.cmsdkCore.util.Logger;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Represents a general consumption event (track streaming, ebook reading, video etc.)
 */
public class ConsumptionEvent extends Event
{
    /**
     * Instances are Serializable; every non-transient field below, including tsStart and
     * tsLastReportPosition, is carried through serialization.
     */
    private static final String TAG = "ConsumptionEvent";
    private static final long serialVersionUID = 790891709187556491L;

    protected String mediaId;
    protected String mediaKind;
    protected CMSDKTypes.ContentType mediaContentType;

    /**
     * The consumption type of the event
     */
    protected String consumptionType = CMSDKTypes.ConsumptionType.none.name();
    /**
     * The duration of consumption for the event (in milliseconds).
     */
    protected long duration = 0;
    /**
     * The start position, in milliseconds
     */
    protected long startPosition = 0;
    /**
     * The stop position, in milliseconds
     */
    protected long stopPosition = 0;
    /**
     * True if the consumption has been completed, meaning there was no cancellation before its natural ending.
     */
    protected boolean completePlay = false;
    /**
     * field to signal that the consumption event was internally started ({@link #start(long)} has been called on it)
     */
    protected boolean started = false;
    /**
     * difference to media event: this member is optional
     */
    protected String deliveryId;

    /**
     * Built once in the full constructor as abs(mediaId hash)_kind_abs(timestamp hash); the
     * database constructor does not rebuild it.
     */
    protected String serializationEventId;

    /**
     * the amount of seconds after which consumption position shall be recorded.
     */
    private int recordForReadIntervalSeconds = 0;
    private int lifeTimeDays = 0;
    private long position = 0;
    /**
     * set on start; cleared once the position has been reported on stop or on map creation
     */
    private boolean reportPosition = false;
    /**
     * Wall-clock ms of the last position report; 0 means none yet, which lets the first periodic
     * report pass regardless of the configured delay.
     */
    private long tsLastReportPosition = 0;
    private int errorCount = 0;
    /**
     * Wall-clock ms when start() ran; 0 until then, which disables the duration cap in stop().
     */
    private long tsStart = 0;

    public ConsumptionEvent(){

    }

    /**
     * Constructor. Sets timestamp automatically.
     * @param mediaId the id of the media
     * @param mediaContentType the {@link com.elveto.cmsdkCore.CMSDKTypes.ContentType} of the media
     * @param consumptionType the {@link com.elveto.cmsdkCore.CMSDKTypes.ConsumptionType} of the media consumption
     * @param extraData map of optional parameters
     */
    public ConsumptionEvent(String mediaId, CMSDKTypes.ContentType mediaContentType, CMSDKTypes.ConsumptionType consumptionType, String deliveryId, HashMap<String, String> extraData, int recordForReadIntervalSeconds, int lifeTimeDays)
    {
        // mediaId and mediaContentType must not be null: both are dereferenced below.
        super(PersistentConfiguration.getInstance().getTimeStamp());

        this.mediaId = mediaId;
        this.mediaContentType = mediaContentType;
        this.mediaKind = mediaContentType.name();
        this.consumptionType = consumptionType.name();
        this.deliveryId = deliveryId;
        this.recordForReadIntervalSeconds = recordForReadIntervalSeconds;
        this.lifeTimeDays = lifeTimeDays;

        // short identifier built from hashes of media id and timestamp
        this.serializationEventId = ""+ Math.abs(mediaId.hashCode()) +"_"+ mediaKind +"_"+ Math.abs(PersistentConfiguration.getInstance().getTimeStamp().hashCode());

        // Goes through addValidatedExtraData, so reserved keys are renamed here too; null leaves
        // extraData null.
        setExtraData(extraData);
    }

    public ConsumptionEvent(String mediaId, CMSDKTypes.ContentType mediaContentType, CMSDKTypes.ConsumptionType consumptionType, HashMap<String, String> extraData)
    {
        this(mediaId, mediaContentType, consumptionType, null, extraData, 0, 0);
    }

    public ConsumptionEvent(String mediaId, CMSDKTypes.ContentType mediaContentType, CMSDKTypes.ConsumptionType consumptionType, String deliveryId, HashMap<String, String> extraData)
    {
        this(mediaId, mediaContentType, consumptionType, deliveryId, extraData, 0, 0);
    }

    public ConsumptionEvent(String mediaId, CMSDKTypes.ContentType mediaContentType, CMSDKTypes.ConsumptionType consumptionType, HashMap<String, String> extraData, int recordForReadIntervalSeconds, int lifeTimeDays)
    {
        this(mediaId, mediaContentType, consumptionType, null, extraData, recordForReadIntervalSeconds, lifeTimeDays);
    }

    /**
     * Constructor from database object
     * @param dbConsumptionEvent the database object
     */
    public ConsumptionEvent(DbConsumptionEvent dbConsumptionEvent)
    {
        // Chains to the full constructor for location and serializationEventId (built with kind
        // track); the fields below then replace values with the stored ones. deliveryId, record
        // interval and lifetime are not stored, so they stay null and 0, which disables position
        // reporting.
        this(dbConsumptionEvent.getMediaId(), CMSDKTypes.ContentType.track, CMSDKTypes.ConsumptionType.stream, null);

        this.dbConsumptionEvent = dbConsumptionEvent;
        this.mediaKind = dbConsumptionEvent.getMediaKind();
        this.consumptionType = dbConsumptionEvent.getSourceType() == null ? CMSDKTypes.ConsumptionType.none.name() : dbConsumptionEvent.getSourceType();
        this.timestamp = dbConsumptionEvent.getTimestamp();
        this.duration = dbConsumptionEvent.getDuration();
        this.completePlay = dbConsumptionEvent.isCompletePlay();
        this.startPosition = dbConsumptionEvent.getStartPosition();
        this.stopPosition = dbConsumptionEvent.getStopPosition();
        this.latitude = dbConsumptionEvent.getLatitude();
        this.longitude = dbConsumptionEvent.getLongitude();
        this.extraData = JSONParserUtil.parseEventExtra(dbConsumptionEvent.getExtraData());
    }

    public boolean isStarted()
    {
        return this.started;
    }

    /**
     * should only be played if {@link #isStarted()} is false
     * @param startPosition in milliseconds
     */
    public void start(long startPosition)
    {
        // Resets the event for a fresh run: duration restarts at 0 and the timestamp is refreshed,
        // so a second start() discards the earlier run's duration.
        this.setTimestamp(PersistentConfiguration.getInstance().getTimeStamp());
        this.tsStart = new Date().getTime();
        this.startPosition = startPosition;
        this.started = true;
        this.duration = 0;
        this.reportPosition = true;
        this.position = startPosition;

        ActiveConsumptionEventsTracker.getInstance().startConsumptionEvent(Configuration.GLOBALCONTEXT, this);
    }

    /**
     * to be called periodically when playback might be still in progress.
     * Adds the increment to {@link #duration} and updates the tracked event.
     * @param increment {@link #duration} to be added
     */
    public void update(long increment)
    {
        this.duration += increment;
        ActiveConsumptionEventsTracker.getInstance().updateTrackedConsumptionEvent(Configuration.GLOBALCONTEXT, this);
    }

    public void update(long increment, long position)
    {
        this.position = position;

        // Durations are compared in whole seconds, e.g. 29500 -> 30500 ms gives before 29, after
        // 30.
        long before = duration /1000;
        update(increment);
        long after = duration /1000;

        // periodic recording of the position
        if (position >= 0 && this.recordForReadIntervalSeconds > 0 && after > before)
        {
            // in any case take record timeframe into account!
            boolean isMasterTimerPeriodicOk = this.tsLastReportPosition <= 0 || Math.abs(new Date().getTime() - this.tsLastReportPosition) >= PersistentConfiguration.getInstance().getRecordForIntervalDelaySeconds() * 1000;

            // Example with interval 30: before 29, after 30 gives 0 -> 1, one boundary crossed,
            // one report; 30 -> 31 gives 1 -> 1, no report. An increment crossing several
            // boundaries still reports only once.
            long seconds = this.recordForReadIntervalSeconds;
            long secondsBefore = before / seconds;
            long secondsAfter = after / seconds;
            // check how many time frames have been added to duration and if a timeframe-modulo-hit has been reported. avoids multiple fires a second of same time if update() is called frequently
            if (isMasterTimerPeriodicOk && secondsAfter > secondsBefore)
            {
                reportPosition();
            }

        }
    }

    /**
     * stops the event by ending the internal timer and set all state parameter
     * @param increment {@link #duration} to be added
     * @param position in milliseconds
     * @param completePlay for duration (will be added)
     */
    public void stop(long increment, long position, boolean completePlay)
    {
        this.stop(increment, position, completePlay, null);
    }

    /**
     * stops the event by ending the internal timer and set all state parameter
     * @param increment {@link #duration} to be added
     * @param position in milliseconds
     * @param completePlay for duration (will be added)
     * @param extraData map of event extra data
     * @return true if event could be stopped and will be tracked, false otherwise (check log for reasons...)
     */
    public boolean stop(long increment, long position, boolean completePlay, Map<String, String> extraData)
    {
        // A stop without start returns false and leaves every field unchanged.
        if (!this.started)
        {
            Logger.log(TAG, "stop() can't be used for events without having called start() first!");
            return false;
        }

        // Dispatches to the overridden addValidatedExtraData, so reserved keys are renamed; null
        // adds nothing.
        super.setExtraData(extraData);

        // the duration must not exceed the time passed since start, otherwise it is cut down to it
        this.update(increment);
        long tsEnd = new Date().getTime();
        // Example: start() ran 10000 ms ago and duration is 12000 -> duration becomes 10000.
        if (tsStart > 0 && tsStart +duration > tsEnd)
        {
            long durationPossibility = tsEnd -tsStart;
            Logger.log(TAG, "stop() duration was cut down per overlapping check: "+duration +"->"+ durationPossibility);
            this.duration = durationPossibility;
        }
        this.position = position;
        this.stopPosition = position;
        this.completePlay = completePlay;
        // Cleared before the tracker call, so the tracker and the final position report see a
        // stopped event.
        this.started = false;

        boolean isSuccess = ActiveConsumptionEventsTracker.getInstance().stopConsumptionEvent(Configuration.GLOBALCONTEXT, this);

        if (shouldReportPosition())
        {
            // Flag cleared first so the final position is reported at most once.
            this.reportPosition = false;
            reportPosition();
        }

        // Reflects only the tracker result, not the position report.
        return isSuccess;
    }

    public boolean canBeReported(){
        // Events with zero duration, e.g. stopped right after start() with no increments, are not
        // reportable.
        return this.duration > 0;
    }

    public void incrementErrorCount()
    {
        this.errorCount++;
    }

    public int getErrorCount()
    {
        return errorCount;
    }

    private boolean shouldReportPosition()
    {
        // All four must hold; reportPosition is true only between start() and the first final
        // report.
        return this.recordForReadIntervalSeconds > 0 && this.position >= 0 && this.reportPosition && this.duration > 0;
    }

    @Override
    public Map<Object, Object> returnObjectMap(boolean includeDefaults)
    {
        // A running event reports its position once, the first time it is turned into a map;
        // stop() then skips its own final report.
        if (isStarted() && shouldReportPosition())
        {
            this.reportPosition = false;
            reportPosition();
        }

        Map<Object, Object> parameters = super.returnObjectMap(includeDefaults);

        // mediaKind must not be null here. Ebooks send only page_num -1 plus the common fields;
        // duration, positions, complete_play and source type are left out.
        if(this.mediaKind.equals("ebook"))
        {
            parameters.put("page_num", -1);
        }
        else
        {
            parameters.put("complete_play", String.valueOf(completePlay));
            // Millisecond values are sent as whole seconds, truncated: 1999 ms -> 1.
            parameters.put("duration", duration / 1000L);
            parameters.put("playing_source_type", consumptionType.toString());
            parameters.put("start_position", startPosition / 1000L);
            parameters.put("stop_position", stopPosition / 1000L);
        }

        parameters.put("media_id", this.mediaId);
        parameters.put("media_kind", this.mediaKind);

        // extra_data is always sent, as an empty JSON object when there is no extra data.
        HashMap<String, String> extraData = this.extraData != null ? this.extraData : new HashMap<String, String>();
        parameters.put("extra_data", CMSDKInternalEventUtils.addInternalExtra2Json(new JSONObject(extraData)));
        parameters.put("timestamp", this.timestamp);

        // The base class puts the same timestamp under event_time; this event sends it only as
        // timestamp.
        parameters.remove(EVENT_TIME);

        return parameters;
    }

    @Override
    protected void addValidatedExtraData(String key, String value)
    {
        // Caller keys equal to reserved names are stored under substitutes: action -> _action,
        // auto_send -> _auto_send, _network -> __network. Only exact, case-sensitive matches are
        // renamed.
        if(key.equals(EventExtra.ACTION))
        {
            key = EventExtra.ACTION_SUBST;
        }
        if (key.equals(EventExtra.AUTO_SEND))
        {
            key = EventExtra.AUTO_SEND_SUBST;
        }
        if (key.equals(EventExtra.NETWORK))
        {
            key = EventExtra.NETWORK_SUBST;
        }
        if(this.extraData != null) this.extraData.put(key, value);
    }

    /**
     * Transient: null after deserialization, so getItemableIfProvided then returns null.
     */
    private transient DbConsumptionEvent dbConsumptionEvent;

    @Override
    public Itemable getItemableExample() {
        return new DbConsumptionEvent();
    }

    @Override
    public Itemable getItemableIfProvided() {
        return dbConsumptionEvent;
    }

    @Override
    public void saveToDb(Context context, long eventid) {
        // Extra data is stored as a JSON string, or an empty string when absent.
        new CMSDKDatabaseFetcher(context).insertConsumptionEvent(mediaId, mediaKind, eventid, duration, startPosition, stopPosition, completePlay, consumptionType, timestamp, getLatitude(), getLongitude(), extraData != null ? new JSONObject(extraData).toString() : "");
    }

    public static final class EventExtra
    {
        /**
         * additional extra data key for set flag if an event was sent automatically by CMSDK (so not by the calling app itself).
         */
        public static final String AUTO_SEND = "auto_send";
        static final String NETWORK_SUBST = "__network";
        static final String AUTO_SEND_SUBST = "_auto_send";

        private static final String ACTION = "action";
        private static final String ACTION_SUBST = "_action";
        private static final String NETWORK = "_network";
    }

    private void reportPosition()
    {
        ConsumptionStateManager.getInstance().reportConsumptionPosition(this);
        // Taken after the report; it gates the next periodic report in update().
        this.tsLastReportPosition = new Date().getTime();
    }

    public int getLifeTimeDays() {
        return lifeTimeDays;
    }

    public long getPosition() {
        return position;
    }

    public String getMediaId() {
        return mediaId;
    }

    public String getMediaKind() {
        return mediaKind;
    }

    public String getSerializationEventId() {
        return serializationEventId;
    }

    @Override
    public String getKey() {
       return "ConsumptionEvents";
    }

    @Override
    public String getWebService() {
        return "PlayEvent";
    }
}
