/*
 * Builds a Create or Delete request for the ConsumerTag web service from a single tag. setTag must
 * be called before createDescriptor, whose body is the tag's own object map.
 */
package com.elveto.cmsdkCore.managers.comm;

import com.elveto.cmsdkCore.managers.comm.base.RequestBuilder;
import com.elveto.cmsdkCore.tags.BaseTag;

import java.util.Map;

public class ConsumerTagRequestBuilder extends RequestBuilder {

	public static final String WS = "ConsumerTag";
	private BaseTag tag;
	private boolean toDelete;

	public ConsumerTagRequestBuilder setTag(BaseTag tag, boolean delete) {
    this.tag = tag;
	  this.toDelete = delete;
		return this;
  }

	@Override
	public Map<Object, Object> createDescriptor() {
		return tag.returnObjectMap();
	}

	@Override
	public String getWsName() {
		return WS;
	}

	@Override
	public String getMethod() {
    // The delete flag given to setTag alone picks the method.
    return toDelete ? "Delete" : "Create";
  }

}
