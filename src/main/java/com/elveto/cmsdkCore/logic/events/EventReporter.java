/*
 * Static entry points that turn app lifecycle, notification and advertisement callbacks into SDK
 * events and hand each one to EventManager. Each method builds its event from its arguments plus
 * values read from PersistentConfiguration or Configuration, logs, and reports; the class keeps no
 * state between calls.
 */
package com.elveto.cmsdkCore.logic.events;

import android.content.Context;
import android.text.TextUtils;

import com.elveto.cmsdkCore.configuration.Configuration;
import com.elveto.cmsdkCore.configuration.PersistentConfiguration;
import com.elveto.cmsdkCore.events.AppEvent;
import com.elveto.cmsdkCore.events.CMSDKInternalEventUtils;
import com.elveto.cmsdkCore.events.CMSDKInternalNotificationEvent;
import com.elveto.cmsdkCore.events.CampaignPlayEvent;
import com.elveto.cmsdkCore.events.MediaEvent;
import com.elveto.cmsdkCore.managers.CMSDKCoreManager;
import com.elveto.cmsdkCore.managers.events.EventManager;
import com.elveto.cmsdkCore.util.Logger;

import java.util.Date;
import java.util.HashMap;

public class EventReporter {
    public static final String TAG = EventReporter.class.getSimpleName();

    /**
     * Reports the app startup sequence event.
     *
     */
    public static void onAppStartupSequence(){
        Logger.log(TAG, "onAppStartupSequence");

        EventManager.getInstance().reportEvent(CMSDKInternalEventUtils.createCMSDKInternalAppEventWithAppAction(AppEvent.CMSDKInternalEventTypes._startup_seq, CMSDKInternalEventUtils.addInternalExtra(null)));
    }

    /**
     * Reports that the application was started.
     *
     */
    public static void onAppStart(){
        Logger.log(TAG, "onAppStart");

        // Stays null when there is no time delta, so addInternalExtra receives null in that case.
        HashMap<String, String> extra = null;

        //add the stored time delta to the extra when it is set
        long timeDelta = PersistentConfiguration.getInstance().getTimeDelta();
        // Zero is treated as unset; any other delta, positive or negative, is sent as time_delta.
        if(timeDelta != 0){
            extra = new HashMap<String, String>();
            extra.put("time_delta", String.valueOf(timeDelta));
        }else{
            Logger.log(TAG, "no timeDelta to set in extra");
        }

        EventManager.getInstance().reportEvent(CMSDKInternalEventUtils.createCMSDKInternalAppEvent(AppEvent.CMSDKInternalEventTypes.start, CMSDKInternalEventUtils.addInternalExtra(extra)));
    }

    /**
     * Reports that the application was stopped.
     *
     */
    public static void onAppStop(long appStartTimestamp, long scrStartTimestamp){
        // Only a positive start timestamp produces a stop event; zero or a negative value only
        // logs.
        if(appStartTimestamp > 0){
            Logger.log(TAG, "onAppStop");
            HashMap<String, String> extra = new HashMap<String, String>();
            extra.put("sdk_ver", Configuration.getSdkVersion());

            // Wall-clock time since start, clamped at zero and truncated to whole seconds: now
            // minus start of 65400 ms gives 65, and a start in the future gives 0.
            long deltaSec = Math.max(0, new Date().getTime()-appStartTimestamp) / 1000;
            // scrStartTimestamp is sent as gui_duration exactly as passed in, with no conversion.
            extra.put("gui_duration", String.valueOf(scrStartTimestamp));
            extra.put("duration", String.valueOf(deltaSec));
            EventManager.getInstance().reportEvent(CMSDKInternalEventUtils.createCMSDKInternalAppEvent(AppEvent.CMSDKInternalEventTypes.stop, extra));
        }else{
            Logger.log(TAG, "onAppStop: activityStartTimestamp is invalid");
        }
    }

    public static void onAppFirstLogin(){
    }

    /**
     * The extra carries the previous version under prev_app_ver, and the event goes through
     * reportEventOfSilentUser rather than reportEvent.
     */
    public static void onAppUpgrade(String sAppOldVersion, String sAppNewVersion){
        Logger.log(TAG, "onAppUpgrade");
        HashMap<String, String> extra = new HashMap<String, String>();
        extra.put("prev_app_ver", sAppOldVersion);
        EventManager.getInstance().reportEventOfSilentUser(CMSDKInternalEventUtils.createCMSDKInternalAppEvent(AppEvent.CMSDKInternalEventTypes.upgrade, extra));
    }

    /**
     * A null or empty id only logs. Otherwise the receipt event is reported and the flush job in
     * CMSDKCoreManager is scheduled unless it already is.
     */
    public static void onNotificationReceived(Context context, String sNotificationId){
        Logger.log(TAG, "onNotificationReceived");
        if(TextUtils.isEmpty(sNotificationId)){
            Logger.log(TAG, "onNotificationReceived - error null notificationId");
            return;
        }
        CMSDKInternalNotificationEvent event = new CMSDKInternalNotificationEvent(sNotificationId, MediaEvent.CMSDKInternalEventTypes.notification_rcpt);
        EventManager.getInstance().reportEvent(event);
        CMSDKCoreManager.ScheduledSpecialEventsFlushJob.scheduleJobIfNotScheduled(context);
    }

    /**
     * Adds action=push_button and the button name to the click event; a null button name goes into
     * the map as it is.
     */
    public static void onNotificationClicked(String sNotificationId, String sButtonName){
        Logger.log(TAG, "onNotificationClicked " + sNotificationId + "/" + sButtonName);
        if(TextUtils.isEmpty(sNotificationId)){
            Logger.log(TAG, "onNotificationClicked - error null notificationId");
            return;
        }
        HashMap<String, String> extra = new HashMap<String, String>();
        extra.put("action", "push_button");
        extra.put("button", sButtonName);
        EventManager.getInstance().reportEvent(CMSDKInternalEventUtils.createCMSDKInternalNotificationMediaEvent(sNotificationId, MediaEvent.CMSDKInternalEventTypes.notification_click, extra));
    }

    /**
     * Same id check as the overload above, but the click event carries no extra.
     */
    public static void onNotificationClicked(String sNotificationId){
        Logger.log(TAG, "onNotificationClicked" + sNotificationId);
        if(TextUtils.isEmpty(sNotificationId)){
            Logger.log(TAG, "onNotificationClicked - error null notificationId");
            return;
        }
        EventManager.getInstance().reportEvent(CMSDKInternalEventUtils.createCMSDKInternalNotificationMediaEvent(sNotificationId, MediaEvent.CMSDKInternalEventTypes.notification_click));
    }

    /**
     * The three advertisement methods differ only in the action string passed last: view, play or
     * click. Each takes its timestamp from PersistentConfiguration and does not check its
     * arguments.
     */
    public static void onAdvertisementView(long iAdvertisementId, String sAdvertisementMediaKind){
        Logger.log(TAG, "onAdvertisementView:" + iAdvertisementId + "/" + sAdvertisementMediaKind);
        CampaignPlayEvent event = new CampaignPlayEvent(false, 0, PersistentConfiguration.getInstance().getTimeStamp(), sAdvertisementMediaKind, iAdvertisementId, "view");
        EventManager.getInstance().reportEvent(event);
    }

    public static void onAdvertisementPlay(long iAdvertisementId, String sAdvertisementMediaKind){
        Logger.log(TAG, "onAdvertisementPlay:" + iAdvertisementId + "/" + sAdvertisementMediaKind);
        CampaignPlayEvent event = new CampaignPlayEvent(false, 0, PersistentConfiguration.getInstance().getTimeStamp(), sAdvertisementMediaKind, iAdvertisementId, "play");
        EventManager.getInstance().reportEvent(event);
    }

    public static void onAdvertisementAction(long iAdvertisementId, String sAdvertisementMediaKind){
        Logger.log(TAG, "onAdvertisementAction:" + iAdvertisementId + "/" + sAdvertisementMediaKind);
        CampaignPlayEvent event = new CampaignPlayEvent(false, 0, PersistentConfiguration.getInstance().getTimeStamp(), sAdvertisementMediaKind, iAdvertisementId, "click");
        EventManager.getInstance().reportEvent(event);
    }
}
