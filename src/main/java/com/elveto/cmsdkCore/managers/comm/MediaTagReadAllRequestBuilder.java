/*
 * Builds the ReadAll request for the MediaTag web service, listing the media items to look up and
 * optionally filtering by tag names. Each MediaItemHolder becomes a small map of media_id and
 * media_kind, and the list is turned into a JSON array through JSONBuilderUtil.
 */
package com.elveto.cmsdkCore.managers.comm;

import com.elveto.cmsdkCore.managers.comm.base.RequestBuilder;
import com.elveto.cmsdkCore.tags.MediaItemHolder;
import com.elveto.cmsdkCore.util.JSONBuilderUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;

public class MediaTagReadAllRequestBuilder extends RequestBuilder {

	private List<String> tagsFilter;

	private List<MediaItemHolder> mediaItemHolders;

	public MediaTagReadAllRequestBuilder(List<MediaItemHolder> mediaUids, List<String> tagsFilter) {
		this.tagsFilter = tagsFilter;
		this.mediaItemHolders = mediaUids;
	}

	@Override
	public String getWsName() {
		return "MediaTag";
	}

	@Override
	public String getMethod() {
		return "ReadAll";
	}

	@Override
	public Map<Object, Object> createDescriptor() {
		final Map<Object, Object> descriptor = new HashMap<>();
		// The tags key is left out when the filter is null or empty.
		if (tagsFilter != null && !tagsFilter.isEmpty()) {
			descriptor.put("tags", new JSONArray(tagsFilter));
		}
		List<Map<Object, Object>> mediaList = new ArrayList<Map<Object, Object>>();

		// A null holder list still sends media_list, as an empty array.
		if (mediaItemHolders != null) {
			for (MediaItemHolder itemHolder : mediaItemHolders) {
				Map<Object, Object> mediaMap = new HashMap<>();
				mediaMap.put("media_id", itemHolder.getMediaId());
				// Each holder needs a content type here, since its string form is taken directly.
				mediaMap.put("media_kind", itemHolder.getContentType().toString());
				mediaList.add(mediaMap);
			}
		}

		descriptor.put("media_list",
				JSONBuilderUtil.createJSONArray(mediaList));
		
		return descriptor;
	}
	
}
