/*
 * Central names for the SQL schema: nested interfaces hold the table names and each table's column
 * names, which the database helper splices into its CREATE TABLE and ALTER statements. TABLES
 * lists the tables, and getItemableByTableName maps a table name to a new empty row object of the
 * matching type. Code that holds only a name can use that object as the prototype for queries on
 * the table.
 */
package com.elveto.cmsdkCore.db;

import com.elveto.cmsdkCore.dao.DbAppEvent;
import com.elveto.cmsdkCore.dao.DbCampaignPlayEvent;
import com.elveto.cmsdkCore.dao.DbConsumerTag;
import com.elveto.cmsdkCore.dao.DbConsumptionEvent;
import com.elveto.cmsdkCore.dao.DbMediaEvent;
import com.elveto.cmsdkCore.dao.DbMediaTag;
import com.elveto.cmsdkCore.dao.DbNotificationEvent;
import com.elveto.cmsdkCore.dao.DbUserEntry;
import com.elveto.cmsdkCore.dao.DbUserExtraDataEntry;

import java.util.Arrays;
import java.util.List;

/**
 * You have to add new table name to TABLES and fill
 * getItemableByTableName() with correct cases/logic.
 * */

public class DbContract {
    /**
     * getTableList returns the tables in this order, which differs from the order onCreate creates
     * them in.
     */
    private static String[] TABLES = new String[]{
            Tables.USERS,
            Tables.USER_EXTRA_DATA,
            Tables.APP_EVENTS,
            Tables.MEDIA_EVENTS,
            Tables.CONSUMPTION_EVENTS,
            Tables.CAMPAIGN_EVENTS,
            Tables.NOTIFICATION_EVENTS,
            Tables.CONSUMER_TAGS,
            Tables.MEDIA_TAGS
    };
    /**
     * Arrays.asList gives a fixed-size view backed by TABLES: add or remove throws
     * UnsupportedOperationException, and set writes through to the shared array for all later
     * callers.
     */
    public static List<String> getTableList(){
        return Arrays.asList(TABLES);
    }

    /**
     * Values are the literal SQL table names. Changing one changes the name onCreate uses, but not
     * the name of a table already stored in an existing file.
     */
    public interface Tables{

        String USERS = "Users";
        String APP_EVENTS = "AppEvents";
        String MEDIA_EVENTS = "MediaEvents";
        String CONSUMPTION_EVENTS = "ConsumptionEvents";
        String CAMPAIGN_EVENTS = "CampaignEvents";
        String USER_EXTRA_DATA = "UserExtraData";
        String NOTIFICATION_EVENTS = "NotificationEvents";
        String CONSUMER_TAGS = "ConsumerTags";
        String MEDIA_TAGS = "MediaTags";
    }

    /**
     * Columns of the Users table, in the order onCreate declares them.
     */
    public interface TableUsers {
        String ID = "id";
        String USERNAME = "username";
        String MERGE_DATA = "merge_data";
        String EXTRA_DATA = "extra_data";
        String DEVICE_ID = "device_id";
        String PASSKEY = "passkey";
        String CONSUMER_ID = "consumer_id";
        String HOUSEHOLD_ID = "household_id";
        String SESSION_ID = "session_id";
        String APP_VER_ON_SESSION = "app_ver_on_session";
        String IS_ACTIVE = "is_active";
        /**
         * This and IS_CHILD_PROFILE exist in version-1 files only after the revision-2 patch adds
         * them.
         */
        String PROFILE = "profile";
        String IS_CHILD_PROFILE = "is_child_profile";
    }

    public interface TableUsersExtraData {
        String ID = "id";
        String USER_ID = "user_id";
        String EXTRA_DATA = "extra_data";
    }

    /**
     * LAT and LONG map to latitude and longitude, which each of the five event tables stores as
     * TEXT.
     */
    public interface TableAppEvents {
        String ID = "id";
        String USER_ID = "user_id";
        String EVENT_TYPE = "event_type";
        String EXTRA_DATA = "extra_data";
        String TIMESTAMP = "timestamp";
        String LAT = "latitude";
        String LONG = "longitude";
    }

    public interface TableMediaEvents {
        String ID = "id";
        String USER_ID = "user_id";
        String EVENT_TYPE = "event_type";
        String MEDIA_ID= "media_id";//object id
        String MEDIA_KIND= "media_kind";//object kind
        String EXTRA_DATA = "extra_data";
        String TIMESTAMP = "timestamp";
        String LAT = "latitude";
        String LONG = "longitude";
    }

    /**
     * Like the campaign table, it has no event_type column; duration and the start and stop
     * positions are stored as INTEGER.
     */
    public interface TableConsumptionEvents{
        String ID = "id";
        String USER_ID = "user_id";
        String MEDIA_ID= "media_id";
        String MEDIA_KIND= "media_kind";
        String DURATION = "duration";
        String COMPLETE_PLAY = "complete_play";
        String SOURCE_TYPE = "source_type";
        String START_POSITION = "start_position";
        String STOP_POSITION = "stop_position";
        String EXTRA_DATA = "extra_data";
        String TIMESTAMP = "timestamp";
        String LAT = "latitude";
        String LONG = "longitude";
    }

    /**
     * Has camp_id and play_type but neither event_type nor extra_data, unlike the app, media and
     * notification event tables.
     */
    public interface TableCampaignEvents {
        String ID = "id";
        String USER_ID = "user_id";
        String MEDIA_ID= "media_id";
        String CAMP_ID = "camp_id";
        String DURATION = "duration";
        String COMPLETE_PLAY = "complete_play";
        String PLAY_TYPE = "play_type";
        String TIMESTAMP = "timestamp";
        String LAT = "latitude";
        String LONG = "longitude";
    }

    public interface TableNotificationEvents {
        String ID = "id";
        String USER_ID = "user_id";
        String EVENT_TYPE = "event_type";
        String MEDIA_ID = "media_id";
        String EXTRA_DATA = "extra_data";
        String TIMESTAMP = "timestamp";
        String LAT = "latitude";
        String LONG = "longitude";
    }

    public interface TableConsumerTags {
        String ID = "id";
        String USER_ID = "user_id";
        String NAME = "name";
        String VALUE = "value";
        String TO_DELETE = "to_delete";
    }

    /**
     * Same columns as TableConsumerTags, plus media_id and media_kind.
     */
    public interface TableMediaTags {
        String ID = "id";
        String USER_ID = "user_id";
        String MEDIA_ID = "media_id";
        String MEDIA_KIND = "media_kind";
        String NAME = "name";
        String VALUE = "value";
        String TO_DELETE = "to_delete";
    }

    /**
     * Matching uses case-sensitive String.equals against the Tables constants, and each match
     * returns a newly built object, so callers never share an instance.
     */
    public static Itemable getItemableByTableName(String tableName) throws IllegalArgumentException{
        // Null or empty input throws here instead of reaching the null result returned for unknown
        // names.
        if(tableName == null || tableName.length() == 0){
            throw new IllegalArgumentException("Argument is empty or null");
        }

        if(tableName.equals(Tables.USERS))
            return new DbUserEntry();
        if(tableName.equals(Tables.USER_EXTRA_DATA))
            return new DbUserExtraDataEntry();
        if(tableName.equals(Tables.APP_EVENTS))
            return new DbAppEvent();
        if(tableName.equals(Tables.MEDIA_EVENTS))
            return new DbMediaEvent();
        if(tableName.equals(Tables.CONSUMPTION_EVENTS))
            return new DbConsumptionEvent();
        if(tableName.equals(Tables.MEDIA_TAGS))
            return new DbMediaTag();
        if(tableName.equals(Tables.CONSUMER_TAGS))
            return new DbConsumerTag();
        if(tableName.equals(Tables.CAMPAIGN_EVENTS))
            return new DbCampaignPlayEvent();
        // The else binds only to this last if, but every earlier match has already returned, so
        // any other name, such as "users" in lower case, gets null.
        if(tableName.equals(Tables.NOTIFICATION_EVENTS))
            return new DbNotificationEvent();
        else return null;
    }
}
