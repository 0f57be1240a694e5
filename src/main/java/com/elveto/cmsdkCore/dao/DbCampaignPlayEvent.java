/*
 * Maps a campaign play event between a Java object and a row of the CampaignEvents table. A
 * no-argument instance serves as a template whose table name, columns and id column describe the
 * table. getInitializedObject reads a cursor row into a new instance, and getObjectFieldValues
 * turns an instance back into column values. The complete-play flag is kept as a number, 1 or 0,
 * both in the field and in the stored column. getEventCopy hands a loaded row to
 * CampaignPlayEvent.
 */
package com.elveto.cmsdkCore.dao;

import android.content.ContentValues;
import android.database.Cursor;

import com.elveto.cmsdkCore.db.Itemable;
import com.elveto.cmsdkCore.events.CampaignPlayEvent;
import com.elveto.cmsdkCore.events.Event;

/**
 * <p>Database Counterpart for CampaignPlayEvent</p>
 */
public class DbCampaignPlayEvent implements Itemable, WithEventsCounterpart {

    /**
     * The names are qualified with the table name so they stay distinct in a join with the user
     * table.
     */
    public static final transient String[] COLUMNS = new String[]{
            "CampaignEvents.id",
            "CampaignEvents.user_id",
            "CampaignEvents.media_id",
            "CampaignEvents.camp_id",
            "CampaignEvents.duration",
            "CampaignEvents.complete_play",
            "CampaignEvents.play_type",
            "CampaignEvents.timestamp",
            "CampaignEvents.longitude",
            "CampaignEvents.latitude"
    };

    private final long id;
    private final long userId;
    private final String mediaId;
    private final long campaignId;
    private final long duration;
    /**
     * Holds 1 or 0 when it is set through the full constructor; the raw number is written to the
     * complete_play column as is.
     */
    private final long completePlay;
    private final String playType;
    private final String timestamp;
    private final double latitude;
    private final double longitude;


    /**
     * Template instance: id -1 is left out by getObjectFieldValues, and the coordinates default to
     * Double.MAX_VALUE.
     */
    public DbCampaignPlayEvent() {
        this.id = -1;
        this.userId = 0;
        this.mediaId = null;
        this.campaignId = 0;
        this.duration = 0;
        this.completePlay = 0;
        this.playType = null;
        this.timestamp = null;
        this.latitude = Double.MAX_VALUE;
        this.longitude = Double.MAX_VALUE;
    }

    /**
     * The boolean completePlay is stored as 1 for true and 0 for false. Latitude precedes
     * longitude in the parameters.
     */
    public DbCampaignPlayEvent(long id, long userId, String mediaId,
                               long campaignId, long duration,
                               boolean completePlay, String playType, String timestamp,
                               double latitude, double longitude) {
        this.id = id;
        this.userId = userId;
        this.mediaId = mediaId;
        this.campaignId = campaignId;
        this.duration = duration;
        this.completePlay = completePlay ? 1 : 0;
        this.playType = playType;
        this.timestamp = timestamp;
        this.latitude = latitude;
        this.longitude = longitude;
    }

    @Override
    public Event getEventCopy() {
        return new CampaignPlayEvent(this);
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
     * The play type serves as this item's name.
     */
    @Override
    public String getName() {
        return playType;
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
        // Values are read by unqualified column name; the cursor must provide every one of these
        // columns.
        long id = c.getLong(c.getColumnIndex("id"));
        final String mediaId = c.getString(c.getColumnIndex("media_id"));
        final long campaignId = c.getLong(c.getColumnIndex("camp_id"));
        long userId = c.getLong(c.getColumnIndex("user_id"));
        final String playType = c.getString(c.getColumnIndex("play_type"));
        final long duration = c.getLong(c.getColumnIndex("duration"));
        final long completePlay = c.getLong(c.getColumnIndex("complete_play"));
        final String timestamp = c.getString(c.getColumnIndex("timestamp"));
        final double latitude = c.getDouble(c.getColumnIndex("latitude"));
        final double longitude = c.getDouble(c.getColumnIndex("longitude"));
        // Any positive stored complete_play counts as true, so a stored 5 comes back as 1 after
        // the conversion, and 0 or a negative value comes back as 0.
        return new DbCampaignPlayEvent(id, userId, mediaId, campaignId, duration, completePlay > 0,
                playType, timestamp, latitude, longitude);
    }

    @Override
    public ContentValues getObjectFieldValues() {
        final ContentValues cv = new ContentValues();
        // A positive id is written so an existing row keeps it; id -1 or 0 leaves the id column
        // out.
        if (id > 0) {
            cv.put("id", id);
        }
        cv.put("media_id", mediaId);
        cv.put("camp_id", campaignId);
        cv.put("user_id", userId);
        cv.put("play_type", playType);
        cv.put("duration", duration);
        cv.put("complete_play", completePlay);
        cv.put("timestamp", timestamp);
        cv.put("latitude", latitude);
        cv.put("longitude", longitude);
        return cv;
    }

    @Override
    public String getJoinKeyName(final Itemable toItem) {
        // Builds "CampaignEvents.user_id" for a DbUserEntry target and returns an empty string for
        // any other target.
        if (toItem instanceof DbUserEntry) {
            return getTableName() + "." + getUserIdColumnName();
        }
        return "";
    }

    @Override
    public String getTableName() {
        return "CampaignEvents";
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

    public String getMediaId() {
        return mediaId;
    }

    public long getDuration() {
        return duration;
    }

    /**
     * Returns the stored number, which is 0 or 1 for instances built by either constructor.
     */
    public long getCompletePlay() {
        return completePlay;
    }

    /**
     * Any positive stored value counts as a complete play.
     */
    public boolean isCompletePlay() {
        return completePlay > 0;
    }

    public String getPlayType() {
        return playType;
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

    public long getCampaignId() {
        return campaignId;
    }

    @Override
    public String getUserIdColumnName() {
        return "user_id";
    }

}
