// Stand-in for async-storage's AsyncStorageModule (not served): the JS app's key-value store, kept
// for real in the app's shared preferences "RKStorage".
package com.reactnativecommunity.asyncstorage;

import android.content.Context;
import android.content.SharedPreferences;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.WritableNativeArray;

public class AsyncStorageModule extends ReactContextBaseJavaModule {
    private final SharedPreferences preferences;

    public AsyncStorageModule(ReactApplicationContext reactContext) {
        super(reactContext);
        preferences = reactContext.getSharedPreferences("RKStorage", Context.MODE_PRIVATE);
    }

    @Override
    public String getName() {
        return "RNCAsyncStorage";
    }

    /** Calls back (null, [[key, value or null], ...]). */
    @ReactMethod
    public void multiGet(ReadableArray keys, Callback callback) {
        // Runs synchronously on the calling thread, whereas the library does this work on a
        // background executor.
        WritableNativeArray rows = new WritableNativeArray();
        for (int i = 0; i < keys.size(); i++) {
            WritableNativeArray row = new WritableNativeArray();
            row.pushString(keys.getString(i));
            row.pushString(preferences.getString(keys.getString(i), null));
            rows.pushArray(row);
        }
        callback.invoke(null, rows);
    }

    /** Takes [[key, value], ...]. */
    @ReactMethod
    public void multiSet(ReadableArray keyValueArray, Callback callback) {
        SharedPreferences.Editor editor = preferences.edit();
        for (int i = 0; i < keyValueArray.size(); i++) {
            ReadableArray pair = keyValueArray.getArray(i);
            editor.putString(pair.getString(0), pair.getString(1));
        }
        // A failed commit is not reported through the callback here, unlike the library, which
        // calls back with an error.
        editor.commit();
        callback.invoke();
    }

    @ReactMethod
    public void multiRemove(ReadableArray keys, Callback callback) {
        SharedPreferences.Editor editor = preferences.edit();
        for (int i = 0; i < keys.size(); i++) {
            editor.remove(keys.getString(i));
        }
        editor.commit();
        callback.invoke();
    }
}
