package com.elveto.cmsdkCore.managers.comm;

import com.elveto.cmsdkCore.managers.comm.base.RequestBuilder;

/**
 * Names the MediaTag ReadTags request; the descriptor comes from the base class, since this class
 * does not override it.
 */
public class MediaTagReadRegisteredTagsRequestBuilder extends RequestBuilder {

	@Override
	public String getWsName() {

		return "MediaTag";

	}

	@Override
	public String getMethod() {

		return "ReadTags";

	}

}
