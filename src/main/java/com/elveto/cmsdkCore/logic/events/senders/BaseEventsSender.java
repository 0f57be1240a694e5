/*
 * Queues events in the local database per user and sends them to the server in batches, running at
 * most one send chain per user. reportEvents saves incoming events. If the device is online, the
 * user has no running chain and no recorded server failure, it schedules a CheckEvents task on the
 * serial AsyncTask executor. Each task fetches a batch, marks the user and the batch's row ids as
 * in processing, and enqueues a request. The response handler calls onEventsProcessed, which
 * records the per-user result and schedules the next task in the matching continue mode until a
 * batch comes back empty or short or the server fails. objSync guards the in-processing id lists
 * and objSyncLastResults guards the last result per user.
 */
package com.elveto.cmsdkCore.logic.events.senders;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.LongSparseArray;

import com.elveto.cmsdkCore.configuration.Configuration;
import com.elveto.cmsdkCore.configuration.PersistentConfiguration;
import com.elveto.cmsdkCore.dao.DbUserEntry;
import com.elveto.cmsdkCore.dao.WithEventsCounterpart;
import com.elveto.cmsdkCore.db.CMSDKDatabaseFetcher;
import com.elveto.cmsdkCore.db.Itemable;
import com.elveto.cmsdkCore.events.Event;
import com.elveto.cmsdkCore.logic.reporting.ReportingBroadcastReceiver;
import com.elveto.cmsdkCore.managers.access.SignupManager;
import com.elveto.cmsdkCore.managers.comm.EventRequestBuilder;
import com.elveto.cmsdkCore.managers.comm.base.RequestHolderFactory;
import com.elveto.cmsdkCore.managers.comm.base.RequestsPipelineManager;
import com.elveto.cmsdkCore.util.Logger;
import com.elveto.cmsdkCore.util.Utils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class BaseEventsSender implements EventProcessedCallback {

	/**
	 * Extra-data keys written onto each event by addUserSpecificExtra.
	 */
	public static final String EXTRA_PROFILE = "_household_profile";
	public static final String EXTRA_IS_CHILD_PROFILE = "_is_child_profile";

	private static final String TAG = "BaseEventsSender";
	/**
	 * Example row of the event table; it selects the table for the capacity check and the batch
	 * fetch, and names the log tag.
	 */
	private Itemable itemableExample;
	private final Object objSync = new Object();
	/**
	 * Row ids of events already put into an outgoing request and not yet answered. They are filled
	 * in processBatchOfEvents, removed per batch in onEventsProcessed and handed to the fetcher on
	 * every batch fetch; guarded by objSync.
	 */
	private List<Long> mEventsIdsInProcessing = new ArrayList<Long>();
	/**
	 * User ids whose send chain is running. While a user is listed, new events are only stored and
	 * a fresh non-continue task skips that user; guarded by objSync.
	 */
	private List<Long> mUserIdsInProcessing = new ArrayList<Long>();

	private final Object objSyncLastResults = new Object();
	/**
	 * Last response result per user id, overwritten after each response. A KeepInDbOnServerFailure
	 * entry stops reportEvents from starting a chain and blocks the IfNoServerFailure modes until
	 * a later response replaces it.
	 */
	private LongSparseArray<EventProcessResponseResult> lastEventProcessedResultsPerUserId = new LongSparseArray<EventProcessedCallback.EventProcessResponseResult>();

	private Context context;

	public BaseEventsSender(Context context, Itemable exampleItem) {
		this.context = context;
		this.itemableExample = exampleItem;
	}

	/**
	 * Wraps the single event in a list so it goes through the same checks as reportEvents.
	 */
	public void reportEvent(Event event, DbUserEntry userEntry) {

		List<Event> eventsList = new ArrayList<Event>();
		eventsList.add(event);

		reportEvents(eventsList, userEntry);
	}

	/**
	 * Every event that passes the capacity check is written to the database before any sending;
	 * the later checks only decide whether a send chain starts. userEntry must be non-null, since
	 * its profile and id are read unconditionally.
	 */
	public void reportEvents(List<Event> eventsList, DbUserEntry userEntry) {

		// no events - just do nothing
		if(eventsList == null || eventsList.isEmpty()) {
			return;
		}

		// check if we exceed EVENTS MAX PER TABLE
		CMSDKDatabaseFetcher fetcher = new CMSDKDatabaseFetcher(context);
		// When the fetcher reports that the configured per-table maximum would be exceeded, the
		// whole list is discarded: nothing is saved or sent.
		if(fetcher.checkIfExceedsMaxPerTableNumber(itemableExample, eventsList.size(), Configuration.getEventsMaxPerTableNumber())){
			log("reportEvents: exceeds max on saving to DB! EventsMaxPerTableNumber=" + Configuration.getEventsMaxPerTableNumber());
			return;
		}
		// Extras are added before saving, so the stored rows carry the profile data too.
		addUserSpecificExtra(eventsList, userEntry);

		if(!Utils.isDeviceOnline()) {
			log("reportEvents: not online - save to DB!");
			saveToDb(eventsList, userEntry);
			return;
		}
		EventProcessResponseResult result;
		synchronized (objSyncLastResults) {
			result = lastEventProcessedResultsPerUserId.get(userEntry.getPrimaryId());
		}
		// After a recorded server failure, new events are stored only; a CheckEvents or
		// FlushAllEvents step, which ignores the failure, must produce a new result to lift this.
		if (result==EventProcessResponseResult.KeepInDbOnServerFailure) {
			log("reportEvents: KeepInDbOnServerFailure - save to DB!");
			saveToDb(eventsList, userEntry);
			return;
		}

		boolean contains;
		synchronized (objSync) {
			contains = mUserIdsInProcessing.contains(userEntry.getPrimaryId());
		}
		// The running chain keeps fetching batches for this user, so a second chain is not
		// started.
		if(contains) {
			log("reportEvents: user's queue is currently processed - save to DB! UserId: " + userEntry.getPrimaryId());
			saveToDb(eventsList, userEntry);
			return;
		}

		saveToDb(eventsList, userEntry);
		// Sending is scheduled only when the user has a session; otherwise the events wait in
		// storage for a later check or flush.
		if (userEntry.hasSessionIdWithAppVersionCheck()) {
			checkEvents(userEntry.getPrimaryId());
		}
	}

	/**
	 * Stores each event under the user's primary id; a null or empty list stores nothing.
	 */
	private void saveToDb(List<Event> eventsList, DbUserEntry userEntry) {

		if(eventsList == null || eventsList.isEmpty()) {
			return;
		}

		for(Event event : eventsList) {
			event.saveToDb(context, userEntry.getPrimaryId());
		}
	}

	/**
	 * Flushes all users with sessions, partial batches included, but skips any user whose last
	 * result was KeepInDbOnServerFailure; -1 means no specific user.
	 */
	public synchronized void flushAllEventsIfNoServerFailure() {

		BaseEventsSendingContext sC = new BaseEventsSendingContext(BaseEventsSendingContext.Mode.FlushAllEventsIfNoServerFailure, -1L);
		new ReportEventAndFlushEventsAsyncTask(sC, context, this).executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
	}

	/**
	 * Flushes every user with a session, partial batches included, ignoring earlier server
	 * failures.
	 */
	public synchronized void flushAllEvents() {

		BaseEventsSendingContext sC = new BaseEventsSendingContext(BaseEventsSendingContext.Mode.FlushAllEvents, -1L);
		new ReportEventAndFlushEventsAsyncTask(sC, context, this).executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
	}

	/**
	 * Checks every user with a session in CheckEvents mode, which sends only full batches and
	 * ignores earlier server failures.
	 */
	public synchronized void checkEvents() {

		BaseEventsSendingContext sC = new BaseEventsSendingContext(BaseEventsSendingContext.Mode.CheckEvents, -1L);
		new ReportEventAndFlushEventsAsyncTask(sC, context, this).executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
	}

	/**
	 * Same check for one user; called from reportEvents after the new events are saved.
	 */
	private void checkEvents(long userId) {

		BaseEventsSendingContext sC = new BaseEventsSendingContext(BaseEventsSendingContext.Mode.CheckEvents, userId);
		new ReportEventAndFlushEventsAsyncTask(sC, context, this).executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
	}

	/**
	 * Frees the batch's row ids and stores the result under sC.userId. It then either schedules
	 * the next step with sC, which already holds a continue mode and the batch's last row id, or,
	 * on KeepInDbOnServerFailure, ends the chain by unlisting the user. KeepInDb and Unknown still
	 * continue, and the next step stops at its offline check if the device is offline.
	 */
	@Override
	public synchronized void onEventsProcessed(List<Event> events, EventProcessResponseResult responseResult, BaseEventsSendingContext sC) {

		List<Long> batchEventsList = new ArrayList<Long>();

		// we should remove this batch from 'mEventsIdsInProcessing'
		if(events != null && !events.isEmpty()) {

			for(Event event : events) {

				// Only events that carry their stored row can be matched to the ids added in
				// processBatchOfEvents.
				Itemable itemable = event.getItemableIfProvided();
				if(itemable != null) {
					batchEventsList.add(itemable.getPrimaryId());
				}
			}
		}
		if (!batchEventsList.isEmpty()) {
			synchronized (objSync) {
				mEventsIdsInProcessing.removeAll(batchEventsList);
			}
		}
		synchronized (objSyncLastResults) {
			lastEventProcessedResultsPerUserId.put(sC.userId, responseResult);
			log("lastEventProcessedResultsPerUserId: " + lastEventProcessedResultsPerUserId);
		}
		// recursion - it will send batches of events
		if (responseResult!=EventProcessResponseResult.KeepInDbOnServerFailure) {
			new ReportEventAndFlushEventsAsyncTask(sC, context, this).executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
		} else {
			synchronized (objSync) {
				mUserIdsInProcessing.remove(sC.userId);
				log("onEventsProcessed: mUserIdsInProcessing: " + mUserIdsInProcessing);
			}

		}
	}

	/**
	 * One step of a send chain; the serial executor runs step bodies one at a time. Weak
	 * references mean a step whose sender or context was collected simply ends with false.
	 */
	private static class ReportEventAndFlushEventsAsyncTask extends AsyncTask<Void, Void, Void> {

		private BaseEventsSendingContext sendingContext;
		private WeakReference<BaseEventsSender> weakReference;
		private WeakReference<Context> contextWeakReference;

		ReportEventAndFlushEventsAsyncTask(BaseEventsSendingContext sC, Context context, BaseEventsSender eventsSender) {
			this.sendingContext = sC;
			this.weakReference = new WeakReference<>(eventsSender);
			this.contextWeakReference = new WeakReference<>(context);
		}

		@Override
		protected Void doInBackground(Void... params) {
			boolean doNotClearUserId = false;
			try {
				doNotClearUserId = doInBackground();
			} catch (Throwable ignored) {}
			if (!doNotClearUserId) {
				BaseEventsSender eventsSender = weakReference.get();
				if (eventsSender!=null) {
					if (sendingContext.userId>=0) {
						synchronized (eventsSender.objSync) {
							eventsSender.log("doInBackground: mUserIdsInProcessing: " + eventsSender.mUserIdsInProcessing + " remove " + sendingContext.userId);
							eventsSender.mUserIdsInProcessing.remove(sendingContext.userId);
						}
					}
				}
			}

			return null;
		}

		/**
		 * Returns true only in the single-user branch, after processTable has run or when another
		 * chain already owns the user; every other exit returns false.
		 */
		private boolean doInBackground() {

			BaseEventsSender eventsSender = weakReference.get();

			if(eventsSender == null) {
				Logger.log(TAG, "ReportEventAndFlushEventsAsyncTask: no eventsSender!");
				return false;
			}
			Context context = contextWeakReference.get();
			if(context == null) {
				eventsSender.log("ReportEventAndFlushEventsAsyncTask: no context!");
				return false;
			}

			if(!Utils.isDeviceOnline()) {
				eventsSender.log("ReportEventAndFlushEventsAsyncTask: offline!");
				return false;
			}

			CMSDKDatabaseFetcher fetcher = new CMSDKDatabaseFetcher(context);
			eventsSender.log("ReportEventAndFlushEventsAsyncTask: sC.userId=" + sendingContext.userId + "; mode=" + sendingContext.modeSending.name() + "; startFromEventId=" + sendingContext.lastEventSendId);

			// we need to flush events for concrete userId
			if(sendingContext.userId >= 0) {

				// A missing user falls through to false, so the wrapper unlists that id.
				DbUserEntry userEntry = fetcher.fetchUserById(sendingContext.userId);
				if(userEntry != null) {

					String sessionIdWithAppVersionCheck = userEntry.getSessionIdWithAppVersionCheck();
					if (TextUtils.isEmpty(sessionIdWithAppVersionCheck)) {
						eventsSender.log("ReportEventAndFlushEventsAsyncTask: this user has no active session!");
						return false;
					}

					boolean userInProcessingAlready;
					synchronized (eventsSender.objSync) {
						userInProcessingAlready = eventsSender.mUserIdsInProcessing.contains(userEntry.getPrimaryId());
						eventsSender.log("doInBackground: mUserIdsInProcessing: " + eventsSender.mUserIdsInProcessing + " if-contains " + userEntry.getPrimaryId());
					}
					// Continue-mode steps belong to the chain that listed the user, so they pass
					// this check. A new CheckEvents task for a busy user returns true and leaves
					// the listing to the owning chain.
					if(userInProcessingAlready && !BaseEventsSendingContext.Mode.isContinueMode(sendingContext.modeSending)) {
						return userInProcessingAlready;
					}

					// check if we should flush events ONLY IF WE HAVE NO 500 or ERROR from server
					if (isThisUserBlockedOnServerFailure(userEntry, eventsSender)) {
						return false;
					}

					processTable(userEntry, eventsSender, context, fetcher); // this will send userId to RequestsPipelineManager

					return true;
				}
			} else {

				// we need to check all queues
				List<DbUserEntry> usersList = SignupManager.getInstance().getUsersWithSessions(context);
				if(usersList == null || usersList.isEmpty()) {
					return false;
				}

				// Global mode: each user with a session is handled in turn, and busy users are
				// skipped unless this is a continue step.
				for(DbUserEntry userEntry : usersList) {

					boolean userInProcessingAlready;
					synchronized (eventsSender.objSync) {
						userInProcessingAlready = eventsSender.mUserIdsInProcessing.contains(userEntry.getPrimaryId());
						eventsSender.log("doInBackground: mUserIdsInProcessing: " + eventsSender.mUserIdsInProcessing + " if-contains-oneOf " + userEntry.getPrimaryId());
					}
					if(userInProcessingAlready && !BaseEventsSendingContext.Mode.isContinueMode(sendingContext.modeSending)) {
						continue;
					}

					// check if we should flush events ONLY IF WE HAVE NO 500 or ERROR from server
					if (!isThisUserBlockedOnServerFailure(userEntry, eventsSender)) {
						processTable(userEntry, eventsSender, context, fetcher);
					}
				}
			}
			return false;
		}

		private boolean isThisUserBlockedOnServerFailure(DbUserEntry userEntry, BaseEventsSender eventsSender) {
			// Only the two IfNoServerFailure modes consult the recorded result; other modes send
			// even after a failure.
			if (BaseEventsSendingContext.Mode.isRespectingServerFailure(sendingContext.modeSending)) {
				EventProcessResponseResult lastProcessedResult;
				synchronized (eventsSender.objSyncLastResults) {
					lastProcessedResult = eventsSender.lastEventProcessedResultsPerUserId.get(userEntry.getPrimaryId());
				}
				if (lastProcessedResult==EventProcessResponseResult.KeepInDbOnServerFailure) {
					eventsSender.log("isThisUserBlockedOnServerFailure! userId=" + userEntry.getPrimaryId());
					return true;
				}
			}
			return false;
		}
		private void processTable(DbUserEntry userEntry, BaseEventsSender eventsSender, Context context, CMSDKDatabaseFetcher fetcher) {
			// The shared list itself is passed on, so processBatchOfEvents adds the new ids
			// straight into the sender's state.
			List<Long> inProgressEventIds = eventsSender.mEventsIdsInProcessing;
			Itemable itemable = eventsSender.itemableExample;
			// -1 on a chain's first step, then the row id of the previous batch's last event, as
			// set in the response handler.
			long minimumIdOfItemableEntry = sendingContext.lastEventSendId;
			List<Itemable> events = fetcher.fetchEventsBatch(userEntry.getPrimaryId(), itemable, inProgressEventIds, minimumIdOfItemableEntry);
			// The chain ends here when nothing is fetched, when a check mode finds fewer rows than
			// the configured batch size, or when no fetched row has an event counterpart. Example:
			// with batch size 50 and 30 stored events, CheckEvents sends nothing and unlists the
			// user, while FlushAllEvents sends the 30.
			if(events == null || events.isEmpty()
					|| (!BaseEventsSendingContext.Mode.isFlushingAllEventsMode(sendingContext.modeSending) && events.size()
					< PersistentConfiguration.getInstance().getEventsBatchSize())
					|| !processBatchOfEvents(userEntry, events, inProgressEventIds, eventsSender, context, fetcher)) {
				synchronized (eventsSender.objSync) {
					eventsSender.log("processTable, nothingToProcess: mUserIdsInProcessing: " + eventsSender.mUserIdsInProcessing + " remove " + userEntry.getPrimaryId());
					eventsSender.mUserIdsInProcessing.remove(userEntry.getPrimaryId());
				}
			}
		}

		/**
		 * @return True if some events batch was found and request was initiated. False means that there is no more events available
		 */
		private boolean processBatchOfEvents(final DbUserEntry dbUserEntry, final List<Itemable> events, final List<Long> eventsIds, final BaseEventsSender eventsSender, Context context, final CMSDKDatabaseFetcher fetcher) {

			final List<Event> eventsList = new ArrayList<Event>();
			Event event;

			for(Itemable entry : events) {
				// Rows that are not WithEventsCounterpart are neither sent nor marked in flight.
				if(entry instanceof WithEventsCounterpart) {
					WithEventsCounterpart itemableWithEvent = (WithEventsCounterpart)entry;
					synchronized (eventsSender.objSync) {
						eventsIds.add(entry.getPrimaryId());
					}
					event = itemableWithEvent.getEventCopy();
					eventsList.add(event);
				}
			}

			// Returning false makes processTable unlist the user.
			if(eventsList.isEmpty()) {
				return false;
			}

			// The user is listed before the request is queued, so reportEvents and new tasks see
			// the chain as running. The contains check keeps one entry per user across continue
			// steps.
			synchronized (eventsSender.objSync) {
				if (!eventsSender.mUserIdsInProcessing.contains(dbUserEntry.getPrimaryId())) {
					eventsSender.mUserIdsInProcessing.add(dbUserEntry.getPrimaryId());
				}
				eventsSender.log("processBatchOfEvents: mUserIdsInProcessing: " + eventsSender.mUserIdsInProcessing);
			}

			// Queued at MEDIUM priority under the user's id; the processor keeps the fetched rows
			// for deletion and the built events for the callback.
			RequestsPipelineManager.getInstance().addRequest(RequestHolderFactory.createRequestHolder(
					context,
					RequestHolderFactory.Priority.MEDIUM,
					dbUserEntry.getPrimaryId(),
					new EventRequestBuilder().setEvents(eventsList),
					new RequestHolderFactory.RequestHolderResponseProcessor() {

						@Override
						public void onProcessResponse(Map<?, ?> response) {
							// Unknown stays if processResponse throws; the finally block still
							// reports the batch, so its ids are freed and the chain state is
							// updated.
							EventProcessResponseResult processResponse = EventProcessResponseResult.Unknown;
							try {
								processResponse = processResponse(response, events, fetcher, eventsSender);
							} finally {
								BaseEventsSender eventsSender = weakReference.get();
								if (eventsSender!=null) {
									BaseEventsSendingContext.Mode nextModeSending = sendingContext.getNextMode();
									long lastEventId = -1L;
									// eventsList is non-empty here, because processBatchOfEvents
									// returns before queueing when it is empty.
									Event event = eventsList.get(eventsList.size()-1);
									Itemable itemable = event.getItemableIfProvided();
									if (itemable!=null) {
										lastEventId = itemable.getPrimaryId();
									}
									// The next context carries the continue form of the mode, the
									// last row id (or -1) and this user's id, so the following
									// step resumes this user even within a global check.
									eventsSender.onEventsProcessed(eventsList, processResponse, new BaseEventsSendingContext(nextModeSending, lastEventId, dbUserEntry.getPrimaryId()));
								}
							}
						}
					}
			));

			return true;
		}

		private EventProcessResponseResult processResponse(Map<?, ?> response, List<Itemable> events, CMSDKDatabaseFetcher fetcher, BaseEventsSender eventsSender) {

			// Only Success deletes the rows. No connection keeps them without blocking the user,
			// and any error status blocks the user.
			EventFlushResult eventFlushResult = flushCheckResult(response);	// fetch response result

			switch (eventFlushResult) {

				case NoConnection:
					eventsSender.log("ReportEventAndFlushEventsAsyncTask:processResponse: no connection, events will be kept in DB!");
					return EventProcessResponseResult.KeepInDb;

				case ResultError:
				case ServerError:
					eventsSender.log("ReportEventAndFlushEventsAsyncTask:processResponse: KeepInDbOnServerFailure!");
					return EventProcessResponseResult.KeepInDbOnServerFailure;

				// The reporting broadcast goes out only after the batch rows are removed.
				case Success:
					fetcher.removeEventsBatchFromDatabase(events);
					ReportingBroadcastReceiver.sendBroadcast(2, 0);
					return EventProcessResponseResult.DeleteFromDb;
			}

			return EventProcessResponseResult.Unknown;
		}

		private EventFlushResult flushCheckResult(Map<?, ?> mapResult) {

			// A null response is read as no connection.
			if(mapResult == null) {
				return EventFlushResult.NoConnection;
			}

			// The code is compared as text, so an Integer 200 and the string "200" both count as
			// success.
			String codeStr = mapResult.get("code").toString();

			if ("200".equals(codeStr)) {
				return EventFlushResult.Success;
			}
			try {
				int code = Integer.parseInt(codeStr);
				// Examples: "503" gives ServerError, "404" gives ResultError, and a non-numeric
				// "abc" falls through to ServerError below. processResponse maps all three to
				// KeepInDbOnServerFailure.
				if (code >= 500 && code < 600) {
					// Error !!! Consider NOT FLUSHING ANY EVENTS till we delay such error
					// OR DROP CURRENT BATCH
					return EventFlushResult.ServerError;
				}
				return EventFlushResult.ResultError;

			} catch (NumberFormatException ex) {
				ex.printStackTrace();
			}
			// return as Error !!! Consider NOT FLUSHING ANY EVENTS till we delay such error
			// OR DROP CURRENT BATCH
			return EventFlushResult.ServerError;

		}
	}

	/**
	 * Tags each event with the user's profile and child flag. When the profile is empty, neither
	 * extra is added, including the flag.
	 */
	private void addUserSpecificExtra(List<Event> eventsList, DbUserEntry userEntry) {
		if(eventsList == null || eventsList.isEmpty()) {
			return;
		}
		String profile = userEntry.getProfile();
		String isChild = String.valueOf(userEntry.isChildProfile());
		if (TextUtils.isEmpty(profile)) {
			return;
		}
		for (Event event : eventsList) {
			event.addExtraData(EXTRA_PROFILE, profile);
			event.addExtraData(EXTRA_IS_CHILD_PROFILE, isChild);
		}
	}
	
	/**
	 * The tag includes the example item's table name, so logs from senders for different tables
	 * can be told apart.
	 */
	private void log(String message) {
		Logger.log(TAG + "/" + itemableExample.getTableName(), message);
	}
}
