/*
 * Builds media events whose media kind is always "notification", either from the current
 * persistent timestamp and location or from a stored DbNotificationEvent row. Rows go into storage
 * through insertNotificationEvent and are read back through the row constructor, which keeps the
 * row so getItemableIfProvided can return it.
 */
package com.elveto.cmsdkCore.events;

import android.content.Context;

import com.elveto.cmsdkCore.configuration.PersistentConfiguration;
import com.elveto.cmsdkCore.dao.DbNotificationEvent;
import com.elveto.cmsdkCore.db.CMSDKDatabaseFetcher;
import com.elveto.cmsdkCore.db.Itemable;

import org.json.JSONObject;

/**
 * Internal notification events
 */
public class CMSDKInternalNotificationEvent extends MediaEvent {

    private static final long serialVersionUID = -1267031282909248269L;
    /**
     * Transient, so it is not serialized; it is set only by the row constructor and stays null for
     * freshly created events.
     */
    private transient DbNotificationEvent dbNotificationEvent;

    public CMSDKInternalNotificationEvent() {
        super();
    }

    /**
     * Creates an notification event with an given name
     */
    public CMSDKInternalNotificationEvent(String mediaId, MediaEvent.CMSDKInternalEventTypes eventType) {
        super();
        this.timestamp = PersistentConfiguration.getInstance().getTimeStamp();
        this.eventType = eventType.name();
        this.mediaId = mediaId;
        this.mediaKind = CMSDKInternalEventUtils.INTERNAL_MEDIA_KIND_NOTIFICATION;
        setLocationData();
    }

    public CMSDKInternalNotificationEvent(DbNotificationEvent dbNotificationEvent) {
        super();
        this.timestamp = dbNotificationEvent.getTimestamp();
        this.eventType = dbNotificationEvent.getName();
        this.mediaId = dbNotificationEvent.getMediaId();
        // The media kind is not read from the row but fixed to the notification constant, matching
        // the fresh-event constructor.
        this.mediaKind = CMSDKInternalEventUtils.INTERNAL_MEDIA_KIND_NOTIFICATION;
        this.latitude = dbNotificationEvent.getLatitude();
        this.longitude = dbNotificationEvent.getLongitude();
        this.dbNotificationEvent = dbNotificationEvent;
    }

    @Override
    public boolean requiresSpecialFlush() {
        return true;
    }

    @Override
    public Itemable getItemableExample() {
        return new DbNotificationEvent();
    }

    @Override
    public Itemable getItemableIfProvided() {
        return dbNotificationEvent;
    }

    @Override
    public void saveToDb(Context context, long seq_id) {
        // A null extraData map is stored as an empty string; otherwise the map is written as a
        // JSON object string.
        new CMSDKDatabaseFetcher(context).insertNotificationEvent(eventType, mediaId, seq_id, timestamp, getLatitude(), getLongitude(), (extraData != null ? new JSONObject(extraData).toString() : ""));
    }

    @Override
    public String getKey() {
        return "NotificationEvents";
    }


}
