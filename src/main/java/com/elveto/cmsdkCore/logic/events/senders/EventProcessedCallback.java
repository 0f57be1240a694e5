package com.elveto.cmsdkCore.logic.events.senders;

import com.elveto.cmsdkCore.events.Event;

import java.util.List;

public interface EventProcessedCallback {

	enum EventProcessResponseResult {
		Unknown,
		KeepInDb,

		/**
		 * In case of server error the event send will be stopped for the current user unless explicitly told to continue with send-flush actions.
		 */
		KeepInDbOnServerFailure,
		/**
		 * After a DeleteFromDb result, the sender keeps fetching batches for the user.
		 */
		DeleteFromDb
	}

	enum EventFlushResult {
		NoConnection,
		Success,
		ServerError,
		/**
		 * Any response code other than 200 that is not in the 5xx range, for example 404.
		 */
		ResultError
	}

	void onEventsProcessed(List<Event> events, EventProcessResponseResult responseResult, BaseEventsSendingContext sC);
}
