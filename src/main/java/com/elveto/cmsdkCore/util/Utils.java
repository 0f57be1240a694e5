/*
 * Static helpers for device conditions and time. They read device state through
 * Configuration.GLOBALCONTEXT and the network interfaces, and run a background NTP query whose
 * result is stored in PersistentConfiguration. Context-based checks return false when
 * GLOBALCONTEXT is not set, and address lookups return "" when nothing matches. getCurrentNtpTime
 * returns at once and does its network work on its own thread.
 */
package com.elveto.cmsdkCore.util;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.text.TextUtils;

import androidx.core.content.ContextCompat;

import com.elveto.cmsdkCore.configuration.Configuration;
import com.elveto.cmsdkCore.configuration.PersistentConfiguration;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Device conditions (network, addresses, storage, permissions) and the NTP time sync of the SDK.
 */
public class Utils {

    private static final String TAG = "Utils";
    private static final int NTP_PORT = 123;
    private static final long NTP_EPOCH_OFFSET_SECONDS = 2208988800L; // 1900-01-01 to 1970-01-01

    /**
     * Looks at the active network, whatever its type. Returns false without a context or without
     * an active network.
     */
    public static boolean isDeviceOnline() {
        NetworkInfo info = getNetworkInfo(null);
        return info != null && info.isConnected();
    }

    public static boolean isWifiConnected() {
        NetworkInfo info = getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        return info != null && info.isConnected();
    }

    /**
     * Checks TYPE_MOBILE, so any cellular connection counts.
     */
    public static boolean is3GConnected() {
        NetworkInfo info = getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        return info != null && info.isConnected();
    }

    /**
     * @param type a ConnectivityManager.TYPE_*, or null for the active network
     */
    private static NetworkInfo getNetworkInfo(Integer type) {
        if (Configuration.GLOBALCONTEXT == null) return null;
        ConnectivityManager cm = (ConnectivityManager) Configuration.GLOBALCONTEXT.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) return null;
        // A null type selects the active network. Any other value is looked up as that network
        // type.
        return type == null ? cm.getActiveNetworkInfo() : cm.getNetworkInfo(type);
    }

    public static String getIpv4() {
        InetAddress address = firstAddress(Inet4Address.class);
        return address == null ? "" : address.getHostAddress();
    }

    /**
     * Returns the address text of the first non-loopback IPv6 address, or "" if there is none.
     */
    public static String getLocalIpV6() {
        InetAddress address = firstAddress(Inet6Address.class);
        if (address == null) return "";
        String host = address.getHostAddress();
        // The scope after '%' is cut, so "x%wlan0" becomes "x".
        int scope = host.indexOf('%');
        return scope < 0 ? host : host.substring(0, scope);
    }

    /**
     * Returns the first non-loopback address of the given class, in interface enumeration order.
     * Failures while listing are logged and give null, like no match.
     */
    private static InetAddress firstAddress(Class<? extends InetAddress> kind) {
        try {
            for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress address : Collections.list(nif.getInetAddresses())) {
                    if (!address.isLoopbackAddress() && kind.isInstance(address)) {
                        return address;
                    }
                }
            }
        } catch (SocketException | RuntimeException e) {
            Logger.log(TAG, "no network interfaces", e);
        }
        return null;
    }

    public static boolean checkCoarseLocationPermission() {
        return Configuration.GLOBALCONTEXT != null && ContextCompat.checkSelfPermission(Configuration.GLOBALCONTEXT,
                Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Integer division by 1048576 rounds down. Example: 3,145,728 usable bytes give 3, and
     * anything under one MiB gives 0.
     */
    public static long getAvailableSpaceInMB() {
        return Environment.getDataDirectory().getUsableSpace() / (1024 * 1024);
    }

    public static long getTotalSpaceInMB() {
        return Environment.getDataDirectory().getTotalSpace() / (1024 * 1024);
    }

    /**
     * Appends the list's toString to the prefix. A null list prints as "null".
     */
    public static void logArray(String tag, String prefix, List<Long> list) {
        Logger.log(tag, prefix + list);
    }

    /**
     * Asks the configured NTP host for the time in the background and stores the server time
     * delta; without an answer the delta stays as it was.
     */
    public static void getCurrentNtpTime() {
        final String host = Configuration.getNtpHost();
        // Nothing is sent when no NTP host is configured.
        if (TextUtils.isEmpty(host)) return;
        new Thread(new Runnable() {
            @Override
            public void run() {
                DatagramSocket socket = null;
                try {
                    socket = new DatagramSocket();
                    // receive blocks at most this many milliseconds. A timeout throws an
                    // IOException, which is caught below and leaves the stored value unchanged.
                    socket.setSoTimeout(Configuration.getConnectionTimeout());
                    // 48 bytes is the NTP packet size. The same buffer receives the reply,
                    // overwriting the request.
                    byte[] buffer = new byte[48];
                    buffer[0] = 0x1B; // version 3, client mode
                    socket.send(new DatagramPacket(buffer, buffer.length, InetAddress.getByName(host), NTP_PORT));
                    socket.receive(new DatagramPacket(buffer, buffer.length));
                    long seconds = 0;
                    // Reads a big-endian unsigned 32-bit value, shifting in one byte per step. The
                    // & 0xff stops a negative byte from setting high bits. Example: bytes 00 00 01
                    // 02 give 258.
                    for (int i = 40; i < 44; i++) { // transmit timestamp, seconds part
                        seconds = (seconds << 8) | (buffer[i] & 0xff);
                    }
                    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
                    format.setTimeZone(TimeZone.getTimeZone("UTC"));
                    // Converts the server's seconds since 1900 into Unix milliseconds and drops
                    // the fraction part. Example: a value 10 above the offset gives 10000 ms. That
                    // time is formatted as a UTC string and passed to setTimeDelta.
                    PersistentConfiguration.getInstance().setTimeDelta(format.format(new Date((seconds - NTP_EPOCH_OFFSET_SECONDS) * 1000)));
                } catch (IOException | RuntimeException e) {
                    Logger.log(TAG, "getCurrentNtpTime failed for " + host, e);
                } finally {
                    // Closing in finally releases the socket after success, timeout or failure
                    // alike.
                    if (socket != null) socket.close();
                }
            }
        }, "CMSDK-NTP").start();
    }
}
