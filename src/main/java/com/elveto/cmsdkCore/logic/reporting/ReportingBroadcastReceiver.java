package com.elveto.cmsdkCore.logic.reporting;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;

import com.elveto.cmsdkCore.configuration.Configuration;

/**
 * <p>Reporting Broadcast receiver which sends the reporting results on tags and sessions.</p>
 */
public class ReportingBroadcastReceiver extends BroadcastReceiver {
    private static final String TAG = ReportingBroadcastReceiver.class.getCanonicalName();
    private static final String ACTION = "cmsdk.reportingbroadcastreceiver";
    private Listener listener;

    /**
     * <p>Listener for the ReportingBroadcastReceiver callback.
     */
    public interface Listener{

        /**
         * <p>Triggered when the ReportingBroadcastReceiver receives an event.</p>
         * @param eventId See {@link ReportingEventId}.
         * @param eventResult See {@link ReportingEventResult}.
         * @param value The value identifying the event.
         * @param extras More event information. See {@link ReportingBundleExtraKey}.
         */
        void onBroadcastEventReceived(int eventId, int eventResult, String value, Bundle extras);
    }

    /**
     * <p>Stores all possible eventIds.</p>
     */
    public static class ReportingEventId{

        /**
         * <p>Session was reported.</p>
         */
        public static final int SESSION = 0;

        /**
         * <p>Tag was reported.</p>
         */
        public static final int TAG = 1;

        /**
         * <p>Event was reported.</p>
         */
        public static final int EVENT = 2;

        /**
         * <p>User was reported.</p>
         */
        public static final int SET_USER = 3;

        /**
         * <p>The inbox badge count was set / changed.</p>
         */
        public static final int INBOX_BADGE_CHANGED = 4;

    }

    /**
     * <p>Stores all possible results.</p>
     */
    public static class ReportingEventResult {

        /**
         * <p>Successfully reported.</p>
         */
        public static final int SUCCESS = 0;

        /**
         * <p>Reporting failed.</p>
         */
        public static final int FAILURE = 1;

        /**
         * <p>Successfully received by the server but waiting to get serialized.</p>
         */
        public static final int PENDING = 2;

        /**
         * <p>The tags were flushed but not yet reported to the server.</p>
         */
        public static final int PROGRESS = 3;

        /**
         * <p>The tag was deleted from the queue.</p>
         */
        public static final int DELETED = 4;

        /**
         * <p>The tag was saved in the database.</p>
         */
        public static final int SERIALIZED = 5;

        /**
         * <p>The request was rejected by the server.</p>
         */
        public static final int FAILURE_ON_SERVER = 6;

    }

    /**
     * <p>All possible extras keys contained in the {@link Bundle}.</p>
     */
    public static class ReportingBundleExtraKey {

        /**
         * Integer
         * {@link ReportingEventId}.
         */
        public static final String EVENT_ID = "cmsdk.reporting.bundle.extra.eventId";

        /**
         * Integer
         * {@link ReportingEventResult}.
         */
        public static final String EVENT_RESULT = "cmsdk.reporting.bundle.extra.eventResult";

        /**
         * The String value which identifies an event.
         */
        public static final String VALUE = "cmsdk.reporting.bundle.extra.value";
    }

    /**
     * Stores the listener before registering, so a broadcast arriving right after registration
     * already finds it set. Calling start twice registers this receiver a second time with the
     * context.
     */
    public void start(ContextWrapper context, Listener listener) {
        this.listener = listener;
        // From API 33 (Android 13) a context-registered receiver must declare whether it is
        // exported. RECEIVER_NOT_EXPORTED keeps other apps from reaching it. Older releases only
        // accept the two-argument form.
        if (Build.VERSION.SDK_INT >= 33) {
            context.registerReceiver(this, new IntentFilter(ACTION), Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(this, new IntentFilter(ACTION));
        }
    }

    /**
     * Safe to call when not registered: the IllegalArgumentException thrown for an unknown
     * receiver is swallowed. The listener is cleared either way, so onReceive stops calling out.
     */
    public void stop(ContextWrapper context) {
        try {
            context.unregisterReceiver(this);
        }catch (IllegalArgumentException e){
            // catch exception if the receiver is currently unregistered
        }
        listener = null;
    }

    // Constructors
    public ReportingBroadcastReceiver(){
    }

    /**
     * Registers at once, so the caller must later call stop with a context that can unregister it,
     * or the registration is leaked.
     */
    public ReportingBroadcastReceiver(ContextWrapper context, Listener listener){
        start(context,listener);
    }

    /**
     * <p>Sends an event to all {@link ReportingBroadcastReceiver}s.</p>
     * @param eventId See {@link ReportingEventId}.
     * @param eventResult See {@link ReportingEventResult}.
     */
    public static void sendBroadcast(int eventId, int eventResult){
        // No context has been set yet, so the event is dropped silently rather than queued.
        if (Configuration.GLOBALCONTEXT == null){
            return;
        }
        // setPackage restricts delivery to receivers inside this app. VALUE is never put here, so
        // listeners get null for it from this path.
        Intent intent = new Intent(ACTION)
                .setPackage(Configuration.GLOBALCONTEXT.getPackageName())
                .putExtra(ReportingBundleExtraKey.EVENT_ID, eventId)
                .putExtra(ReportingBundleExtraKey.EVENT_RESULT, eventResult);
        Configuration.GLOBALCONTEXT.sendBroadcast(intent);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Also drops events delivered after stop, because stop nulls the listener.
        if (ACTION.equals(intent.getAction()) && listener != null){
            // Get any extras from the bundle
            Bundle bundle = intent.getExtras();
            // A missing key reads as 0, which matches SESSION and SUCCESS. A sender that omits the
            // extras therefore looks like a successful session report.
            int eventId = bundle.getInt(ReportingBundleExtraKey.EVENT_ID);
            int eventResult = bundle.getInt(ReportingBundleExtraKey.EVENT_RESULT);
            String value = bundle.getString(ReportingBundleExtraKey.VALUE);
            // Now call the listener for this callback
            listener.onBroadcastEventReceived(eventId, eventResult, value, bundle);
        }
    }
}
