/*
 * Maps one row of the MediaTags table to an immutable object and back. getInitializedObject builds
 * an instance from the current cursor row, and getObjectFieldValues turns an instance into
 * ContentValues for writing. The no-argument instance acts as a prototype: through it, code
 * written against Itemable learns this table's name and columns and gets a factory for rows. Rows
 * join to the Users table through user_id, and getTagCopy hands the stored data to a MediaTag.
 */
package com.elveto.cmsdkCore.dao;

import android.content.ContentValues;
import android.database.Cursor;

import com.elveto.cmsdkCore.db.Itemable;
import com.elveto.cmsdkCore.tags.BaseTag;
import com.elveto.cmsdkCore.tags.MediaTag;

public class DbMediaTag implements Itemable, WithTagsCounterpart {

	private static final String TABLE_NAME = "MediaTags";

	public static final transient String COLUMN_ID = "id";
	public static final transient String COLUMN_USER_ID = "user_id";
	public static final transient String COLUMN_MEDIA_ID = "media_id";
	public static final transient String COLUMN_MEDIA_KIND = "media_kind";
	public static final transient String COLUMN_NAME = "name";
	public static final transient String COLUMN_VALUE = "value";
	public static final transient String COLUMN_TO_DELETE = "to_delete";

	/**
	 * Qualifies a column with the table name, so "name" becomes "MediaTags.name" and stays
	 * unambiguous when this table is joined with another.
	 */
	private static String addPrefix(final String column) {
		return TABLE_NAME + "." + column;
	}

	/**
	 * getTableColumns returns this same array on every call, so a caller that changes an element
	 * changes it for every instance.
	 */
	public static final transient String[] COLUMNS = { addPrefix(COLUMN_ID),
			addPrefix(COLUMN_USER_ID), addPrefix(COLUMN_MEDIA_ID),
			addPrefix(COLUMN_MEDIA_KIND), addPrefix(COLUMN_NAME),
			addPrefix(COLUMN_VALUE), addPrefix(COLUMN_TO_DELETE) };

	private final long id;
	private final long userId;
	private final String mediaId;
	private final String mediaKind;
	private final String name;
	private final String value;
	private final long toDelete;

	/**
	 * Prototype instance: the id -1 marks it as not yet saved, which is what isSaved tests.
	 */
	public DbMediaTag() {
		this.id = -1;
		this.userId = 0;
		this.mediaId = null;
		this.mediaKind = null;
		this.name = null;
		this.value = null;
		this.toDelete = 0;
	}

	public DbMediaTag(long id, long userId, String mediaId, String mediaKind,
			String name, String value, long toDelete) {
		this.id = id;
		this.userId = userId;
		this.mediaId = mediaId;
		this.mediaKind = mediaKind;
		this.name = name;
		this.value = value;
		this.toDelete = toDelete;
	}

	@Override
	public String getTableName() {
		return TABLE_NAME;
	}

	@Override
	public long[] getId() {
		return new long[] { this.id };
	}

	@Override
	public long getPrimaryId() {
		return this.id;
	}

	@Override
	public String getName() {
		return this.name;
	}

	@Override
	public String getPrimaryIdColumnName() {
		return COLUMN_ID;
	}

	@Override
	public String getUserIdColumnName() {
		return COLUMN_USER_ID;
	}

	@Override
	public String[] getIdColumnName() {
		return new String[] { getPrimaryIdColumnName() };
	}

	@Override
	public String[] getTableColumns() {
		return COLUMNS;
	}

	@Override
	public Itemable getInitializedObject(final Cursor cursor) {
		// Values are read by bare column name, so the order of COLUMNS does not matter here. The
		// cursor must already be positioned on a row.
		final long id = cursor.getLong(cursor.getColumnIndex(COLUMN_ID));
		final long userId = cursor.getLong(cursor
				.getColumnIndex(COLUMN_USER_ID));
		final String mediaId = cursor.getString(cursor
				.getColumnIndex(COLUMN_MEDIA_ID));
		final String mediaKind = cursor.getString(cursor
				.getColumnIndex(COLUMN_MEDIA_KIND));
		final String name = cursor.getString(cursor
				.getColumnIndex(COLUMN_NAME));
		final String value = cursor.getString(cursor
				.getColumnIndex(COLUMN_VALUE));
		final long toDelete = cursor.getLong(cursor
				.getColumnIndex(COLUMN_TO_DELETE));
		return new DbMediaTag(id, userId, mediaId, mediaKind, name, value,
				toDelete);
	}

	@Override
	public ContentValues getObjectFieldValues() {
		final ContentValues evalues = new ContentValues();
		// When the id is 0 or -1, the id column is left out of the values entirely, so only a
		// saved tag writes its own id.
		if (this.id > 0) {
			evalues.put(COLUMN_ID, this.id);
		}
		evalues.put(COLUMN_USER_ID, this.userId);
		evalues.put(COLUMN_MEDIA_ID, this.mediaId);
		evalues.put(COLUMN_MEDIA_KIND, this.mediaKind);
		evalues.put(COLUMN_NAME, this.name);
		evalues.put(COLUMN_VALUE, this.value);
		evalues.put(COLUMN_TO_DELETE, this.toDelete);
		return evalues;
	}

	@Override
	public String getJoinKind(Itemable theOtherTable) {
		return " JOIN ";
	}

	@Override
	public String getJoinKeyName(Itemable theOtherTable) {
		String result = "";
		// Only a join against the Users table has a key; any other table gets an empty string.
		if (theOtherTable instanceof DbUserEntry) {
			result = TABLE_NAME + "." + COLUMN_USER_ID;
		}
		return result;
	}

	public boolean isSaved() {
		return this.id != -1;
	}

	public long getUserId() {
		return this.userId;
	}

	public String getValue() {
		return this.value;
	}

	/**
	 * Any nonzero stored value counts as marked for deletion, not just 1.
	 */
	public boolean isToDelete() {
		return this.toDelete != 0;
	}

	public String getMediaId() {
		return this.mediaId;
	}

	public String getMediaKind() {
		return this.mediaKind;
	}

	@Override
	public BaseTag getTagCopy() {
		// Converts the row into the tag type used outside this package, passing this whole object
		// to MediaTag.
		return new MediaTag(this);
	}
}
