package com.elveto.cmsdkCore.events;

import android.content.Context;

import com.elveto.cmsdkCore.dao.DbCampaignPlayEvent;
import com.elveto.cmsdkCore.db.CMSDKDatabaseFetcher;
import com.elveto.cmsdkCore.db.Itemable;

import java.io.Serializable;
import java.util.Map;

/**
 * A campaign play event is an event which is usually reported when a campaign recording is played or
 * when a user clicks on a playlist widget
 */
public class CampaignPlayEvent extends Event implements Serializable {

    private static final String WS = "CampaignPlayEvent";
    /**
     * Play type of the widget
     */
    public final static String VIEW_TYPE = "view";
    /**
     * playType is not checked against these constants; any string is stored and sent.
     */
    public final static String PLAY_TYPE = "play";
    public final static String CLICK_TYPE = "click";
    public final static String SCROLL_TYPE = "scroll";
    private static final long serialVersionUID = 5013801360612228362L;

    private String campaignMediaId;
    private long campaignId;
    private String playType;
    private boolean completePlay;
    private long duration;

    private transient DbCampaignPlayEvent dbCampaignPlayEvent;


    public CampaignPlayEvent() {
        super();
    }

    /**
     * @param completePlay  true if complete, false if not complete
     * @param duration      the duration until stopping play
     * @param timeStamp     the timestamp
     * @param latitude      the latitude
     * @param longitude     the longitude
     * @param campaignMediaId the playable id of the campaign
     * @param campaignId      the play id of the campaign
     * @param playType      the type to play
     */
    public CampaignPlayEvent(boolean completePlay, int duration, String timeStamp, float latitude, float longitude, String campaignMediaId, long campaignId, String playType) {
        // The caller supplies the timestamp as a string; it is not taken from the configuration.
        super(timeStamp, latitude, longitude);
        this.campaignMediaId = campaignMediaId;
        this.campaignId = campaignId;
        this.playType = playType;
        this.completePlay = completePlay;
        // The int duration widens to the long field. setDuration also takes an int, so a value
        // above Integer.MAX_VALUE can only arrive from a stored row.
        this.duration = duration;
    }

    /**
     * @param completePlay  true if complete, false if not complete
     * @param duration      the duration until stopping play
     * @param timeStamp     the timestamp
     * @param campaignMediaId the playable id of the campaign
     * @param campaignId      the play id of the campaign
     * @param playType      the type of the play
     */
    public CampaignPlayEvent(boolean completePlay, int duration, String timeStamp, String campaignMediaId, long campaignId, String playType) {
        super(timeStamp);
        this.completePlay = completePlay;
        this.duration = duration;
        this.campaignMediaId = campaignMediaId;
        this.campaignId = campaignId;
        this.playType = playType;
    }

    /**
     * This rebuilds the event from a stored row and keeps the row for getItemableIfProvided.
     */
    public CampaignPlayEvent(DbCampaignPlayEvent dbCampaignPlayEvent) {
        super(dbCampaignPlayEvent.getTimestamp(), dbCampaignPlayEvent.getLatitude(), dbCampaignPlayEvent.getLongitude());
        campaignMediaId = dbCampaignPlayEvent.getMediaId();
        campaignId = dbCampaignPlayEvent.getCampaignId();
        playType = dbCampaignPlayEvent.getPlayType();
        completePlay = dbCampaignPlayEvent.isCompletePlay();
        duration = dbCampaignPlayEvent.getDuration();

        this.dbCampaignPlayEvent = dbCampaignPlayEvent;
    }

    /**
     * Returns the playable id of the campaign
     *
     * @return playable id of the campaign
     */
    public String getCampaignMediaId() {
        return campaignMediaId;
    }

    /**
     * Returns the play id of the campaign
     *
     * @return play id of the campaign
     */
    public long getCampaignId() {
        return campaignId;
    }

    /**
     * Returns the play type of the widget
     *
     * @return the play type
     */
    public String getPlayType() {
        return playType;
    }

    public void setCampaignMediaId(String campaignMediaId) {
        this.campaignMediaId = campaignMediaId;
    }


    public void setCampaignId(long campaignId) {
        this.campaignId = campaignId;
    }

    public boolean isCompletePlay() {
        return completePlay;
    }

    public void setCompletePlay(boolean completePlay) {
        this.completePlay = completePlay;
    }

    public long getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    @Override
    public Map<Object, Object> returnObjectMap(boolean isForDBUse) {
        // The same flat map serves both storage and sending; isForDBUse only affects the base
        // fields.
        Map<Object, Object> baseMap = super.returnObjectMap(isForDBUse);
        baseMap.put("campaign_media_id", campaignMediaId);
        baseMap.put("campaign_id", campaignId);
        // complete_play is sent as the string "true" or "false", while campaign_id and duration
        // stay numbers.
        baseMap.put("complete_play", String.valueOf(completePlay));
        baseMap.put("duration", duration);
        baseMap.put("play_type", playType);
        // The time goes under "timestamp" and the base event_time key is removed, so only one time
        // key remains.
        baseMap.put("timestamp", timestamp);

        baseMap.remove("event_time");

        return baseMap;
    }

    @Override
    public Itemable getItemableExample() {
        return new DbCampaignPlayEvent();
    }

    @Override
    public Itemable getItemableIfProvided() {
        return dbCampaignPlayEvent;
    }

    @Override
    public void saveToDb(Context context, long seq_id) {
        new CMSDKDatabaseFetcher(context).insertCampaignEvent(campaignMediaId, campaignId, seq_id, duration, completePlay, playType, timestamp, getLatitude(), getLongitude());
    }

    @Override
    public String getKey() {
        return "CampaignEvents";
    }

    @Override
    public String getWebService() {
        return "CampaignPlayEvent";
    }

}
