package com.elveto.cmsdkCore.managers.comm.base;

import com.elveto.cmsdkCore.configuration.Configuration;
import com.elveto.cmsdkCore.configuration.PersistentConfiguration;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base RequestBuilder.
 * Generate params for json request.
 *
 * @see #createCredentials()
 * @see #createDescriptor()
 */
public abstract class RequestBuilder {

    protected static final String METHOD_REGSDK = "RegisterSDK";
    protected static final String METHOD_LOGINSDK = "LoginSDK";
    protected static final String METHOD_CREATE = "Create";
    protected static final String METHOD_READTAGS = "ReadTags";
    protected static final String METHOD_READALL = "ReadAll";
    protected static final String METHOD_READ = "Read";
    protected static final String METHOD_UPDATE = "Update";
    protected static final String METHOD_DELETE = "Delete";

    /**
     * Creates credential parameter for WS Request.
     * <p>
     * <li> lc_id: Id of the lifecycle process that needs to be executed.
     * <li> timestamp: Current system timestamp.
     * <li> ws_ver: Version of Web Service if exists.
     * <li> app_ver: Version of the application if exists.
     * <li> sdk_ver: Version SDK if exists.
     * <li> partner_id: ID of the partner that created the application if exists.
     * <li> app_code: app_code
     */
    public Map<Object, Object> createCredentials() {
        // The timestamp comes from persistent configuration, not the current clock, when read
        // here.
        Map<Object, Object> credential = new HashMap<>();

        // Mandatory credentials to initiate a process.
        credential.put("lc_id", Configuration.getLCid());
        credential.put("partner_id", Configuration.getPartnerId());
        credential.put("timestamp", PersistentConfiguration.getInstance().getTimeStamp());

        credential.put("ws_ver", Configuration.getWSVersion());
        credential.put("app_ver", Configuration.getAppVersion());
        credential.put("sdk_ver", Configuration.getSdkVersion());
        credential.put("app_code", PersistentConfiguration.getInstance().getAppCode());


        return credential;
    }

    /**
     * Creates request parameters for the exact request.<br>
     * Derived representation in JSON
     */
    public Map<Object, Object> createDescriptor() {
        return new HashMap<>();
    }

    /**
     * @return decorated Ws and method (WS.method)
     */
    public String decoratedWsAndMethod() {
        // For example "Session" and "Create" give "Session.Create"; this string identifies retry
        // contexts and special requests.
        return decoratedWsAndMethod(getWsName(), getMethod());
    }

    public static String decoratedWsAndMethod(String wsName, String method) {
        return wsName + "." + method;
    }

    /**
     * Identifies whether instance of this request builder can perform "ConsumerDevice.LoginSDK" request
     */
    public boolean isConsumerLoginSdkRequest() {
        // Compared by the WS.method string, so any builder returning these names matches.
        return decoratedWsAndMethod("ConsumerDevice", METHOD_LOGINSDK).equals(decoratedWsAndMethod());
    }

    boolean isSessionCreateRequest() {
        return decoratedWsAndMethod("Session", METHOD_CREATE).equals(decoratedWsAndMethod());
    }

    /**
     * Creates JSON string that incorporates credentials and descriptor for input request parameters
     *
     * @param credentials request credentials
     * @return json request in string representation
     */
    public String createJsonRequestString(Map<Object, Object> credentials) {
        JSONArray jsonArray = new JSONArray();

        // Passed-in credentials replace the default ones entirely; they are not merged.
        if(credentials != null ) {
            JSONObject jsonCredential = new JSONObject(credentials);
            jsonArray.put(jsonCredential);
        }
        else {
            JSONObject jsonCredential = new JSONObject(createCredentials());
            jsonArray.put(jsonCredential);
        }

        // createDescriptor is called once here; in subclasses that keep a field map, each request
        // string build adds to that map again.
        JSONObject jsonDescriptor = new JSONObject(createDescriptor());
        jsonArray.put(jsonDescriptor);

        // Resulting shape: {"id":"jsonrpc","method":<method>,"params":[credentials, descriptor]}.
        // The WS name is not part of the body.
        Map<Object, Object> requestParams = new HashMap<>();
        requestParams.put("id", "jsonrpc");
        requestParams.put("method", getMethod());
        JSONObject requestParamsJson = new JSONObject(requestParams);
        try {
            // A failure here only prints the exception, and the request goes out without params.
            requestParamsJson.put("params", jsonArray);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return requestParamsJson.toString();
    }

    public boolean allowsInfiniteAttempts() {
        // Default: limited retries (7 attempts in RequestContext).
        return false;
    }

    public abstract String getMethod();

    public abstract String getWsName();
}
