/*
 * React Native bridge module, exposed to JavaScript under the name returned by getName, that
 * reports the device year class for the current activity through a promise.
 */
package com.ixvotro.RNDeviceYearClass;

import android.app.Activity;

import com.facebook.device.yearclass.YearClass;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

public class RNDeviceYearClass extends ReactContextBaseJavaModule {

    public RNDeviceYearClass(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @ReactMethod
    public void getYearClass(Promise promise) {
        // Any exception from the lookup rejects the promise, so the JavaScript caller gets a
        // rejection instead of an uncaught error.
        try {
            Activity activity = getCurrentActivity();
            int year = YearClass.get(activity);
            promise.resolve(year);
        } catch (Exception e) {
            promise.reject(e);
        }

    }

    @Override
    public String getName() {
        return "RNDeviceYearClass";
    }
}
