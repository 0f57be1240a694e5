/*
 * Creates and upgrades the SQLite file that holds a users table, a user extra-data table, five
 * event tables and two tag tables, with names taken from DbContract. A new file gets the full
 * current schema from onCreate. An existing file at an older version is brought forward by running
 * the PATCHES entries from its old version up to DATABASE_VERSION. Callers of getInstance share
 * one helper, and so one underlying database.
 */
package com.elveto.cmsdkCore.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.elveto.cmsdkCore.util.Logger;

public class CMSDKDatabaseHelper extends SQLiteOpenHelper {

    private static final String TAG = "CMSDKDatabaseHelper";

    /**
     * Visible within the package; getInstance opens the database file under this name.
     */
    static final String DATABASE_NAME = "cmsdk_data_v2.db";
    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade for files created at a lower version.
     * PATCHES must then hold an entry for each index from 0 up to the new value minus one, or the
     * upgrade loop indexes past the end of the array.
     */
    private static final int DATABASE_VERSION = 2;

    /**
     * Base upgrade step whose methods do nothing. Each PATCHES entry overrides apply with the
     * schema changes for one revision, so an entry that overrides nothing is a valid empty step.
     */
    private static class Patch {
        public void apply(SQLiteDatabase db) {
            /* NOP */
        }

        public void revert(SQLiteDatabase db) {
            /* NOP */
        }
    }

    /**
     * The entry at index i is revision i+1 and is applied when upgrading from version i.
     * SQLiteOpenHelper calls onCreate rather than onUpgrade for a new file, so the version-1 entry
     * only fills index 0 to keep that numbering.
     */
    private static final Patch[] PATCHES = {
            /* revisionId:1 */
            new Patch() {
                /* NOP */
            },
            /* revisionId:2 */
            new Patch() {
                @Override
                public void apply(SQLiteDatabase db) {
                    // Adds to a version-1 file the two Users columns that onCreate already
                    // includes for new files; existing rows read NULL for profile.
                    db.execSQL("ALTER TABLE " + DbContract.Tables.USERS + " ADD COLUMN " + DbContract.TableUsers.PROFILE + " TEXT;");
                    // Because the added column has a DEFAULT, SQLite gives every existing row 0
                    // here, the same value new rows get from onCreate's definition.
                    db.execSQL("ALTER TABLE " + DbContract.Tables.USERS + " ADD COLUMN " + DbContract.TableUsers.IS_CHILD_PROFILE + " INTEGER DEFAULT 0;");
                }
            },
    };


    /**
     * Set only by getInstance; the constructor is public, so helpers built directly are separate
     * objects.
     */
    private static CMSDKDatabaseHelper mInstance = null;

    /**
     * The first call's Context builds the helper, and later calls return it and ignore ctx. The
     * check outside the lock skips synchronization once the field is set, and the check inside
     * stops two threads that both saw null from each creating a helper.
     */
    public static CMSDKDatabaseHelper getInstance(Context ctx){
        if (mInstance == null) {
            synchronized (CMSDKDatabaseHelper.class) {
                if (mInstance == null) {
                    mInstance = new CMSDKDatabaseHelper(ctx, DATABASE_NAME, null, DATABASE_VERSION);
                }
            }
        }
        return mInstance;
    }

    public CMSDKDatabaseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version){
        // Only records settings. SQLiteOpenHelper opens the file, and runs onCreate or onUpgrade,
        // on the first getWritableDatabase or getReadableDatabase call.
        super(context, name, factory, version);
    }

    /**
     * Runs only when the file does not exist yet, so it must write the latest schema, including
     * the revision-2 columns. A column added by a future patch must also be added here, or new
     * installs will lack it.
     */
    @Override
    public void onCreate(SQLiteDatabase database) {
        // Each table gets an autoincrementing id primary key. The user_id columns in the other
        // tables are plain INTEGER with no foreign key, so deleting a Users row leaves that user's
        // rows in place.
        database.execSQL("CREATE TABLE " + DbContract.Tables.USERS + " (" + DbContract.TableUsers.ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"+
                DbContract.TableUsers.USERNAME + " TEXT,"+
                DbContract.TableUsers.MERGE_DATA + " INTEGER,"+
                DbContract.TableUsers.EXTRA_DATA + " TEXT,"+
                DbContract.TableUsers.DEVICE_ID + " TEXT,"+
                DbContract.TableUsers.PASSKEY + " TEXT,"+
                DbContract.TableUsers.CONSUMER_ID + " INTEGER,"+
                DbContract.TableUsers.HOUSEHOLD_ID + " INTEGER,"+
                DbContract.TableUsers.SESSION_ID + " TEXT,"+
                DbContract.TableUsers.APP_VER_ON_SESSION + " TEXT,"+
                DbContract.TableUsers.IS_ACTIVE + " INTEGER,"+
                DbContract.TableUsers.PROFILE + " TEXT,"+
                DbContract.TableUsers.IS_CHILD_PROFILE + " INTEGER DEFAULT 0"+
                ");");


         database.execSQL("CREATE TABLE " + DbContract.Tables.USER_EXTRA_DATA + " (" + DbContract.TableUsersExtraData.ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"+
                DbContract.TableUsersExtraData.USER_ID + " INTEGER,"+
                DbContract.TableUsersExtraData.EXTRA_DATA + " TEXT"+
                 ");");

        database.execSQL("CREATE TABLE " + DbContract.Tables.APP_EVENTS + " (" + DbContract.TableAppEvents.ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"+
                DbContract.TableAppEvents.USER_ID + " INTEGER,"+
                DbContract.TableAppEvents.EVENT_TYPE + " TEXT,"+
                DbContract.TableAppEvents.EXTRA_DATA + " TEXT,"+
                DbContract.TableAppEvents.TIMESTAMP + " TEXT,"+
                DbContract.TableAppEvents.LAT + " TEXT," +
                DbContract.TableAppEvents.LONG + " TEXT" +
                ");");

        database.execSQL("CREATE TABLE " + DbContract.Tables.MEDIA_EVENTS + " (" + DbContract.TableMediaEvents.ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"+
                DbContract.TableMediaEvents.USER_ID + " INTEGER,"+
                DbContract.TableMediaEvents.EVENT_TYPE + " TEXT,"+
                DbContract.TableMediaEvents.MEDIA_ID + " TEXT,"+
                DbContract.TableMediaEvents.MEDIA_KIND + " TEXT,"+
                DbContract.TableMediaEvents.EXTRA_DATA + " TEXT,"+
                DbContract.TableMediaEvents.TIMESTAMP + " TEXT,"+
                DbContract.TableMediaEvents.LAT + " TEXT," +
                DbContract.TableMediaEvents.LONG + " TEXT" +
                ");");

        database.execSQL("CREATE TABLE " + DbContract.Tables.NOTIFICATION_EVENTS + " (" + DbContract.TableNotificationEvents.ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"+
                DbContract.TableNotificationEvents.USER_ID + " INTEGER,"+
                DbContract.TableNotificationEvents.EVENT_TYPE + " TEXT,"+
                DbContract.TableNotificationEvents.MEDIA_ID + " TEXT,"+
                DbContract.TableNotificationEvents.EXTRA_DATA + " TEXT,"+
                DbContract.TableNotificationEvents.TIMESTAMP + " TEXT,"+
                DbContract.TableNotificationEvents.LAT + " TEXT," +
                DbContract.TableNotificationEvents.LONG + " TEXT" +
                ");");

        database.execSQL("CREATE TABLE " + DbContract.Tables.CAMPAIGN_EVENTS + " (" + DbContract.TableCampaignEvents.ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"+
                DbContract.TableCampaignEvents.USER_ID + " INTEGER,"+
                DbContract.TableCampaignEvents.MEDIA_ID + " TEXT,"+
                DbContract.TableCampaignEvents.CAMP_ID + " INTEGER,"+
                DbContract.TableCampaignEvents.DURATION + " INTEGER,"+
                DbContract.TableCampaignEvents.COMPLETE_PLAY + " INTEGER,"+
                DbContract.TableCampaignEvents.PLAY_TYPE + " TEXT,"+
                DbContract.TableCampaignEvents.TIMESTAMP + " TEXT,"+
                DbContract.TableCampaignEvents.LAT + " TEXT," +
                DbContract.TableCampaignEvents.LONG + " TEXT" +
                ");");

        database.execSQL("CREATE TABLE "+ DbContract.Tables.CONSUMPTION_EVENTS+" ("+DbContract.TableConsumptionEvents.ID+" INTEGER PRIMARY KEY AUTOINCREMENT,"+
                DbContract.TableConsumptionEvents.USER_ID + " INTEGER,"+
                DbContract.TableConsumptionEvents.MEDIA_ID + " TEXT,"+
                DbContract.TableConsumptionEvents.MEDIA_KIND + " TEXT,"+
                DbContract.TableConsumptionEvents.DURATION + " INTEGER,"+
                DbContract.TableConsumptionEvents.COMPLETE_PLAY + " INTEGER,"+
                DbContract.TableConsumptionEvents.SOURCE_TYPE + " TEXT,"+
                DbContract.TableConsumptionEvents.START_POSITION + " INTEGER,"+
                DbContract.TableConsumptionEvents.STOP_POSITION + " INTEGER,"+
                DbContract.TableConsumptionEvents.EXTRA_DATA + " TEXT,"+
                DbContract.TableConsumptionEvents.TIMESTAMP + " TEXT," +
                DbContract.TableConsumptionEvents.LAT + " TEXT," +
                DbContract.TableConsumptionEvents.LONG + " TEXT" +
                ");");

        database.execSQL("CREATE TABLE " + DbContract.Tables.CONSUMER_TAGS + " (" + DbContract.TableConsumerTags.ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"+
                DbContract.TableConsumerTags.USER_ID + " INTEGER,"+
                DbContract.TableConsumerTags.NAME + " TEXT,"+
                DbContract.TableConsumerTags.VALUE + " TEXT,"+
                DbContract.TableConsumerTags.TO_DELETE + " INTEGER"+
                ");");

        database.execSQL("CREATE TABLE " + DbContract.Tables.MEDIA_TAGS + " (" + DbContract.TableMediaTags.ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"+
                DbContract.TableMediaTags.USER_ID + " INTEGER,"+
                DbContract.TableMediaTags.MEDIA_ID + " TEXT,"+
                DbContract.TableMediaTags.MEDIA_KIND + " TEXT,"+
                DbContract.TableMediaTags.NAME + " TEXT,"+
                DbContract.TableMediaTags.VALUE + " TEXT,"+
                DbContract.TableMediaTags.TO_DELETE + " INTEGER"+
                ");");

    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        /*
         * DB Revision entry must start from 1, while patches starts from 0
         * Use Patch class to apply patches to DB
         */
        Logger.log(TAG, "DB version upgrade: " + oldVersion + " -> " + newVersion);
        // Example: a file at version 1 opened with version 2 gives i = 1 only, applying
        // PATCHES[1], which adds the two Users columns. SQLiteOpenHelper runs onUpgrade inside a
        // transaction, so a patch that throws leaves the stored version unchanged.
        for (int i = oldVersion; i < newVersion; i++) {
            PATCHES[i].apply(db);
            Logger.log(TAG, "applied patch #" + i);
        }
    }

}
