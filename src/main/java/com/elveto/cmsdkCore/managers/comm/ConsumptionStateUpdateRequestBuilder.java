/*
 * Supplies a caller-prepared descriptor unchanged as an Update to the ConsumptionState web
 * service, overriding the descriptor, service and method of the EventRequestBuilder parent.
 */
package com.elveto.cmsdkCore.managers.comm;

import java.util.Map;

public class ConsumptionStateUpdateRequestBuilder extends EventRequestBuilder{
	
	public static final String WS = "ConsumptionState";

	private Map<Object, Object> descriptor;
	
	@Override
	public String getMethod() {
		return "Update";
	}
	
	public ConsumptionStateUpdateRequestBuilder(Map<Object, Object> descriptor){
		this.descriptor = descriptor;
	}

	@Override
	public Map<Object, Object> createDescriptor() {
		return descriptor;
	}

	@Override
	public String getWsName() {
		return WS;
	}

}
