/*
 * Builds the Read request for the PartnerAppConfig web service, asking for the app_theme config of
 * the configured partner. The one throttling flag both adds request_throttling to the descriptor
 * and decides whether unlimited attempts are allowed.
 */
package com.elveto.cmsdkCore.managers.comm;

import com.elveto.cmsdkCore.configuration.Configuration;
import com.elveto.cmsdkCore.managers.comm.base.RequestBuilder;

import java.util.HashMap;
import java.util.Map;

public class PartnerAppConfigRequestBuilder extends RequestBuilder {

	public static final String WS = "PartnerAppConfig";

	private boolean requestThrottling;

	public PartnerAppConfigRequestBuilder(boolean requestThrottling) {
		this.requestThrottling = requestThrottling;
	}

	@Override
	public String getWsName() {
		return WS;
	}

	@Override
	public String getMethod() {
		return "Read";
	}

	@Override
	public Map<Object, Object> createDescriptor() {
		Map<Object, Object> descriptor = super.createDescriptor();
		// Starts from an empty map when the base supplies none.
		if (descriptor == null) {
			descriptor = new HashMap<>();
		}
		descriptor.put("partner_id", Configuration.getPartnerId());
		descriptor.put("config_type", "app_theme");
		if (requestThrottling) {
			// Send request_throttling parameter
			descriptor.put("request_throttling", "true");
		}
		return descriptor;
	}

	@Override
	public boolean allowsInfiniteAttempts() {
		// Attempts are unlimited only for throttled requests.
		return requestThrottling;
	}
}
