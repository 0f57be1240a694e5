/*
 * Maps a row of the Users table to an immutable object and back. A row holds a user's name, device
 * and account ids, session data, active flag and profile. As with the other row classes, a
 * no-argument prototype supplies the table and column names, getInitializedObject builds an
 * instance from the current cursor row, and getObjectFieldValues produces the values to write. The
 * other row classes join to this table; its own id doubles as the user id, and it reports no join
 * key of its own. A stored session id is handed out only when it was recorded under the app
 * version that Configuration currently reports.
 */
package com.elveto.cmsdkCore.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import com.elveto.cmsdkCore.configuration.Configuration;
import com.elveto.cmsdkCore.db.Itemable;

public class DbUserEntry implements Itemable {

public static final transient String TABLE_NAME = "Users";
public static final transient String COLUMN_ID = "id";
public static final transient String COLUMN_NAME = "username";
public static final transient String COLUMN_MERGE_DATA = "merge_data";
public static final transient String COLUMN_EXTRA_DATA = "extra_data";
public static final transient String COLUMN_DEVICE_ID = "device_id";
public static final transient String COLUMN_PASSKEY = "passkey";
public static final transient String COLUMN_CONSUMER_ID = "consumer_id";
public static final transient String COLUMN_HOUSEHOLD_ID = "household_id";
public static final transient String COLUMN_SESSION_ID = "session_id";
public static final transient String COLUMN_APP_VER_ON_SESSION = "app_ver_on_session";
public static final transient String COLUMN_IS_ACTIVE = "is_active";
public static final transient String COLUMN_PROFILE = "profile";
public static final transient String COLUMN_IS_CHILD_PROFILE = "is_child_profile";

private static String addPrefix(final String column) {
    return TABLE_NAME + "." + column;
}

/**
 * Private, unlike the other row classes, so outside code reaches it only through getTableColumns,
 * which returns this same array each time.
 */
private static final transient String[] COLUMNS = {
        addPrefix(COLUMN_ID),
        addPrefix(COLUMN_NAME),
        addPrefix(COLUMN_MERGE_DATA),
        addPrefix(COLUMN_EXTRA_DATA),
        addPrefix(COLUMN_DEVICE_ID),
        addPrefix(COLUMN_PASSKEY),
        addPrefix(COLUMN_CONSUMER_ID),
        addPrefix(COLUMN_HOUSEHOLD_ID),
        addPrefix(COLUMN_SESSION_ID),
        addPrefix(COLUMN_APP_VER_ON_SESSION),
        addPrefix(COLUMN_IS_ACTIVE),
        addPrefix(COLUMN_PROFILE),
        addPrefix(COLUMN_IS_CHILD_PROFILE)
};

private final long id;
private final String userName;
private final long mergeData;
private final String extraData;
private final String deviceId;
private final String passkey;
private final long consumerId;
private final long householdId;
private final String sessionId;
private final String appVerOnSession;
private final long isActive;
private final String profile;
private final boolean isChildProfile;

/**
 * Prototype with id -1; numeric fields are 0, text fields are null and the child-profile flag is
 * false.
 */
public DbUserEntry() {
    this.id = -1;
    this.userName = null;
    this.mergeData = 0;
    this.extraData = null;
    this.deviceId = null;
    this.passkey = null;
    this.consumerId = 0;
    this.householdId = 0;
    this.sessionId = null;
    this.appVerOnSession = null;
    this.isActive = 0;
    this.profile = null;
    this.isChildProfile = false;
}

/**
 * Takes the thirteen values in field order. consumerId and householdId are both longs, and
 * sessionId and appVerOnSession are both strings, so swapping either pair still compiles.
 */
@SuppressWarnings("PMD.ExcessiveParameterList")
public DbUserEntry(final long id,
                   final String userName,
                   final long mergeData,
                   final String extraData,
                   final String deviceId,
                   final String passkey,
                   final long consumerId,
                   final long householdId,
                   final String sessionId,
                   final String appVerOnSession,
                   final long isActive,
                   final String profile,
                   final boolean isChildProfile) {
    this.id = id;
    this.userName = userName;
    this.mergeData = mergeData;
    this.extraData = extraData;
    this.deviceId = deviceId;
    this.passkey = passkey;
    this.consumerId = consumerId;
    this.householdId = householdId;
    this.sessionId = sessionId;
    this.appVerOnSession = appVerOnSession;
    this.isActive = isActive;
    this.profile = profile;
    this.isChildProfile = isChildProfile;
}

@Override
public String getTableName() {
    return TABLE_NAME;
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
    return this.userName;
}

@Override
public String getPrimaryIdColumnName() {
    return COLUMN_ID;
}

@Override
public String getUserIdColumnName() {
    // A user row's own id is its user id, so filtering Users by user goes through the primary key
    // column.
    return getPrimaryIdColumnName();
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
    // Values are read by name, so householdId can be read before passkey even though the
    // constructor takes them in another order.
    final long id = cursor.getLong(cursor.getColumnIndex(COLUMN_ID));
    final String userName = cursor.getString(cursor.getColumnIndex(COLUMN_NAME));
    final long mergeData = cursor.getLong(cursor.getColumnIndex(COLUMN_MERGE_DATA));
    final String extraData = cursor.getString(cursor.getColumnIndex(COLUMN_EXTRA_DATA));
    final String deviceId = cursor.getString(cursor.getColumnIndex(COLUMN_DEVICE_ID));
    final long householdId = cursor.getLong(cursor.getColumnIndex(COLUMN_HOUSEHOLD_ID));
    final String passkey = cursor.getString(cursor.getColumnIndex(COLUMN_PASSKEY));
    final long consumerId = cursor.getLong(cursor.getColumnIndex(COLUMN_CONSUMER_ID));
    final String sessionId = cursor.getString(cursor.getColumnIndex(COLUMN_SESSION_ID));
    final String appVerOnSession = cursor.getString(cursor.getColumnIndex(COLUMN_APP_VER_ON_SESSION));
    final long isActive = cursor.getLong(cursor.getColumnIndex(COLUMN_IS_ACTIVE));
    final String profile = cursor.getString(cursor.getColumnIndex(COLUMN_PROFILE));
    final boolean isChildProfile = isChildProfileFromCursor(cursor);

    return new DbUserEntry(
            id,
            userName,
            mergeData,
            extraData,
            deviceId,
            passkey,
            consumerId,
            householdId,
            sessionId,
            appVerOnSession,
            isActive,
            profile,
            isChildProfile);
}

/**
 * The flag is written as a boolean but read back as a number. Any value above zero counts as a
 * child profile, so 0 or a negative value means false.
 */
private boolean isChildProfileFromCursor(final Cursor cursor) {
    final int childProfileColumnIndex = cursor.getColumnIndex(COLUMN_IS_CHILD_PROFILE);
    return (cursor.getLong(childProfileColumnIndex) > 0);
}

@Override
public ContentValues getObjectFieldValues() {
    final ContentValues evalues = new ContentValues();
    // An id of 0 or -1 leaves the id column out, so only a saved user writes its own id.
    if (this.id > 0) {
        evalues.put(COLUMN_ID, this.id);
    }
    evalues.put(COLUMN_NAME, this.userName);
    evalues.put(COLUMN_MERGE_DATA, this.mergeData);
    evalues.put(COLUMN_EXTRA_DATA, this.extraData);
    evalues.put(COLUMN_DEVICE_ID, this.deviceId);
    evalues.put(COLUMN_HOUSEHOLD_ID, this.householdId);
    evalues.put(COLUMN_CONSUMER_ID, this.consumerId);
    evalues.put(COLUMN_PASSKEY, this.passkey);
    evalues.put(COLUMN_SESSION_ID, this.sessionId);
    evalues.put(COLUMN_APP_VER_ON_SESSION, this.appVerOnSession);
    evalues.put(COLUMN_IS_ACTIVE, this.isActive);
    evalues.put(COLUMN_PROFILE, this.profile);
    // Stored as a boolean here; isChildProfileFromCursor turns it back into a boolean by testing
    // whether the number is above zero.
    evalues.put(COLUMN_IS_CHILD_PROFILE, this.isChildProfile);
    return evalues;
}

@Override
public String getJoinKind(final Itemable theOtherTable) {
    return " JOIN ";
}

@Override
public String getJoinKeyName(final Itemable theOtherTable) {
    // Always empty: Users is the table that others join to, and DbMediaTag, DbNotificationEvent
    // and DbUserExtraDataEntry each name user_id as the key on their side.
    return "";
}

public String getUserName() {
    return this.userName;
}

public long getMergeData() {
    return this.mergeData;
}

/**
 * Any nonzero stored value counts as true.
 */
public boolean isMergeData() {
    return this.mergeData != 0;
}

public String getExtraData() {
    return this.extraData;
}

public String getDeviceId() {
    return this.deviceId;
}

public String getPasskey() {
    return this.passkey;
}

public long getConsumerId() {
    return this.consumerId;
}

public long getHouseholdId() {
    return this.householdId;
}

public String getSessionId() {
    return this.sessionId;
}

/**
 * Gives the session id only when one is stored and the version saved with it equals
 * Configuration.getAppVersion(). For example, a session stored under "x" while the app now reports
 * "y" yields null, and so does an empty stored version.
 */
public String getSessionIdWithAppVersionCheck() {
    if (TextUtils.isEmpty(getSessionId())) {
        return null;
    }

    final String currentAppVersion = Configuration.getAppVersion();
    // The isEmpty check comes first, so a null stored version returns null instead of reaching
    // equals.
    if (!TextUtils.isEmpty(appVerOnSession) && appVerOnSession.equals(currentAppVersion)) {
        return getSessionId();
    }
    return null;
}

/**
 * True exactly when the version-checked accessor returns a non-empty session id.
 */
public boolean hasSessionIdWithAppVersionCheck() {
    return !TextUtils.isEmpty(getSessionIdWithAppVersionCheck());
}

public String getAppVerOnSession() {
    return this.appVerOnSession;
}

/**
 * Returns the raw stored number, with no conversion to a boolean.
 */
public long getIsActive() {
    return this.isActive;
}

public String getProfile() {
    return this.profile;
}

public boolean isChildProfile() {
    return isChildProfile;
}
}
