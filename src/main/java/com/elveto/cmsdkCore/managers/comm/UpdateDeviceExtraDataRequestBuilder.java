/*
 * Builds Device.Create parameters that send the device description and optional extra data for a
 * hardware id. Each createDescriptor call makes a new map holding app code, hardware id and its
 * type, model and OS fields and the client type, plus the extra data as a JSON object. Without an
 * allowsInfiniteAttempts override it gets the base default of false, so its request context stops
 * after 7 attempts.
 */
package com.elveto.cmsdkCore.managers.comm;

import android.text.TextUtils;

import com.elveto.cmsdkCore.configuration.Configuration;
import com.elveto.cmsdkCore.configuration.PersistentConfiguration;
import com.elveto.cmsdkCore.managers.comm.base.RequestBuilder;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Device.Create(app_code, hardware_id, extra_data)
 *
 * Sends the device description together with the additional information (extra_data) linked to the Device.
 */
public class UpdateDeviceExtraDataRequestBuilder extends RequestBuilder {

    public static final String WS = "Device";
    private static final String CLIENT_TYPE_KEY = "client_type";
    private static final String APP_CODE_KEY = "app_code";
    private static final String HARDWARE_ID_KEY = "hardware_id";
    private static final String HARDWARE_ID_TYPE_KEY = "hardware_id_type";
    private static final String DEVICE_MODEL_NAME_KEY = "device_model_name";
    private static final String DEVICE_OS_KEY = "device_os";
    private static final String DEVICE_OS_DESCRIPTION_KEY = "device_os_description";

    private String id;
    /**
     * May be null or empty; either case omits extra_data from the request.
     */
    private Map<String, String> extraData;



    public UpdateDeviceExtraDataRequestBuilder(String externalDeviceId, Map<String, String> extraData) {
        this.id = externalDeviceId;
        this.extraData = extraData;
    }

    @Override
    public Map<Object, Object> createDescriptor() {
        // A fresh map per call, so repeated calls during retries share no state.
        Map<Object, Object> params = new HashMap<>();

        params.put(APP_CODE_KEY,PersistentConfiguration.getInstance().getAppCode());
        params.put(HARDWARE_ID_KEY,id);

        String externalSilentUsername = PersistentConfiguration.getInstance().getExternalSilentUsername();
        // When the id equals the stored external silent username the type is "code"; otherwise the
        // configured hardware-id type is sent, the same rule RegisterSDKRequestBuilder applies.
        if (!TextUtils.isEmpty(externalSilentUsername) && externalSilentUsername.equals(id)) {
            params.put(HARDWARE_ID_TYPE_KEY,"code");
        } else {
            params.put(HARDWARE_ID_TYPE_KEY,PersistentConfiguration.getInstance().getHardwareIDType());
        }

        params.put(DEVICE_MODEL_NAME_KEY, Configuration.getDeviceModelName());
        params.put(DEVICE_OS_KEY, Configuration.getDeviceOS());
        params.put(DEVICE_OS_DESCRIPTION_KEY, Configuration.getDeviceOSVersion());
        params.put(CLIENT_TYPE_KEY, "full");
        if (extraData != null && !extraData.isEmpty()) {
                params.put("extra_data", new JSONObject(extraData));

        }
        return params;
    }

    @Override
    public String getMethod() {
        return METHOD_CREATE;
    }

    @Override
    public String getWsName() {
        return WS;
    }

}
