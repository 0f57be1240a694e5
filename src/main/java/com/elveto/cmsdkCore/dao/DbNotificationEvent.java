/*
 * Maps a row of the NotificationEvents table to an immutable object and back. Each row is one
 * recorded event with its type, media id, user, timestamp, coordinates and extra data. An
 * Itemable-based caller uses the no-argument prototype to learn the table and columns. It then
 * builds instances from cursor rows with getInitializedObject and writes them with
 * getObjectFieldValues. Events join to Users through user_id, and getEventCopy turns a stored row
 * into a CMSDKInternalNotificationEvent.
 */
package com.elveto.cmsdkCore.dao;

import android.content.ContentValues;
import android.database.Cursor;

import com.elveto.cmsdkCore.db.Itemable;
import com.elveto.cmsdkCore.events.CMSDKInternalNotificationEvent;
import com.elveto.cmsdkCore.events.Event;

public class DbNotificationEvent implements Itemable, WithEventsCounterpart {

public static final transient String TABLE_NAME = "NotificationEvents";

public static final transient String COLUMN_ID = "id";
public static final transient String COLUMN_USER_ID = "user_id";
public static final transient String COLUMN_MEDIA_ID = "media_id";
public static final transient String COLUMN_EVENT_TYPE = "event_type";
public static final transient String COLUMN_EXTRA_DATA = "extra_data";
public static final transient String COLUMN_TIMESTAMP = "timestamp";
public static final transient String COLUMN_LONGITUDE = "longitude";
public static final transient String COLUMN_LATITUDE = "latitude";

private static String addPrefix(final String column) {
    return TABLE_NAME + "." + column;
}

/**
 * This list puts longitude before latitude, while the constructor takes latitude first. Reads go
 * by column name, so the two orders need not match.
 */
public static final transient String[] COLUMNS = {
        addPrefix(COLUMN_ID),
        addPrefix(COLUMN_USER_ID),
        addPrefix(COLUMN_MEDIA_ID),
        addPrefix(COLUMN_EVENT_TYPE),
        addPrefix(COLUMN_EXTRA_DATA),
        addPrefix(COLUMN_TIMESTAMP),
        addPrefix(COLUMN_LONGITUDE),
        addPrefix(COLUMN_LATITUDE)
};

private final long id;
private final String eventType;
private final String mediaId;
private final long userId;
private final String timestamp;
private final double latitude;
private final double longitude;
private final String extraData;


/**
 * Prototype with id -1. Both coordinates are set to Double.MAX_VALUE rather than left at 0, so a
 * default instance never carries the pair 0, 0.
 */
public DbNotificationEvent() {
    this.id = -1;
    this.eventType = null;
    this.mediaId = null;
    this.userId = 0;
    this.timestamp = null;
    this.latitude = Double.MAX_VALUE;
    this.longitude = Double.MAX_VALUE;
    this.extraData = null;
}

/**
 * Latitude comes before longitude here, and the id, type and media id also come in a different
 * order than the column constants. Swapping two doubles or two strings still compiles, so callers
 * must keep this order.
 */
public DbNotificationEvent(final long id,
                           final String eventType,
                           final String mediaId,
                           final long userId,
                           final String timestamp,
                           final double latitude,
                           final double longitude,
                           final String extraData) {
    this.id = id;
    this.eventType = eventType;
    this.mediaId = mediaId;
    this.userId = userId;
    this.timestamp = timestamp;
    this.latitude = latitude;
    this.longitude = longitude;
    this.extraData = extraData;
}

@Override
public String getTableName() {
    return TABLE_NAME;
}

@Override
public long[] getId() {
    // Returns a single-element array holding the same value as getPrimaryId; it matches the single
    // column name from getIdColumnName.
    return new long[]{getPrimaryId()};
}

@Override
public String getName() {
    // The event type serves as the item's name.
    return this.eventType;
}

@Override
public String getPrimaryIdColumnName() {
    return COLUMN_ID;
}

@Override
public long getPrimaryId() {
    return this.id;
}


@Override
public String getUserIdColumnName() {
    return COLUMN_USER_ID;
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
    // Each value is looked up by its unqualified column name, so the order of COLUMNS has no
    // effect on reading.
    final long id = cursor.getLong(cursor.getColumnIndex(COLUMN_ID));
    final String eventType = cursor.getString(cursor.getColumnIndex(COLUMN_EVENT_TYPE));
    final String mediaId = cursor.getString(cursor.getColumnIndex(COLUMN_MEDIA_ID));
    final long userId = cursor.getLong(cursor.getColumnIndex(COLUMN_USER_ID));
    final String timestamp = cursor.getString(cursor.getColumnIndex(COLUMN_TIMESTAMP));
    final double latitude = cursor.getDouble(cursor.getColumnIndex(COLUMN_LATITUDE));
    final double longitude = cursor.getDouble(cursor.getColumnIndex(COLUMN_LONGITUDE));
    final String extraData = cursor.getString(cursor.getColumnIndex(COLUMN_EXTRA_DATA));
    return new DbNotificationEvent(id, eventType, mediaId, userId, timestamp, latitude, longitude, extraData);
}

@Override
public ContentValues getObjectFieldValues() {
    final ContentValues evalues = new ContentValues();
    // An id of 0 or -1 leaves the id column out of the values, as in the other row classes.
    if (this.id > 0) {
        evalues.put(COLUMN_ID, this.id);
    }
    evalues.put(COLUMN_EVENT_TYPE, this.eventType);
    evalues.put(COLUMN_MEDIA_ID, this.mediaId);
    evalues.put(COLUMN_USER_ID, this.userId);
    evalues.put(COLUMN_TIMESTAMP, this.timestamp);
    // Coordinates are written exactly as held, so the Double.MAX_VALUE defaults of the prototype
    // would be stored unchanged.
    evalues.put(COLUMN_LATITUDE, this.latitude);
    evalues.put(COLUMN_LONGITUDE, this.longitude);
    evalues.put(COLUMN_EXTRA_DATA, this.extraData);
    return evalues;
}

@Override
public String getJoinKind(Itemable theOtherTable) {

    return " JOIN ";
}

@Override
public String getJoinKeyName(Itemable theOtherTable) {
    String result = "";
    // Only the Users table gets a join key; every other table gets an empty string.
    if (theOtherTable instanceof DbUserEntry) {
        result = TABLE_NAME + "." + COLUMN_USER_ID;
    }
    return result;
}

public String getMediaId() {
    return this.mediaId;
}

public long getUserId() {
    return this.userId;
}

public String getTimestamp() {
    return this.timestamp;
}

public double getLatitude() {
    return this.latitude;
}

public double getLongitude() {
    return this.longitude;
}

public String getExtraData() {
    return this.extraData;
}

@Override
public Event getEventCopy() {
    // Converts the stored row into the event type used outside this package by passing this object
    // to its constructor.
    return new CMSDKInternalNotificationEvent(this);
}
}
