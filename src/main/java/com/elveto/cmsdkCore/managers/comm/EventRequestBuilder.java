/*
 * Builds a Create request carrying either one event or a batch of events. setEvent and setEvents
 * each take the target web service from the event (the first one for a batch), and getWsName falls
 * back to PlayEvent when none is set. createDescriptor prefers the single event when both are
 * present. A batch is wrapped as a JSON array under event_data_arr, with one coordinate pair for
 * the whole request.
 */
package com.elveto.cmsdkCore.managers.comm;

import android.text.TextUtils;

import com.elveto.cmsdkCore.events.Event;
import com.elveto.cmsdkCore.managers.comm.base.RequestBuilder;
import com.elveto.cmsdkCore.util.JSONBuilderUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EventRequestBuilder extends RequestBuilder {

	private String webService;

	public static final String WS = "PlayEvent";

	private Event mEvent;

	private List<Event> mEvents;

	public EventRequestBuilder setEvent(Event event) {
		this.mEvent = event;
		webService = event.getWebService();
		return this;
	}
	
	public EventRequestBuilder setEvents(List<Event> events) {
		this.mEvents = events;

		if (mEvents != null && !mEvents.isEmpty()) {
			webService = mEvents.get(0).getWebService();
		}
		
		return this;
	}

	@Override
	public Map<Object, Object> createDescriptor() {
		Map<Object, Object> descriptor = new HashMap<Object, Object>();
		// A single event supplies the whole descriptor through returnObjectMap(false), while batch
		// entries use returnObjectMap(true).
		if (mEvent != null) {
			descriptor =  mEvent.returnObjectMap(false);
		} else {
			List<Map<Object, Object>> eventsList = new ArrayList<Map<Object, Object>>();
			
			double latitude = Double.MAX_VALUE;
			double longitude = Double.MAX_VALUE;
			// With no single event and a null or empty batch, the result is an empty map.
			if (mEvents != null && !mEvents.isEmpty()) {
				// The last event with valid coordinates wins: for events at A, invalid, B, the
				// request carries B. If none are valid, the MAX_VALUE sentinels are passed on.
				for (Event event : mEvents) {
					if (Event.containsValidLatitudeLongitudeValues(event.getLatitude(), event.getLongitude())) {
						latitude = event.getLatitude();
						longitude = event.getLongitude();
					}
					eventsList.add(event.returnObjectMap(true));
				}
				descriptor.put("event_data_arr",
						JSONBuilderUtil.createJSONArray(eventsList));

				String mediaIdNs = null;
				if (!TextUtils.isEmpty(mediaIdNs)) {
					descriptor.put("media_id_ns", mediaIdNs);
				}

				Event.putLatitudeLongitudeValuesIfValid(descriptor, latitude, longitude);
			}
		}
		return descriptor;
	}

	@Override
	public String getWsName() {
		return TextUtils.isEmpty(webService) ? WS : webService;
	}

	@Override
	public String getMethod() {
		return "Create";
	}

}
