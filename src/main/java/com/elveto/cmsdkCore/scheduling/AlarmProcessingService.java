/*
 * Runs queued background work for scheduled alarms. enqueueWork wraps a non-empty action in an
 * Intent and hands it to JobIntentService, and onHandleWork later dispatches on that action. Only
 * the event-delivery action does work: it flushes pending events through the event manager. When
 * that flush reports failure, it schedules the flush job again.
 */
package com.elveto.cmsdkCore.scheduling;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import androidx.core.app.JobIntentService;

import com.elveto.cmsdkCore.managers.CMSDKCoreManager;
import com.elveto.cmsdkCore.managers.events.EventManager;
import com.elveto.cmsdkCore.util.Logger;

public class AlarmProcessingService extends JobIntentService {
    private static final String TAG = AlarmProcessingService.class.getSimpleName();

    public static final String CMSDK_ACTION_DELIVER_EVENTS = "CMSDK_ACTION_DELIVER_EVENTS";
    /**
     * JobIntentService needs one fixed job ID per service class, and every enqueue from this class
     * uses 1.
     */
    public static final int JOB_ID = 1;

    public static void enqueueWork(Context context, String action) {
        // A null or empty action is dropped here, so no job is queued for it.
        if (TextUtils.isEmpty(action)) {
            return;
        }
        Intent intent = new Intent(context, AlarmProcessingService.class);
        intent.setAction(action);
        enqueueWork(context, AlarmProcessingService.class, JOB_ID, intent);
    }

    @Override
    protected void onHandleWork(Intent intent) {
        String action = intent.getAction();
        if (TextUtils.isEmpty(action)) {
            return;
        }


        Logger.log(TAG, "onHandleWork:" + intent.getAction());

        // Any other non-empty action is only logged.
        if (CMSDK_ACTION_DELIVER_EVENTS.equals(action)) {
            doSpecialEventsFlush();
        }
    }


    private void doSpecialEventsFlush() {
        EventManager eventManager = EventManager.getInstance();
        if (eventManager.flushEvents(true)) {
            Logger.log(TAG, "flushEvents succeeded!");
        } else {
            Logger.log(TAG, "flushEvents wasn't successful, rescheduling!");
            CMSDKCoreManager.ScheduledSpecialEventsFlushJob.scheduleJobIfNotScheduled(this);
        }
    }
}
