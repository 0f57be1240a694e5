/*
 * Builds the Read request for one MediaTag tag, paged either by offset and limit or by a date
 * range, with a sort order. Each constructor sets up one mode. createDescriptor checks the dates
 * first, so any date suppresses paging.
 */
package com.elveto.cmsdkCore.managers.comm;

import com.elveto.cmsdkCore.configuration.PersistentConfiguration;
import com.elveto.cmsdkCore.managers.comm.base.RequestBuilder;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class MediaTagReadRequestBuilder extends RequestBuilder {

	private String tagName;
	private int offset = 0;
	/**
	 * A limit of zero or less means no limit is sent.
	 */
	private int limit = -1;
	private boolean descendingOrder = true;
	private Date dateStart;
	private Date dateEnd;
	
	public MediaTagReadRequestBuilder(String tagName,  int offset, int limit, boolean descendingOrder){
		this.tagName = tagName;
		this.offset =  offset;
		this.limit = limit;
		this.descendingOrder = descendingOrder;
	}

	public MediaTagReadRequestBuilder(String tagName, Date dateStart, Date dateEnd, boolean descendingOrder) {
		this.tagName = tagName;
		this.dateStart = dateStart;
		this.dateEnd = dateEnd;
		this.descendingOrder = descendingOrder;
	}
	
	@Override
	public Map<Object, Object> createDescriptor() {
		
		final Map<Object, Object> descriptor = new HashMap<>();
		descriptor.put("tag", tagName);
		// With a date range the paging fields are never sent. Either end may be open, in which
		// case only the start or end stamp is sent.
		if (dateStart != null || dateEnd != null) {
			if (dateStart != null) {
				descriptor.put("start_datetime",
						PersistentConfiguration.getInstance()
								.buildTimeStamp(dateStart));
			}
			if (dateEnd != null) {
				descriptor.put("end_datetime", PersistentConfiguration
						.getInstance().buildTimeStamp(dateEnd));
			}
		} else {
			// Paging is sent unless the offset is negative and the limit is not positive, and a
			// negative offset is clamped to zero. For example, offset -5 with limit 20 sends
			// offset 0 and limit 20, while offset 10 with limit -1 sends only offset 10.
			if (offset >= 0 || limit > 0) {
				descriptor.put("offset", Math.max(offset, 0));
				if (limit > 0) {
					descriptor.put("limit", limit);
				}
			}
		}
		descriptor.put("order", descendingOrder ? "desc" : "asc");
		return descriptor;
	}

	@Override
	public String getWsName() {
		return "MediaTag";
	}

	@Override
	public String getMethod() {
		return "Read";
	}
	
	
}
