/*
 * Maps a consumer tag, a name and value pair owned by a user, between a Java object and a row of
 * the ConsumerTags table. A no-argument instance acts as a template for table name and columns.
 * getInitializedObject builds an instance from a cursor row, and getObjectFieldValues produces the
 * values to write. Deletion is marked with the numeric to_delete column rather than by removing
 * the row here. getTagCopy converts a loaded row into a ConsumerTag.
 */
package com.elveto.cmsdkCore.dao;

import android.content.ContentValues;
import android.database.Cursor;

import com.elveto.cmsdkCore.db.Itemable;
import com.elveto.cmsdkCore.tags.BaseTag;
import com.elveto.cmsdkCore.tags.ConsumerTag;

/**
 * <p>Database Counterpart for Consumer Tag</p>
 */
public class DbConsumerTag implements Itemable, WithTagsCounterpart {

    public static final transient String[] COLUMNS = new String[]{
            "ConsumerTags.id",
            "ConsumerTags.user_id",
            "ConsumerTags.name",
            "ConsumerTags.value",
            "ConsumerTags.to_delete"
    };

    private final long id;
    private final long userId;
    private final String name;
    private final String value;
    /**
     * A numeric flag; isToDelete treats any non-zero value as set, so both 1 and -1 mean delete.
     */
    private final long toDelete;

    /**
     * Template instance: id -1 makes isSaved return false and keeps the id out of
     * getObjectFieldValues.
     */
    public DbConsumerTag() {
        this.id = -1;
        this.userId = 0;
        this.name = null;
        this.value = null;
        toDelete = 0;
    }

    public DbConsumerTag(long id, long userId, String name, String value, long toDelete) {
        this.id = id;
        this.userId = userId;
        this.name = name;
        this.value = value;
        this.toDelete = toDelete;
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
        return name;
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
    public Itemable getInitializedObject(final Cursor c) {
        final long id = c.getLong(c.getColumnIndex("id"));
        final long userId = c.getLong(c.getColumnIndex("user_id"));
        final String name = c.getString(c.getColumnIndex("name"));
        final String value = c.getString(c.getColumnIndex("value"));
        final long toDelete = c.getLong(c.getColumnIndex("to_delete"));
        return new DbConsumerTag(id, userId, name, value, toDelete);
    }

    @Override
    public ContentValues getObjectFieldValues() {
        final ContentValues cv = new ContentValues();
        // Only positive ids are written; with id -1 or 0 the values carry no id column.
        if (id > 0) {
            cv.put("id", id);
        }
        cv.put("user_id", userId);
        cv.put("name", name);
        cv.put("value", value);
        cv.put("to_delete", toDelete);
        return cv;
    }

    @Override
    public String getJoinKeyName(final Itemable toItem) {
        // Joins to users through "ConsumerTags.user_id"; any target other than DbUserEntry gets an
        // empty string.
        if (toItem instanceof DbUserEntry) {
            return getTableName() + "." + getUserIdColumnName();
        }
        return "";
    }

    @Override
    public String getTableName() {
        return "ConsumerTags";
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
     * Properties for quicker Access
     */
    public long getUserId() {
        return userId;
    }

    public String getValue() {
        return value;
    }

    /**
     * True for any non-zero to_delete value, positive or negative.
     */
    public boolean isToDelete() {
        return toDelete != 0;
    }

    @Override
    public String getUserIdColumnName() {
        return "user_id";
    }

    /**
     * Only id -1 counts as unsaved. An id of 0 reports as saved here, yet getObjectFieldValues
     * still omits it because it is not positive.
     */
    public boolean isSaved() {
        return  id != -1;
    }

    @Override
    public BaseTag getTagCopy() {
        return new ConsumerTag(this);
    }
}
