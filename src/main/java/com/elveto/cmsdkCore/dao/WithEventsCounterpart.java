package com.elveto.cmsdkCore.dao;

import com.elveto.cmsdkCore.events.Event;

/**
 * Internal interface needed for
 * {@link com.elveto.cmsdkCore.dao.DbNotificationEvent} to be converted to
 * {@link com.elveto.cmsdkCore.events.Event}
 */
public interface WithEventsCounterpart {

	/**
	 * Builds the matching Event from this stored row.
	 */
	Event getEventCopy();

}
