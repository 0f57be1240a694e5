/*
 * Sends named events with JSON payloads from native code to JS listeners.
 */
package com.telrorix.shield.events;

import com.facebook.react.bridge.ReactContext;
import com.facebook.react.modules.core.DeviceEventManagerModule;

/**
 * Sends an event with a JSON payload to JavaScript.
 */
public class EventEmitter {

    public void dispatch(ReactContext context, String event, String payload) {
        // Emits the payload as one string, so JS receives JSON text, not an object.
        context.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit(event, payload);
    }
}
