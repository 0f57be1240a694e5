package com.elveto.cmsdkCore.events;

import android.content.Context;
import android.text.TextUtils;

import com.elveto.cmsdkCore.CMSDKTypes;
import com.elveto.cmsdkCore.configuration.PersistentConfiguration;
import com.elveto.cmsdkCore.dao.DbMediaEvent;
import com.elveto.cmsdkCore.db.CMSDKDatabaseFetcher;
import com.elveto.cmsdkCore.db.Itemable;
import com.elveto.cmsdkCore.util.JSONParserUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Represents a general media event (track opening, article closing etc.)
 */
public class MediaEvent extends Event {

    private static final long serialVersionUID = 84361374745154201L;
    private static final String WS = "MediaEvent";

    /**
     * The consumption type, only reported if not none
     */
    protected CMSDKTypes.ConsumptionType consumptionType = CMSDKTypes.ConsumptionType.none;

    /**
     * Type of the event (see {@link EventTypes})
     */
    protected String eventType;

    /**
     * The id of the entity
     */
    protected String mediaId;

    /**
     * The media kind id
     */
    protected String mediaKind;

    private transient DbMediaEvent dbMediaEvent;

    public MediaEvent() {

    }

    public MediaEvent(String mediaId, CMSDKTypes.ContentType mediaContentType, String eventType, final HashMap<String, String> extraData) {
        super(PersistentConfiguration.getInstance().getTimeStamp());

        setMediaId(mediaId);
        setMediaKind(mediaContentType.toString());
        // Caller extra data is added first, so a caller key action is already moved to _action
        // before the branch below writes action.
        setExtraData(extraData);

        // Null or empty type -> app_action. A name outside EventTypes, e.g. Open or msg_open, also
        // becomes app_action, with the given name kept in extra data.
        if (TextUtils.isEmpty(eventType)) {
            this.eventType = EventTypes.app_action.toString();
        } else {
            if (isNameInEventTypes(eventType)) {
                this.eventType = eventType;
            } else {
                this.eventType = EventTypes.app_action.name();
                if (this.extraData == null) this.extraData = new HashMap<String, String>();
                // Written straight into the map, bypassing addValidatedExtraData, so this entry
                // keeps the key action.
                this.extraData.put(EventExtra.ACTION, eventType);
            }
        }
    }

    public MediaEvent(DbMediaEvent dbMediaEvent) {
        // The chained constructor sets app_action and reads location; the stored name, timestamp,
        // coordinates and extra data then replace those values.
        this(dbMediaEvent.getMediaId(), CMSDKTypes.ContentType.track, null, null);
        setMediaKind(dbMediaEvent.getMediaKind());

        this.dbMediaEvent = dbMediaEvent;
        this.eventType = dbMediaEvent.getName();
        this.timestamp = dbMediaEvent.getTimestamp();
        this.latitude = dbMediaEvent.getLatitude();
        this.longitude = dbMediaEvent.getLongitude();
        this.extraData = JSONParserUtil.parseEventExtra(dbMediaEvent.getExtraData());
    }

    /**
     * @param mediaId the mediaId to set
     */
    public void setMediaId(String mediaId) {
        this.mediaId = mediaId;
    }

    /**
     * @return the mediaId
     */
    public String getMediaId() {
        return this.mediaId;
    }

    /**
     * utility method for static invocation of check for valid media id instance
     *
     * @param mediaId to be checked for validity
     * @return false if mediaId is either "" or "0" or instance null
     */
    public static boolean checkValidMediaId(String mediaId) {
        // Examples: null, empty, spaces only and " 0 " are invalid; "00" is valid.
        if (TextUtils.isEmpty(mediaId)) return false;
        final String trimmed = mediaId.trim();
        return !TextUtils.isEmpty(trimmed) && !trimmed.equals("0");
    }

    /**
     * @return the eventType
     */
    public String getEventType() {
        return eventType;
    }

    @Override
    public String getKey() {
        return "MediaEvents";
    }

    @Override
    public String getWebService() {
        return WS;
    }

    /**
     * @param mediaKind value to be set
     */
    public void setMediaKind(String mediaKind) {
        this.mediaKind = mediaKind;
    }

    /**
     * @return map with parameters to upload
     */
    @Override
    public Map<Object, Object> returnObjectMap(boolean withEventId) {
        Map<Object, Object> paramMap = super.returnObjectMap(withEventId);
        paramMap.put("media_id", mediaId);
        paramMap.put("media_kind", mediaKind);
        paramMap.put("event_type", eventType);
        // Put as the enum itself, and only when not none.
        if (consumptionType != CMSDKTypes.ConsumptionType.none) {
            paramMap.put("consumption_type", consumptionType);
        }
        // always add extra data
        if (this.extraData != null && !this.extraData.isEmpty()) {
            JSONObject json = new JSONObject(this.extraData);
            paramMap.put("extra_event_data", CMSDKInternalEventUtils.addInternalExtra2Json(json));
        } else {
            // An empty map is handled the same as null.
            paramMap.put("extra_event_data", CMSDKInternalEventUtils.addInternalExtra(null));
        }
        return paramMap;
    }

    /**
     * utility method for distinct event type by custom/non-predefined name
     *
     * @param name to be checked in {@link com.elveto.cmsdkCore.events.MediaEvent.EventTypes} list
     * @return true if name is in the list of predefined event types
     */
    protected boolean isNameInEventTypes(String name) {
        for (EventTypes eventTypes : EventTypes.values()) {
            // Exact, case-sensitive match on names; CMSDKInternalEventTypes are not included.
            if (eventTypes.name().equals(name)) return true;
        }
        return false;
    }

    @Override
    protected void addValidatedExtraData(String key, String value) {
        if (key.equals(EventExtra.ACTION)) {
            key = EventExtra.ACTION_SUBST;
        }
        if (this.extraData != null) {
            this.extraData.put(key, value);
        }
    }

    @Override
    public Itemable getItemableExample() {
        return new DbMediaEvent();
    }

    @Override
    public Itemable getItemableIfProvided() {
        return dbMediaEvent;
    }

    @Override
    public void saveToDb(Context context, long id) {
        // consumptionType is not stored; extra data is a JSON string or an empty string.
        new CMSDKDatabaseFetcher(context).insertMediaEvent(eventType, mediaId, mediaKind, id, timestamp, getLatitude(), getLongitude(), extraData != null ? new JSONObject(extraData).toString() : "");
    }

    public enum CMSDKInternalEventTypes {
        notification_rcpt,
        notification_click,
        msg_open,
        msg_delete;
    }

    /**
     * Possible Event Types
     */
    public enum EventTypes {
        open,
        close,
        download,
        setting,
        search,
        bookmark,
        highlight,
        credit_create,
        credit_redeem,
        purchase,
        coupon_create,
        coupon_redeem,
        purchase_cancel,
        coupon_cancel,
        uncache,
        fingerprint_id, // RESERVED
        app_action; // custom app action
    }

    private static final class EventExtra {
        private static final String ACTION = "action";
        private static final String ACTION_SUBST = "_action";
    }
}
