/*
 * Builds the Read request for the ConsumptionState web service for one media item, identified by
 * id and content kind and layered on the base descriptor.
 */
package com.elveto.cmsdkCore.managers.comm;

import com.elveto.cmsdkCore.CMSDKTypes;
import com.elveto.cmsdkCore.managers.comm.base.RequestBuilder;

import java.util.Map;

public class ConsumptionStateReadRequestBuilder extends RequestBuilder {
	
	public static final String WS = "ConsumptionState";

	private String mediaId;
	protected String mediaKind;

	@Override
	public String getMethod() {
		return "Read";
	}

	public ConsumptionStateReadRequestBuilder(String mediaId,
			CMSDKTypes.ContentType contentType) {
		this.mediaId = mediaId;
		// The content type is kept as its string form, or as null when absent so that the field is
		// left out.
		mediaKind = contentType != null ? contentType.toString() : null;
	}

	@Override
	public Map<Object, Object> createDescriptor() {
		Map<Object, Object> descriptor = super.createDescriptor();

		// Unlike builders that fall back to a new map, this one returns null when the base
		// descriptor is null, and no media fields are added.
		if(descriptor == null){
			return null;
		}

		if (mediaId != null) {
			descriptor.put("media_id", mediaId);
		}
		if (mediaKind != null) {
			descriptor.put("media_kind", mediaKind);
		}
		return descriptor;
	}

	@Override
	public String getWsName() {
		return WS;
	}

}
