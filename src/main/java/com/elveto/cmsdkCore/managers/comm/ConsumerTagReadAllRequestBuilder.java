/*
 * Builds the ReadAll request for the ConsumerTag web service, optionally narrowed to a list of tag
 * names.
 */
package com.elveto.cmsdkCore.managers.comm;

import com.elveto.cmsdkCore.managers.comm.base.RequestBuilder;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;

public class ConsumerTagReadAllRequestBuilder extends RequestBuilder {

	private List<String> tags;

	public ConsumerTagReadAllRequestBuilder(List<String> tags) {
		this.tags = tags;
	}

	@Override
	public String getWsName() {
		return "ConsumerTag";
	}

	@Override
	public String getMethod() {
		return "ReadAll";
	}

	@Override
	public Map<Object, Object> createDescriptor() {
		final Map<Object, Object> descriptor = new HashMap<>();
		// A null or empty list leaves the descriptor empty, so no filter is sent; otherwise the
		// names go as a JSON array under tags.
		if (tags != null && !tags.isEmpty()) {
			descriptor.put("tags", new JSONArray(tags));
		}
		return descriptor;
	}
}
