/*
 * Maps a row of the UserExtraData table, which holds a user id and one extra-data string, to an
 * immutable object and back. It follows the same prototype, cursor-reading and ContentValues
 * pattern as the other row classes. Rows join to Users through user_id.
 */
package com.elveto.cmsdkCore.dao;

import android.content.ContentValues;
import android.database.Cursor;

import com.elveto.cmsdkCore.db.Itemable;

public class DbUserExtraDataEntry implements Itemable {

	private static final String TABLE_NAME = "UserExtraData";

	/**
	 * Column names are private, so outside code reaches them only through COLUMNS and the Itemable
	 * methods.
	 */
	private static final transient String COLUMN_ID = "id";
	private static final transient String COLUMN_USER_ID = "user_id";
	private static final transient String COLUMN_EXTRA = "extra_data";

	private static String addPrefix(final String column) {
		return TABLE_NAME + "." + column;
	}

	public static final transient String[] COLUMNS = {
			addPrefix(COLUMN_ID),
			addPrefix(COLUMN_USER_ID),
			addPrefix(COLUMN_EXTRA) };

	private final long id;
	private final long userId;
	private final String extraData;

	/**
	 * Prototype with id -1 and no user or data.
	 */
	public DbUserExtraDataEntry() {
		this.id = -1;
		this.userId = 0;
		this.extraData = null;
	}

	public DbUserExtraDataEntry(final long id, final long userId,
			final String extraData) {
		this.id = id;
		this.userId = userId;
		this.extraData = extraData;
	}

	@Override
	public String getTableName() {
		return TABLE_NAME;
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
	public long[] getId() {
		return new long[]{this.id};
	}

	@Override
	public long getPrimaryId() {
		return this.id;
	}

	@Override
	public String getName() {
		// The table has no name column, so the user id is turned into text; user 42 gives "42".
		return String.valueOf(this.userId);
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
		// Values are read by bare column name from the row the cursor is already on.
		final long id = cursor.getLong(cursor.getColumnIndex(COLUMN_ID));
		final long userId = cursor.getLong(cursor
				.getColumnIndex(COLUMN_USER_ID));
		final String extraData = cursor.getString(cursor
				.getColumnIndex(COLUMN_EXTRA));
		return new DbUserExtraDataEntry(id, userId, extraData);
	}

	@Override
	public ContentValues getObjectFieldValues() {
		final ContentValues evalues = new ContentValues();
		// An id of 0 or -1 leaves the id column out of the values.
		if (this.id > 0) {
			evalues.put(COLUMN_ID, this.id);
		}
		evalues.put(COLUMN_USER_ID, this.userId);
		evalues.put(COLUMN_EXTRA, this.extraData);
		return evalues;
	}

	@Override
	public String getJoinKind(final Itemable theOtherTable) {
		return " JOIN ";
	}

	@Override
	public String getJoinKeyName(final Itemable theOtherTable) {
		String result = "";
		// Only a join with Users yields a key, the qualified user_id column; any other table gets
		// an empty string.
		if (theOtherTable instanceof DbUserEntry) {
			result = TABLE_NAME + "." + COLUMN_USER_ID;
		}
		return result;
	}
}
