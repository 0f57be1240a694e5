package com.elveto.cmsdkCore.logic.events.senders;

public class BaseEventsSendingContext {

	public enum Mode {

		/**
		 * The first trigger. getNextMode turns it into its Continue counterpart for the recursive
		 * tasks.
		 */
		CheckEvents,				// will process CONTINUE_CHECK_EVENTS if there are any more events and if there was no error from server
		ContinueCheckEvents,		// will process CONTINUE_CHECK_EVENTS if there are any more events and if there was no error from server

		FlushAllEvents,				// will flush all events
		ContinueFlushAllEvents,		// will flush all events

		/**
		 * Causes all queued events for current user to be flushed and waits for <b>any</b> error that might occur and stops flush in case of error.
		 */
		FlushAllEventsIfNoServerFailure,
		/**
		 * Causes all queued events for current user to be flushed and waits for <b>any</b> error that might occur and stops flush in case of error.
		 */
		ContinueFlushAllEventsIfNoServerFailure;

		/**
		 * Continue modes come only from getNextMode, which means the task is a follow-up to a
		 * running chain.
		 */
		public static boolean isContinueMode(Mode modeSending) {
			return modeSending ==(ContinueCheckEvents) || modeSending == (ContinueFlushAllEvents) || modeSending==ContinueFlushAllEventsIfNoServerFailure;
		}

		/**
		 * In these modes even a batch below the configured batch size is sent.
		 */
		public static boolean isFlushingAllEventsMode(Mode modeSending) {
			return modeSending==(FlushAllEvents) || modeSending==(ContinueFlushAllEvents) || modeSending==FlushAllEventsIfNoServerFailure || modeSending==ContinueFlushAllEventsIfNoServerFailure;
		}
		/**
		 * Will respect server error. If server error occurs, it will cause the further flushing of events to be stopped.
		 */
		public static boolean isRespectingServerFailure(Mode modeSending) {
			return modeSending==FlushAllEventsIfNoServerFailure || modeSending==ContinueFlushAllEventsIfNoServerFailure;
		}
	}

	public BaseEventsSendingContext(Mode modeSending, long userIdForEventsSending) {
		this.modeSending = modeSending;
		this.userId = userIdForEventsSending;
	}

	public BaseEventsSendingContext(Mode modeSending, long lastServedEventId, long userIdForEventsSending) {
		this.modeSending = modeSending;
		this.lastEventSendId = lastServedEventId;
		this.userId = userIdForEventsSending;
	}

	public Mode modeSending;

	public long userId;

	/**
	 * The default of -1 means the first fetch has no starting event id.
	 */
	public long lastEventSendId = -1L;

	/**
	 * Maps each starting mode to its Continue form. Continue modes map to themselves.
	 */
	public Mode getNextMode() {

		Mode nextModeSending = this.modeSending;

		if(this.modeSending == Mode.CheckEvents) {

			nextModeSending = Mode.ContinueCheckEvents;

		} else if(this.modeSending == Mode.FlushAllEvents) {

			nextModeSending = Mode.ContinueFlushAllEvents;
		} else if (this.modeSending==Mode.FlushAllEventsIfNoServerFailure) {
			nextModeSending = Mode.ContinueFlushAllEventsIfNoServerFailure;
		}

		return nextModeSending;
	}
}
