/*
 * Maps a media consumption event, with its positions, duration and completion, between a Java
 * object and a row of the ConsumptionEvents table. A no-argument instance is a template describing
 * the table. getInitializedObject fills a new instance from a cursor row, and getObjectFieldValues
 * turns an instance into column values. Completion is stored as 1 or 0. The media id and kind
 * getters return an empty string in place of null. getEventCopy converts a loaded row into a
 * ConsumptionEvent.
 */
package com.elveto.cmsdkCore.dao;

import android.content.ContentValues;
import android.database.Cursor;

import com.elveto.cmsdkCore.db.Itemable;
import com.elveto.cmsdkCore.events.ConsumptionEvent;
import com.elveto.cmsdkCore.events.Event;

/**
 * <p>Database counterpart for Consumption Event</p>
 */
public class DbConsumptionEvent implements Itemable, WithEventsCounterpart {

    /**
     * Names are qualified with the table name so they remain distinct when joined with the user
     * table.
     */
    public static final transient String[] COLUMNS = new String[]{
            "ConsumptionEvents.id",
            "ConsumptionEvents.media_id",
            "ConsumptionEvents.media_kind",
            "ConsumptionEvents.user_id",
            "ConsumptionEvents.duration",
            "ConsumptionEvents.start_position",
            "ConsumptionEvents.stop_position",
            "ConsumptionEvents.complete_play",
            "ConsumptionEvents.source_type",
            "ConsumptionEvents.timestamp",
            "ConsumptionEvents.longitude",
            "ConsumptionEvents.latitude",
            "ConsumptionEvents.extra_data"
    };


    private final long id;
    private final String mediaId;
    private final String mediaKind;
    private final long userId;
    private final String sourceType;
    private final long duration;
    private final long startPosition;
    private final long stopPosition;
    private final long completePlay;
    private final String timestamp;
    private final double longitude;
    private final double latitude;
    private final String extraData;

    /**
     * Template instance: id -1 keeps the id column out of written values, and the coordinates
     * start at Double.MAX_VALUE.
     */
    public DbConsumptionEvent() {
        id = -1;
        mediaId = null;
        mediaKind = null;
        userId = 0;
        sourceType = null;
        duration = 0;
        startPosition = 0;
        stopPosition = 0;
        completePlay = 0;
        timestamp = null;
        longitude = Double.MAX_VALUE;
        latitude = Double.MAX_VALUE;
        extraData = null;
    }

    /**
     * Latitude comes before longitude here, unlike the field order. The boolean completePlay is
     * stored as 1 or 0.
     */
    public DbConsumptionEvent(long id, String mediaId, String mediaKind,
                              long userId, long duration, long startPosition,
                              long stopPosition, boolean completePlay,
                              String sourceType, String timestamp,
                              double latitude, double longitude, String extraData) {
        this.id = id;
        this.mediaId = mediaId;
        this.mediaKind = mediaKind;
        this.userId = userId;
        this.sourceType = sourceType;
        this.duration = duration;
        this.startPosition = startPosition;
        this.stopPosition = stopPosition;
        this.completePlay = completePlay ? 1 : 0;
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

    @Override
    public String getName() {
        // Joins the raw fields with a slash, so mediaId "m1" and kind "video" give "m1/video". A
        // null field appears as the text "null" because Java string concatenation renders it that
        // way, unlike the getters below, which return "".
        return mediaId + "/" + mediaKind;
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
        // Reads each column by its unqualified name; every one of these columns must be present in
        // the cursor.
        final long id = cursor.getLong(cursor.getColumnIndex("id"));
        final String mediaId = cursor.getString(cursor.getColumnIndex("media_id"));
        final String mediaKind = cursor.getString(cursor.getColumnIndex("media_kind"));
        final long userId = cursor.getLong(cursor.getColumnIndex("user_id"));
        final String sourceType = cursor.getString(cursor.getColumnIndex("source_type"));
        final long duration = cursor.getLong(cursor.getColumnIndex("duration"));
        final long startPosition = cursor.getLong(cursor.getColumnIndex("start_position"));
        final long stopPosition = cursor.getLong(cursor.getColumnIndex("stop_position"));
        final long completePlay = cursor.getLong(cursor.getColumnIndex("complete_play"));
        final String timestamp = cursor.getString(cursor.getColumnIndex("timestamp"));
        final double latitude = cursor.getDouble(cursor.getColumnIndex("latitude"));
        final double longitude = cursor.getDouble(cursor.getColumnIndex("longitude"));
        final String extraData = cursor.getString(cursor.getColumnIndex("extra_data"));

        // A positive complete_play becomes true and is stored again as 1; zero or a negative value
        // becomes 0.
        return new DbConsumptionEvent(id, mediaId, mediaKind, userId, duration,
                startPosition, stopPosition, completePlay > 0, sourceType, timestamp,
                latitude, longitude, extraData);
    }

    @Override
    public ContentValues getObjectFieldValues() {
        final ContentValues cv = new ContentValues();
        // Writes the id only when it is positive, so a new event with id -1 or 0 produces values
        // without an id column.
        if (id > 0) {
            cv.put("id", id);
        }
        cv.put("media_id", mediaId);
        cv.put("media_kind", mediaKind);
        cv.put("user_id", userId);
        cv.put("source_type", sourceType);
        cv.put("start_position", startPosition);
        cv.put("stop_position", stopPosition);
        cv.put("duration", duration);
        cv.put("complete_play", completePlay);
        cv.put("timestamp", timestamp);
        cv.put("latitude", latitude);
        cv.put("longitude", longitude);
        cv.put("extra_data", extraData);
        return cv;
    }

    @Override
    public String getJoinKeyName(final Itemable toItem) {
        // Gives "ConsumptionEvents.user_id" for a DbUserEntry target; any other target gets an
        // empty string.
        if (toItem instanceof DbUserEntry) {
            return getTableName() + "." + getUserIdColumnName();
        }
        return "";
    }

    @Override
    public String getTableName() {
        return "ConsumptionEvents";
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
     * Accessors with shortcuts for properties
     */

    public String getMediaId() {
        // Returns "" instead of null, so callers can use the result without a null check.
        return mediaId == null ? "" : mediaId;
    }

    public String getMediaKind() {
        // Returns "" instead of null, the same as getMediaId.
        return mediaKind == null ? "" : mediaKind;
    }

    public long getUserId() {
        return userId;
    }

    public String getSourceType() {
        return sourceType;
    }

    public long getDuration() {
        return duration;
    }

    public long getStartPosition() {
        return startPosition;
    }

    public long getStopPosition() {
        return stopPosition;
    }

    public long getCompletePlay() {
        return completePlay;
    }

    /**
     * True for any positive stored value.
     */
    public boolean isCompletePlay() {
        return completePlay > 0;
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
        return new ConsumptionEvent(this);
    }
}
