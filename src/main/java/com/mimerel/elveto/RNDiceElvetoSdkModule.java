/*
 * Exposes the CMSDKCoreManager from DiceElvetoSdk to React Native JavaScript as the module
 * RNDiceElvetoSdk, turning calls into app events, media events and user changes. The constructor
 * fetches the shared manager once and keeps it in instance. If that fails, instance stays null and
 * each event and user method does nothing, except setUser, which rejects its promise.
 * convertToHashMap flattens ReadableMap arguments into string-valued maps before they reach the
 * manager, and media types arrive as the ints published by getConstants.
 */
package com.mimerel.elveto;

import android.util.Log;

import com.elveto.cmsdkCore.CMSDKTypes;
import com.elveto.cmsdkCore.events.AppEvent;
import com.elveto.cmsdkCore.events.MediaEvent;
import com.elveto.cmsdkCore.managers.CMSDKCoreManager;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class RNDiceElvetoSdkModule extends ReactContextBaseJavaModule {

    private static final String TAG = "RNDiceElveTo";
    /**
     * Null when the core manager could not be obtained; each bridge method checks it before use.
     */
    private CMSDKCoreManager instance = null;

    @Override
    public String getName() {
        return "RNDiceElvetoSdk";
    }

    public RNDiceElvetoSdkModule(ReactApplicationContext reactContext) {
        super(reactContext);
        // Any exception from setting up the SDK is caught here, so building the module never
        // fails. The error goes to Log.e and the module runs with no manager.
        try {
            instance = DiceElvetoSdk.getCoreManager(reactContext.getApplicationContext());
        } catch (Exception e) {
            instance = null;
            Log.e(TAG, e.getMessage(), e);
        }
    }

    @Override
    public Map<String, Object> getConstants() {
        // These values must match RNDiceElvetoSdkMediaType. JavaScript sends them back as
        // mediaType, and getEnum maps them.
        final Map<String, Object> constants = new HashMap<String, Object>() {
            {
                put("diceElvetoSdkMediaTypeVideo", RNDiceElvetoSdkMediaType.RNDiceElvetoSdkMediaTypeVideo.getValue());
                put("diceElvetoSdkMediaTypeFilm", RNDiceElvetoSdkMediaType.RNDiceElvetoSdkMediaTypeFilm.getValue());
                put("diceElvetoSdkMediaTypeTrack", RNDiceElvetoSdkMediaType.RNDiceElvetoSdkMediaTypeTrack.getValue());
                put("diceElvetoSdkMediaTypeArtist", RNDiceElvetoSdkMediaType.RNDiceElvetoSdkMediaTypeArtist.getValue());
                put("diceElvetoSdkMediaTypeEbook", RNDiceElvetoSdkMediaType.RNDiceElvetoSdkMediaTypeEbook.getValue());
            }
        };

        return constants;
    }

    @ReactMethod
    public void reportAppEventWithType(String type, ReadableMap tags) {
        if (instance != null) {
            AppEvent event = new AppEvent(type, convertToHashMap(tags));
            instance.reportEvent(event);
        }
    }

    @ReactMethod
    public void reportMediaEventWithID(String type, Integer mediaType, String contentId, ReadableMap tags) {
        // A null mediaType drops the event entirely, while an unknown number is still reported as
        // video through getEnum.
        if (instance != null && mediaType != null) {
            CMSDKTypes.ContentType streamMediaType = CMSDKTypes.ContentType.video;
            RNDiceElvetoSdkMediaType elvetoSdkMediaType = RNDiceElvetoSdkMediaType.getEnum(mediaType);
            // Maps the bridge enum onto the SDK's ContentType; for example, mediaType 2 gives
            // RNDiceElvetoSdkMediaTypeTrack and so ContentType.track.
            switch (elvetoSdkMediaType) {
                case RNDiceElvetoSdkMediaTypeArtist:
                    streamMediaType = CMSDKTypes.ContentType.artist;
                    break;
                case RNDiceElvetoSdkMediaTypeEbook:
                    streamMediaType = CMSDKTypes.ContentType.ebook;
                    break;
                case RNDiceElvetoSdkMediaTypeFilm:
                    streamMediaType = CMSDKTypes.ContentType.film;
                    break;
                case RNDiceElvetoSdkMediaTypeTrack:
                    streamMediaType = CMSDKTypes.ContentType.track;
                    break;
                case RNDiceElvetoSdkMediaTypeVideo:
                    streamMediaType = CMSDKTypes.ContentType.video;
                    break;
                default:
                    streamMediaType = CMSDKTypes.ContentType.video;
                    break;
            }

            // contentId and type pass through unchanged; tags become an empty map when null or
            // when conversion fails at once.
            MediaEvent event = new MediaEvent(contentId, streamMediaType, type, convertToHashMap(tags));
            instance.reportEvent(event);
        }
    }

    @ReactMethod
    public void setUser(String userId, String userType, ReadableMap appDate, Boolean reportEvent, Promise promise) {
        // The promise is rejected when instance is null. Otherwise only CMSDKInvalidStateException
        // is turned into a rejection.
        if (instance != null) {
            try {
                instance.setUser(userId, userType, convertToMap(appDate), reportEvent);
                promise.resolve(null);
            } catch (CMSDKTypes.CMSDKInvalidStateException e) {
                Log.e(TAG, e.getMessage(), e);
                promise.reject("Failure", e.getMessage());
            }
        } else {
            promise.reject("Failure", "Core manager is not initialized");
        }
    }

    @ReactMethod
    public void unsetUser() {
        // Without a manager, unsetUser and setSilentUser do nothing and return nothing to
        // JavaScript.
        if (instance != null) {
            instance.unsetUser();
        }
    }

    @ReactMethod
    public void setSilentUser(String userId) {
        if (instance != null) {
            instance.setSilentUser(userId);
        }
    }

    /**
     * Gives setUser a Map-typed argument; it returns the same HashMap that convertToHashMap
     * builds.
     */
    private static Map<String, String> convertToMap(ReadableMap value) {
        return convertToHashMap(value);
    }

    private static HashMap<String, String> convertToHashMap(ReadableMap value) {
        HashMap<String, String> tagsMap = new HashMap<>();

        // A null map gives an empty, non-null result, so callers can pass it straight to the SDK.
        if (value != null) {
            try {
                HashMap<String, Object> map = value.toHashMap();

                Set<Map.Entry<String, Object>> entrySet = map.entrySet();
                for (Map.Entry<String, Object> entry : entrySet) {
                    // Each value is stored as its toString, so nested maps and arrays become their
                    // string form. A null value throws here, and the catch then keeps only the
                    // entries copied before it, in the map's iteration order.
                    tagsMap.put(entry.getKey(), entry.getValue().toString());
                }
            } catch (Exception e) {
                Log.e(TAG, e.getMessage(), e);
            }
        }

        return tagsMap;
    }
}
