/*
 * Builds the parameter map for the ConsumerDevice.RegisterSDK call, which the base class wraps
 * with credentials into a JSON-RPC request string. A constructor stores the username and seeds the
 * consumer and device extra-data objects, either from a JSON string or from maps. createDescriptor
 * then adds app, SDK, hardware-id and OS fields to that same map and enriches the device extra
 * data with storage, model and IMEI values, so each call mutates and returns one shared map.
 * Because allowsInfiniteAttempts returns true, the request context made for it has no attempt
 * limit.
 */
package com.elveto.cmsdkCore.managers.comm;

import android.os.Build;
import android.text.TextUtils;

import com.elveto.cmsdkCore.configuration.Configuration;
import com.elveto.cmsdkCore.configuration.PersistentConfiguration;
import com.elveto.cmsdkCore.managers.comm.base.RequestBuilder;
import com.elveto.cmsdkCore.util.Utils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Request builder for ConsumerDevice.RegisterSDK.
 * The response body contains keys like "new_consumer", "existing_device", "device_id",
 * "consumer_id", "session_id" and "passkey".
 **/
public class RegisterSDKRequestBuilder extends RequestBuilder {

    /**
     * Web-service name returned by getWsName; joined with the method it forms
     * "ConsumerDevice.RegisterSDK".
     */
    public  static final String WS = "ConsumerDevice";

    private static final String MODEL_NAME_KEY = "_model";

    private static final String DEVICE_MODEL_NAME_KEY = "device_model_name";
    private static final String DEVICE_OS_KEY = "device_os";
    private static final String DEVICE_OS_DESCRIPTION_KEY = "device_os_description";

    private static final String SIGNUP_FIELDS_KEY = "signup_fields";

    private static final String SDK_VER_KEY = "sdk_ver";
    private static final String APP_CODE_KEY = "app_code";
    private static final String APP_VER_KEY = "app_ver";

    private static final String USERNAME_KEY = "username";
    private static final String HARDWARE_ID_KEY = "hardware_id";
    private static final String DEVICE_EXTRA_DATA = "device_extra_data";
    private static final String EXTRA_DATA = "consumer_extra_data";

    private static final String SET_ID_KEY = "set_id";

    private static final String HARDWARE_ID_TYPE_KEY = "hardware_id_type";

    public static final String ACTIVATION_CODE_KEY = "activation_code";
    public static final String CONSUMER_ID_KEY = "consumer_id";
    public static final String DEVICE_ID_KEY = "device_id";

    public static final String CLIENT_FUNCTIONALITIES_KEY = "client_functionalities";
    public static final String CLIENT_RIGHTS_KEY = "client_rights";
    public static final String ENCRYPTION_KEY = "encryption";

    public static final String HOUSEHOLD_ID_KEY = "household_id";
    public static final String PASSKEY_KEY = "passkey";
    public static final String SESSION_ID_KEY = "session_id";
    public static final String LIMITED_FREE_MODE_KEY = "limited_free_mode";
    public static final String EXISTING_DEVICE_KEY = "existing_device";
    public static final String NEW_CONSUMER_KEY = "new_consumer";

    public static final String COUPON_CONTENT_KEY = "coupon_content";
    public static final String COUPON_MESSAGE_KEY = "coupon_message";


    // descriptor params
    private String username;
    /**
     * Kept across calls: constructors fill the two extra-data entries and createDescriptor
     * overwrites the other keys each time, so a second call returns the same instance with
     * refreshed values.
     */
    private HashMap<Object, Object> descriptor = new HashMap();

    public RegisterSDKRequestBuilder(String username, String json, Map<?, ?> extra) {
        this.username = username;
        try {
            // new JSONObject(String) throws JSONException on unparseable text; the catch then
            // skips both puts, leaving no consumer extra data and letting createDescriptor supply
            // an empty device extra object.
            descriptor.put(EXTRA_DATA, json != null ? new JSONObject(json) : new JSONObject());
            descriptor.put(DEVICE_EXTRA_DATA, extra != null ? new JSONObject(extra) : new JSONObject());
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Map-based variant; JSONObject(Map) needs no try block here, and null maps become empty
     * objects.
     */
    public RegisterSDKRequestBuilder(String username, Map<?, ?> defaultProperties, Map<?, ?> deviceSpecificProperties) {
        this.username = username;
        descriptor.put(EXTRA_DATA, defaultProperties != null ? new JSONObject(defaultProperties) : new JSONObject());
        descriptor.put(DEVICE_EXTRA_DATA, deviceSpecificProperties != null ? new JSONObject(deviceSpecificProperties) : new JSONObject());
    }


    @Override
    public Map<Object, Object> createDescriptor() {
        descriptor.put(APP_CODE_KEY, PersistentConfiguration.getInstance().getAppCode());
        descriptor.put(APP_VER_KEY, Configuration.getAppVersion());
        descriptor.put(SDK_VER_KEY, Configuration.getSdkVersion());
        descriptor.put(HARDWARE_ID_KEY, this.username);

        String externalUsername = PersistentConfiguration.getInstance().getExternalSilentUsername();
        // With username "a" and external name "b", username "b" is added and the hardware id stays
        // "a"; when the names match or the external name is empty, no username key is put.
        if (!TextUtils.isEmpty(externalUsername) && !externalUsername.equals(this.username)) {
            descriptor.put(USERNAME_KEY, externalUsername);
        }
        // Matching names mark the hardware id as a code; otherwise the stored hardware-id type is
        // sent.
        if (!TextUtils.isEmpty(externalUsername) && externalUsername.equals(this.username)) {
            descriptor.put(HARDWARE_ID_TYPE_KEY, "code");
        } else {
            descriptor.put(HARDWARE_ID_TYPE_KEY, PersistentConfiguration.getInstance().getHardwareIDType());
        }

        descriptor.put(DEVICE_MODEL_NAME_KEY, Configuration.getDeviceModelName());
        descriptor.put(DEVICE_OS_KEY, Configuration.getDeviceOS());
        descriptor.put(DEVICE_OS_DESCRIPTION_KEY, Configuration.getDeviceOSVersion());

        // Falls back to a fresh object when the constructor's parse failed and left no JSONObject
        // under this key.
        Object deviceExtra = descriptor.get(DEVICE_EXTRA_DATA);
        JSONObject jDeviceExtra = deviceExtra instanceof JSONObject
                ? (JSONObject) deviceExtra
                : new JSONObject();
        try
        {
            //add storage data:
            jDeviceExtra.put("_available_storage_mb", String.valueOf(Utils.getAvailableSpaceInMB()));
            // Storage sizes are sent as strings, so a value of 2048 becomes "2048".
            jDeviceExtra.put("_total_storage_mb", String.valueOf(Utils.getTotalSpaceInMB()));

            jDeviceExtra.put(MODEL_NAME_KEY, Build.MODEL);

            String imei = Configuration.getImei();
            // The IMEI is added only when present, so an empty value leaves the key out.
            if (!TextUtils.isEmpty(imei))
            {
                jDeviceExtra.put("_imei", imei);
            }
            // Storing again is required when a fresh object was built above; otherwise it puts
            // back the same reference.
            descriptor.put(DEVICE_EXTRA_DATA, jDeviceExtra);
        }catch (JSONException e)
        {
            e.printStackTrace();
        }

        return descriptor;
    }

    @Override
    public String getMethod() {
        return METHOD_REGSDK;
    }

    @Override
    public String getWsName() {
        return WS;
    }

    /**
     * True makes RequestContextFactory create a context with maxAttempts -1, for which
     * incrementAndCheckIfExceedsMaxAttempts returns false on every attempt, so retries never stop;
     * the delay doubles from 5 seconds and is capped at 320 seconds.
     */
    @Override
    public boolean allowsInfiniteAttempts() {
        return true;
    }
}
