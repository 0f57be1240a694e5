/*
 * Tracks whether Wi-Fi is connected and tells the listener only when that status changes. start
 * reads the current status, then registers a Wi-Fi network callback on Lollipop and later, or a
 * connectivity broadcast receiver before that. Both paths feed updateWiFiStatus, which drops
 * repeated values. stop unregisters whichever one was registered and resets the status to unknown,
 * so the next start reports the current status to the listener again.
 */
package com.telrorix.shield.downloads;

import android.content.Context;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.os.Build;

import java.util.Objects;

class NetworkMonitor {

    interface WiFiStatusListener {
        void onWiFiStatusChanged(boolean status);
    }

    private final Context appContext;

    private final ConnectivityManager connectivityManager;
    private final WiFiStatusListener listener;

    private ConnectionChangeReceiver connectionReceiver;
    private ConnectivityManager.NetworkCallback networkCallback;

    /**
     * Null means unknown, before start or after stop; isWiFiConnected treats it as false.
     */
    private Boolean wiFiConnected = null;
    private boolean started;

    NetworkMonitor(Context context, WiFiStatusListener listener) {
        appContext = context.getApplicationContext();
        connectivityManager = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        this.listener = listener;
    }

    boolean isWiFiConnected() {
        return Boolean.TRUE.equals(wiFiConnected);
    }

    boolean isStarted() {
        return started;
    }

    void start() {
        // Repeated calls while started register nothing more.
        if (started) return;

        // Reading the status before registering gives the listener the current state even if no
        // network event arrives.
        refreshWiFiStatus();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            networkCallback = new ConnectivityManager.NetworkCallback() {
                @Override
                public void onAvailable(Network network) {
                    super.onAvailable(network);
                    updateWiFiStatus(true);
                }

                @Override
                public void onLost(Network network) {
                    super.onLost(network);
                    updateWiFiStatus(false);
                }
            };

            NetworkRequest.Builder builder = new NetworkRequest.Builder();
            // The request matches only Wi-Fi networks, so onAvailable and onLost here mean that
            // Wi-Fi appeared or went away.
            builder.addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
            connectivityManager.registerNetworkCallback(builder.build(), networkCallback);
        } else {
            connectionReceiver = new ConnectionChangeReceiver(this);
            IntentFilter connFilter = new IntentFilter();
            connFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
            appContext.registerReceiver(connectionReceiver, connFilter);
        }

        started = true;
    }

    /**
     * Calling this without a prior start only resets the status, since the null checks skip
     * unregistering.
     */
    void stop() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (networkCallback != null) {
                connectivityManager.unregisterNetworkCallback(networkCallback);
                networkCallback = null;
            }
        } else {
            if (connectionReceiver != null) {
                appContext.unregisterReceiver(connectionReceiver);
                connectionReceiver = null;
            }
        }

        wiFiConnected = null;
        started = false;
    }

    void refreshWiFiStatus() {
        updateWiFiStatus(isWiFiActive());
    }

    /**
     * API 23 and later check the active network's capabilities for Wi-Fi transport. Older versions
     * need an active, connected network of type Wi-Fi. With no active network the result is false.
     */
    private boolean isWiFiActive() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Network activeNetwork = connectivityManager.getActiveNetwork();
            NetworkCapabilities capabilities = activeNetwork != null ? connectivityManager.getNetworkCapabilities(activeNetwork) : null;
            return capabilities != null && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI);
        }
        NetworkInfo activeInfo = connectivityManager.getActiveNetworkInfo();
        return activeInfo != null && activeInfo.isConnected() && activeInfo.getType() == ConnectivityManager.TYPE_WIFI;
    }

    private void updateWiFiStatus(boolean status) {
        // Comparing against the boxed field makes the first update after start or stop always
        // notify, because null equals neither true nor false.
        if (Objects.equals(wiFiConnected, status)) {
            return;
        }

        wiFiConnected = status;
        listener.onWiFiStatusChanged(status);
    }

}
