/*
 * Builds the Consumer.Update parameters that attach extra data to a consumer, starting from the
 * base class's empty descriptor map.
 */
package com.elveto.cmsdkCore.managers.comm;

import com.elveto.cmsdkCore.managers.comm.base.RequestBuilder;

import java.util.Map;

import org.json.JSONObject;

/**
 * Consumer.Update(consumer_id, extra_data)
 *
 * Sends the additional information (extra_data) linked to the Consumer.
 */
public class UpdateUserExtraDataRequestBuilder extends RequestBuilder {

    public static final String WS = "Consumer";

    private Map<String, String> extraData;

    /**
     * The map is kept by reference and read only when createDescriptor runs.
     */
    public UpdateUserExtraDataRequestBuilder(Map<String, String> extraData) {
        this.extraData = extraData;
    }

    @Override
    public Map<Object, Object> createDescriptor() {
        Map<Object, Object> descriptor = super.createDescriptor();

        descriptor.put("consumer_id", "1");

        // A null or empty map sends no extra_data key; otherwise its entries become one JSON
        // object.
        if (extraData != null && !extraData.isEmpty()) {
                descriptor.put("extra_data", new JSONObject(extraData));
        }

        return descriptor;
    }

    @Override
    public String getMethod() {
        return METHOD_UPDATE;
    }

    @Override
    public String getWsName() {
        return WS;
    }

}
