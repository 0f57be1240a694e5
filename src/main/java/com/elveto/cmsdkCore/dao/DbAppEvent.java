/*
 * Maps an app event between a Java object and a row of the AppEvents table for the Itemable
 * persistence layer. A no-argument instance works as a template: getTableColumns, getTableName and
 * the id column methods describe the table, and getInitializedObject builds a filled instance from
 * the cursor's current row. getObjectFieldValues goes the other way and produces the column values
 * to write. getJoinKeyName links these rows to DbUserEntry through user_id, and getEventCopy turns
 * a loaded row into an AppEvent.
 */
package com.elveto.cmsdkCore.dao;

import android.content.ContentValues;
import android.database.Cursor;

import com.elveto.cmsdkCore.db.Itemable;
import com.elveto.cmsdkCore.events.AppEvent;
import com.elveto.cmsdkCore.events.Event;

/**
 * <p>Database representation of an app event</p>.
 */
public class DbAppEvent implements Itemable, WithEventsCounterpart {

    /**
     * Each name is qualified with the table name so it stays unambiguous when a query joins
     * another table, such as the user table named in getJoinKeyName.
     */
    public static final transient String[] COLUMNS = new String[]{
            "AppEvents.id",
            "AppEvents.event_type",
            "AppEvents.user_id",
            "AppEvents.timestamp",
            "AppEvents.longitude",
            "AppEvents.latitude",
            "AppEvents.extra_data"
    };


    private final long id;
    private final String eventType;
    private final long userId;
    private final String timestamp;
    private final double longitude;
    private final double latitude;
    private final String extraData;

    /**
     * Template values: an id of -1 is not positive, so getObjectFieldValues would leave the id
     * column out, and both coordinates start at Double.MAX_VALUE rather than 0.
     */
    public DbAppEvent() {
        id = -1;
        eventType = null;
        userId = 0;
        timestamp = null;
        longitude = Double.MAX_VALUE;
        latitude = Double.MAX_VALUE;
        extraData = null;
    }


    /**
     * Latitude comes before longitude here, the reverse of the field declaration order;
     * getInitializedObject passes its values in this parameter order.
     */
    public DbAppEvent(long id, String eventType, long userId, String timestamp, double latitude, double longitude, String extraData) {
        this.id = id;
        this.eventType = eventType;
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
        // Columns are looked up by their bare names, not the qualified names in COLUMNS, so the
        // cursor must expose each column under its unqualified name.
        final long id = cursor.getLong(cursor.getColumnIndex("id"));
        final String eventType = cursor.getString(cursor.getColumnIndex("event_type"));
        final long userId = cursor.getLong(cursor.getColumnIndex("user_id"));
        final String timestamp = cursor.getString(cursor.getColumnIndex("timestamp"));
        final double latitude = cursor.getDouble(cursor.getColumnIndex("latitude"));
        final double longitude = cursor.getDouble(cursor.getColumnIndex("longitude"));
        final String extraData = cursor.getString(cursor.getColumnIndex("extra_data"));

        return new DbAppEvent(id, eventType, userId, timestamp, latitude,
                longitude, extraData);
    }

    @Override
    public ContentValues getObjectFieldValues() {
        final ContentValues cv = new ContentValues();
        // Only a positive id is written. A new event with id -1 or 0 therefore produces values
        // without an id column, while an id of 42 adds id=42.
        if (id > 0) {
            cv.put("id", id);
        }
        cv.put("event_type", eventType);
        cv.put("user_id", userId);
        cv.put("timestamp", timestamp);
        cv.put("latitude", latitude);
        cv.put("longitude", longitude);
        cv.put("extra_data", extraData);
        return cv;
    }

    @Override
    public String getJoinKeyName(final Itemable toItem) {
        // Only a DbUserEntry target has a join key, and here it is "AppEvents.user_id". Any other
        // target gets an empty string.
        if (toItem instanceof DbUserEntry) {
            return getTableName() + ".user_id";
        }
        return "";
    }

    @Override
    public String getTableName() {
        return "AppEvents";
    }

    @Override
    public String getPrimaryIdColumnName() {
        return "id";
    }

    @Override
    public String getJoinKind(final Itemable withItem) {
        return " JOIN ";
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
        return new AppEvent(this);
    }
}
