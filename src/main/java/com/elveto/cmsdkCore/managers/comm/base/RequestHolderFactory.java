package com.elveto.cmsdkCore.managers.comm.base;

import android.content.Context;

import java.lang.ref.WeakReference;
import java.util.Map;

/**
 * generates request holders for execution
 *
 */
public class RequestHolderFactory {

	public static RequestHolder createRequestHolder(Context context,
                                                    Priority priority,
                                                    long userId,
                                                    RequestBuilder requestBuilder,
                                                    RequestHolderResponseProcessor responseProcessor) {
		return new RequestHolder(context, priority, userId, requestBuilder, responseProcessor);
	}


	/**
	 * Priority levels for {@link RequestHolder}
	 */
	public enum Priority {
		HIGHEST(100),
		HIGH(75),
		MEDIUM(50),
		LOW(25),
		LOWEST(1)
		;

		Priority(int value) {
			this.value = value;
		}

		int value;
		public int getValue() {
			return this.value;
		}

	}

	/**
	 * Processes the response of a request
	 */
	public interface RequestHolderResponseProcessor {

		/**
		 * called with the server answer, or null when the request was not processed
		 * @param response
		 */
		void onProcessResponse(Map<?, ?> response);

	}


	/**
	 * Abstract class for managers extended implementations to process web service response
	 */
	public static abstract class BaseManagerWsResponseProcessor<T> implements RequestHolderResponseProcessor {
		/**
		 * A weak reference, so a pending request does not keep its manager alive; once the manager
		 * is collected, responses are silently dropped.
		 */
		private WeakReference<T> managerWeakReference;

		public BaseManagerWsResponseProcessor(T manager) {
			this.managerWeakReference = new WeakReference<>(manager);
		}

		public abstract void onProcessResponse(T manager, Map<?, ?> response);

		@Override
		public void onProcessResponse(Map<?, ?> response) {
			T manager = this.managerWeakReference.get();
			if (manager != null) {
				onProcessResponse(manager, response);
			}
		}
	}

}
