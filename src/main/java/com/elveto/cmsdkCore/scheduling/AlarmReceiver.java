/*
 * Receives alarm broadcasts and cancels the pending broadcast that matches the received action. It
 * then forwards the action to AlarmProcessingService for background handling.
 */
package com.elveto.cmsdkCore.scheduling;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.elveto.cmsdkCore.util.Logger;

public class AlarmReceiver extends BroadcastReceiver {
    private static final String TAG = AlarmReceiver.class.getSimpleName();

    private void cancelPendingIntent(Context context, String action) {
        Intent intent = new Intent(context, AlarmReceiver.class);
        intent.setAction(action);
        // With FLAG_NO_CREATE this returns null instead of creating a new intent when none matches
        // this component, action and request code 0, so only an existing one is cancelled.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent,
                PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE);
        if (pendingIntent != null) {
            pendingIntent.cancel();
        }

    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!TextUtils.isEmpty(intent.getAction())) {
            cancelPendingIntent(context, intent.getAction());
        }

        Logger.log(TAG, "onReceive:" + intent.getAction());

        // A null or empty action is still logged above, but enqueueWork ignores it.
        AlarmProcessingService.enqueueWork(context, intent.getAction());
    }
}
