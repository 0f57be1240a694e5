/*
 * Sends every message to Log.d, with no switch to turn it off. String.valueOf turns a null message
 * into "null".
 */
package com.elveto.cmsdkCore.util;

import android.util.Log;

/**
 * Debug logging of the SDK.
 */
public class Logger {

    public static void log(String tag, String msg) {
        Log.d(tag, String.valueOf(msg));
    }

    public static void log(String tag, String msg, Throwable t) {
        Log.d(tag, String.valueOf(msg), t);
    }
}
