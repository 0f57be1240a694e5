/*
 * Maps a generic media event, with an event type, a media id and kind, between a Java object and a
 * row of the MediaEvents table. A no-argument instance works as a template for the table name,
 * columns and id column. getInitializedObject builds a filled instance from a cursor row, and
 * getObjectFieldValues produces the column values to write. Rows join to DbUserEntry through
 * user_id, and getEventCopy converts a loaded row into a MediaEvent.
 */
package com.elveto.cmsdkCore.dao;

import android.content.ContentValues;
import android.database.Cursor;

import com.elveto.cmsdkCore.db.Itemable;
import com.elveto.cmsdkCore.events.Event;
import com.elveto.cmsdkCore.events.MediaEvent;

/**
 * <p>Database counterpart for MediaEvent</p>
 */
public class DbMediaEvent implements Itemable, WithEventsCounterpart {

    /**
     * Each column is qualified with the table name so it stays distinct in a join with the user
     * table.
     */
    public static final transient String[] COLUMNS = new String[]{
            "MediaEvents.id",
            "MediaEvents.event_type",
            "MediaEvents.media_id",
            "MediaEvents.media_kind",
            "MediaEvents.user_id",
            "MediaEvents.timestamp",
            "MediaEvents.longitude",
            "MediaEvents.latitude",
            "MediaEvents.extra_data"
    };

    private final long id;
    private final String eventType;
    private final String mediaId;
    private final String mediaKind;
    private final long userId;
    private final String timestamp;
    private final double longitude;
    private final double latitude;
    private final String extraData;

    /**
     * Template instance: id -1 keeps the id out of written values, and the coordinates default to
     * Double.MAX_VALUE.
     */
    public DbMediaEvent() {
        id = -1;
        eventType = null;
        mediaId = null;
        mediaKind = null;
        userId = 0;
        timestamp = null;
        longitude = Double.MAX_VALUE;
        latitude = Double.MAX_VALUE;
        extraData = null;
    }

    /**
     * Latitude precedes longitude in the parameters, the reverse of the field order;
     * getInitializedObject follows this order.
     */
    public DbMediaEvent(long id, String eventType, String mediaId,
                        String mediaKind, long userId, String timestamp,
                        double latitude, double longitude, String extraData) {
        this.id = id;
        this.eventType = eventType;
        this.mediaId = mediaId;
        this.mediaKind = mediaKind;
        this.userId = userId;
        this.timestamp = timestamp;
        this.longitude = longitude;
        this.latitude = latitude;
        this.extraData = extraData;
    }

    @Override
    public long[] getId() {
        return new long[]{id};
    }

    @Override
    public long getPrimaryId() {
        return id;
    }

    /**
     * The event type serves as this item's name.
     */
    @Override
    public String getName() {
        return eventType;
    }

    @Override
    public String[] getIdColumnName() {
        return new String[]{getPrimaryIdColumnName()};
    }

    @Override
    public String[] getTableColumns() {
        return COLUMNS;
    }

    @Override
    public Itemable getInitializedObject(final Cursor cursor) {
        // Columns are looked up by unqualified name, so the cursor must expose each of them under
        // that name.
        final long id = cursor.getLong(cursor.getColumnIndex("id"));
        final String eventType = cursor.getString(cursor.getColumnIndex("event_type"));
        final String mediaId = cursor.getString(cursor.getColumnIndex("media_id"));
        final String mediaKind = cursor.getString(cursor.getColumnIndex("media_kind"));
        final long userId = cursor.getLong(cursor.getColumnIndex("user_id"));
        final String timestamp = cursor.getString(cursor.getColumnIndex("timestamp"));
        final double latitude = cursor.getDouble(cursor.getColumnIndex("latitude"));
        final double longitude = cursor.getDouble(cursor.getColumnIndex("longitude"));
        final String extraData = cursor.getString(cursor.getColumnIndex("extra_data"));

        return new DbMediaEvent(id, eventType, mediaId, mediaKind, userId, timestamp,
                latitude, longitude, extraData);
    }

    @Override
    public ContentValues getObjectFieldValues() {
        final ContentValues cv = new ContentValues();
        // Only a positive id is written; id -1 or 0 leaves the id column out of the values.
        if (id > 0) {
            cv.put("id", id);
        }
        cv.put("event_type", eventType);
        cv.put("media_id", mediaId);
        cv.put("media_kind", mediaKind);
        cv.put("user_id", userId);
        cv.put("timestamp", timestamp);
        cv.put("latitude", latitude);
        cv.put("longitude", longitude);
        cv.put("extra_data", extraData);
        return cv;
    }

    @Override
    public String getJoinKeyName(final Itemable toItem) {
        // Returns "MediaEvents.user_id" for a DbUserEntry target and an empty string for any other
        // target.
        if (toItem instanceof DbUserEntry) {
            return getTableName() + "." + getUserIdColumnName();
        }
        return "";
    }

    @Override
    public String getTableName() {
        return "MediaEvents";
    }

    @Override
    public String getPrimaryIdColumnName() {
        return "id";
    }

    @Override
    public String getJoinKind(final Itemable withItem) {
        return " JOIN ";
    }

    /*
     * Accessors for internal used fields
     */

    public String getMediaId() {
        // Returns the field as stored, which may be null. DbConsumptionEvent.getMediaId, by
        // contrast, substitutes "".
        return mediaId;
    }

    public String getMediaKind() {
        // May return null, since no empty-string substitution is done here.
        return mediaKind;
    }

    public long getUserId() {
        return userId;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public String getExtraData() {
        return extraData;
    }

    @Override
    public String getUserIdColumnName() {
        return "user_id";
    }

    @Override
    public Event getEventCopy() {
        return new MediaEvent(this);
    }
}
