/*
 * Relays every broadcast it receives to the network monitor it was built with, so the monitor
 * rechecks Wi-Fi.
 */
package com.telrorix.shield.downloads;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Before Lollipop, tells the network monitor about each connectivity change.
 */
class ConnectionChangeReceiver extends BroadcastReceiver {

    private final NetworkMonitor monitor;

    ConnectionChangeReceiver(NetworkMonitor monitor) {
        this.monitor = monitor;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The intent is not read; any delivered broadcast triggers a refresh.
        monitor.refreshWiFiStatus();
    }
}
