/*
 * Builds the Session.Create parameters that authenticate a device session. The constructor
 * captures device id, passkey, consumer id and an optional app-code override; createDescriptor
 * fills a map held by the instance with those, partner and version data, and a hardware id
 * obtained from SignupManager. Being Session.Create, it is the one request RequestHolder still
 * runs while the pipeline is blocked on retries, and it retries without limit.
 */
package com.elveto.cmsdkCore.managers.comm;

import android.text.TextUtils;

import com.elveto.cmsdkCore.configuration.Configuration;
import com.elveto.cmsdkCore.configuration.PersistentConfiguration;
import com.elveto.cmsdkCore.managers.access.SignupManager;
import com.elveto.cmsdkCore.managers.comm.base.RequestBuilder;

import java.util.HashMap;
import java.util.Map;

/**
 * Session.Create
 * <p>
 * This method is used for creating an authenticated Session.
 *
 * @see #createDescriptor()
 */
public class SessionCreateRequestBuilder extends RequestBuilder {


    public static final String WS = "Session";

    private String deviceID;
    private String passkey;
    private String username;
    private String password;
    private long consumerID;
    /**
     * Selects the credential pair: 0 sends username and password, any other value, including the
     * default 1, sends passkey and consumer id.
     */
    private int option = 1;
    private String appCodeForOverride = null;
    private Map<Object, Object> descriptor = new HashMap<>();

    public SessionCreateRequestBuilder(String deviceID, String passkey, long consumerID,
                                       String appCodeForOverride) {
        this.deviceID = deviceID;
        this.passkey = passkey;
        this.consumerID = consumerID;
        this.appCodeForOverride = appCodeForOverride;
    }

    @Override
    public Map<Object, Object> createDescriptor() {
        if (option == 0) {
            descriptor.put("username", username);
            descriptor.put("password", password);
        } else {
            descriptor.put("passkey", passkey);
            descriptor.put("consumer_id", consumerID);
        }
        descriptor.put("device_id", deviceID);
        descriptor.put("partner_id", Configuration.getPartnerId());
        // A null or empty override falls back to the stored app code.
        descriptor.put("app_code", TextUtils.isEmpty(appCodeForOverride) ? PersistentConfiguration.getInstance().getAppCode() : appCodeForOverride);
        descriptor.put("app_ver", Configuration.getAppVersion());
        descriptor.put("sdk_ver", Configuration.getSdkVersion());

        // The hardware id comes from SignupManager, not from the constructor arguments.
        String fixedSilentUsername = SignupManager.getInstance().getSilentUsernameForRegistration();

        descriptor.put("hardware_id", fixedSilentUsername);

       return descriptor;
    }

    @Override
    public String getMethod() {
        return METHOD_CREATE;
    }

    @Override
    public String getWsName() {
        return WS;
    }

    @Override
    public boolean allowsInfiniteAttempts() {
        return true;
    }
}
