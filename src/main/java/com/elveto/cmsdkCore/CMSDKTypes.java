/*
 * Holds SDK-wide value types: a mutable parameter object for initialization, a checked exception
 * for invalid state, two enums for content and consumption kinds, and parsers that turn strings
 * into those enums. InitializationParams starts from its field defaults, and each constructor
 * overwrites only the fields it takes. Its setter-style methods return the same instance, so calls
 * can be chained after any constructor. The parsers never return null, because empty or unmatched
 * input falls back to a fixed constant.
 */
package com.elveto.cmsdkCore;

import android.text.TextUtils;

import java.util.Map;

public class CMSDKTypes {

    public static class InitializationParams{
        /**
         * Defaults to 24 * 60 = 1440 minutes, one day; constructors without a delay argument keep
         * this value.
         */
        public int refreshTimerDelayMinutes=  24 * 60;
        public boolean syncTimeWithNtpServer = true;
        public String overrideAppCode = null;
        public String tag = null;
        public boolean multiplePlayersAllowed = false;
        public boolean withRecoProfile = false;
        public boolean waitForSilentUser = false;
        public boolean withCampaigns = false;
        public boolean withInbox = false;
        public Map<String,String> extra = null;
        /**
         * Has no initializer, so it stays null unless setDeviceExtra is called.
         */
        public Map<String,String> deviceExtra;

        public InitializationParams(int refreshTimerDelayMinutes) {
            this.refreshTimerDelayMinutes = refreshTimerDelayMinutes;
        }
        public InitializationParams(){}
        /**
         * Only extra is set; every other field keeps its default, so chain the setters to change
         * more.
         */
        public InitializationParams(Map<String,String> extra)
        {
            this.extra = extra;
        }
        public InitializationParams(boolean waitForSilentUser)
        {
            this.waitForSilentUser = waitForSilentUser;
        }
        public InitializationParams(boolean waitForSilentUser,boolean withCampaigns){
            this.waitForSilentUser = waitForSilentUser;
            this.withCampaigns =withCampaigns;
        }
        public InitializationParams(boolean waitForSilentUser,boolean withCampaigns,boolean withInbox){
            this.waitForSilentUser = waitForSilentUser;
            this.withCampaigns =withCampaigns;
            this.withInbox = withInbox;
        }
        /**
         * The delay argument replaces the 1440-minute default outright.
         */
        public InitializationParams(boolean waitForSilentUser,boolean withCampaigns,int refreshTimerDelayMinutes,Map<String,String> extra){
            this.waitForSilentUser = waitForSilentUser;
            this.withCampaigns =withCampaigns;
            this.extra = extra;
            this.refreshTimerDelayMinutes = refreshTimerDelayMinutes;
        }
        public InitializationParams(boolean waitForSilentUser,boolean withCampaigns,boolean withInbox,int refreshTimerDelayMinutes,Map<String,String> extra){
            this.waitForSilentUser = waitForSilentUser;
            this.withCampaigns =withCampaigns;
            this.withInbox = withInbox;
            this.extra = extra;
            this.refreshTimerDelayMinutes = refreshTimerDelayMinutes;
        }
        public InitializationParams setSyncTimeWithNtpServer(boolean b)
        {
            syncTimeWithNtpServer = b;
            return this;
        }
        public InitializationParams changeAppCode(String newAppCode){
            overrideAppCode = newAppCode;
            return this;
        }
        public InitializationParams setProcessTag(String tag){
            this.tag = tag;
            return this;
        }
        public InitializationParams enableInbox(boolean inbox){
            withInbox = inbox;
            return this;
        }
        public InitializationParams enableRecommendationProfile(boolean bool){
            withRecoProfile = bool;
            return  this;
        }
        /**
         * Can only switch the flag on; turning it off again means assigning the public field
         * directly.
         */
        public InitializationParams enableMultiplePlayers(){
            multiplePlayersAllowed = true;
            return this;
        }
        public InitializationParams setDeviceExtra(Map<String, String> deviceExtra){
            this.deviceExtra = deviceExtra;
            return this;
        }
    }

    /**
     * Checked exception, so callers of any method declaring it must catch it or declare it
     * themselves.
     */
    public static class CMSDKInvalidStateException extends Exception
    {
        public CMSDKInvalidStateException(String message)
        {
            super(message);
        }
    }

    /**
     * Matches case-insensitively against the constant names. For example, "VIDEO" gives video,
     * while "podcast", null and "" all give track, since TextUtils.isEmpty treats null as empty.
     */
    public static ContentType contentTypeStringToEnumOrTrack(String contentTypeStr)
    {
        if(TextUtils.isEmpty(contentTypeStr))
            return ContentType.track;
        for(ContentType ct:ContentType.values())
            if(contentTypeStr.equalsIgnoreCase(ct.name()))
                return ct;
        return ContentType.track;
    }

    /**
     * Uses the same rules as the content parser. "Download" gives download, while unknown, null or
     * empty input gives stream.
     */
    public static ConsumptionType consumptionTypeStringToEnumOrStream(String consumptionTypeStr)
    {
        if(TextUtils.isEmpty(consumptionTypeStr))
            return ConsumptionType.stream;
        for(ConsumptionType ct:ConsumptionType.values())
            if(consumptionTypeStr.equalsIgnoreCase(ct.name()))
                return ct;
        return ConsumptionType.stream;
    }

    /**
     * The constant names are the exact strings the parser accepts, so renaming one changes which
     * inputs parse to it.
     */
    public enum ContentType
    {
        track,
        video,
        film,
        artist,
        ebook,
        album,
        person,
        organization,
        campaign,
        series,
        episode,
        offer,
        playlist

    }
    /**
     * "none" parses to none, which differs from the stream fallback that unknown input receives.
     */
    public enum ConsumptionType
    {
        none,
        stream,
        download,
        cached,
        saved
    }

}
