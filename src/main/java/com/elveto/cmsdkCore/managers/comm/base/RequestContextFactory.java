package com.elveto.cmsdkCore.managers.comm.base;

import com.elveto.cmsdkCore.util.Logger;

import java.util.ArrayList;

class RequestContextFactory {

	private static final String TAG = "RequestContextFactory";
	private static final Object objSync = new Object();

	private static final int MAX_CACHE_SIZE = 5;
	private static ArrayList<RequestContext> lastRequestContexts = new ArrayList<>();

	/**
	 * caches request context in list for further usage
	 *
	 * {@link #attemptsPassed(String)}
	 *
	 * @param requestContext
	 * @return passed context
	 */
	private static RequestContext cacheRequestContext(RequestContext requestContext) {
		synchronized (objSync) {
			// Removes the oldest entry once the list holds 4, so at most 4 contexts stay cached,
			// not 5.
			if (lastRequestContexts.size() + 1 >= MAX_CACHE_SIZE) {
				lastRequestContexts.remove(0);
			}

			lastRequestContexts.add(requestContext);
			return requestContext;
		}
	}

	/**
	 * @param decoratedWsAndMethod
	 * @return attempts passed for the cached context of this WS and method, or -1 if none is cached
	 */
	public static int attemptsPassed(final String decoratedWsAndMethod) {
		synchronized (objSync) {
			// Returns the first, that is oldest, cached context with a matching name, which may
			// not be the newest one.
			for (RequestContext requestContext : lastRequestContexts) {
				if (requestContext.hasWsAnMethod(decoratedWsAndMethod)) {
					return requestContext.attemptsPassed;
				}
			}
		}

		return -1;
	}

    /**
     * constant that determines whether it is allowed for this WS to be retried infinitely (when it fails).
     * Certain WS should not be retried at all like for Update ConsumptionState. In such case this method returns 'false'.
     * @param decoratedWdAndMethod decorated WS and method (WS.method).
     * @return  Flag, that identifies whether it is allowed for this request to try forever if fail.
     */
    static boolean allowedToCreateRetryRequestContext(String decoratedWdAndMethod)
    {
        // Every call except ConsumptionState.Update is allowed a retry context.
        return !RequestBuilder.decoratedWsAndMethod("ConsumptionState", "Update").equals(decoratedWdAndMethod);
    }

    static RequestContext createRequestContext(RequestBuilder builder) {
        String decoratedWsAndMethod = builder.decoratedWsAndMethod();;
        if (builder.allowsInfiniteAttempts()) {
            // -1 is a maxAttempts of 0 or less, which incrementAndCheckIfExceedsMaxAttempts treats
            // as never exceeding.
            return cacheRequestContext(new RequestContext(decoratedWsAndMethod, -1));
        } else {
            return cacheRequestContext(new RequestContext(decoratedWsAndMethod));
        }
    }

    public static class RequestContext {

		private String decoratedWsAndMethod;
		private int attemptsPassed = 0;

		private int maxAttempts = 7;


		private RequestContext(String decoratedWsAndMethod) {
			this.decoratedWsAndMethod = decoratedWsAndMethod;
			Logger.log(TAG, "Creating default context for " + decoratedWsAndMethod);
		}

		private RequestContext(String decoratedWsAndMethod, int maxAttempts) {
			this.decoratedWsAndMethod = decoratedWsAndMethod;
			this.maxAttempts = maxAttempts;

			Logger.log(TAG, "Creating non-default context for " + decoratedWsAndMethod + ",max=" + maxAttempts);
		}

        private void incAttempts() {
            attemptsPassed++;
        }

		private long getMaxDelayMs() {
			// 2^6 * 5 s gives a cap of 320000 ms.
			return ((long) (Math.pow(2, 6) * 5)) * 1000;
		}

		/**
		 * Calculates next delay before request retry
		 *
		 * @return delay in milliseconds
		 */
		long getNextDelayMs() {
			// delay grows exponentially and is capped by getMaxDelayMs()
			long delay = (long) (Math.pow(2, attemptsPassed) * 5 * 1000);
			// Attempts 0,1,2,... give 5 s, 10 s, 20 s, ... and from attempt 6 on always 320 s.
			return Math.min(delay, getMaxDelayMs());
		}

        boolean incrementAndCheckIfExceedsMaxAttempts() {
            //increase before calculating
            incAttempts();

            // maxAttempts of 0 or less means unlimited; the counter still grows.
            if (maxAttempts <= 0) {
                return false;
            } else {
				// With the default 7 this returns true on the 7th increment.
				return attemptsPassed >= maxAttempts;
			}
        }

        boolean hasWsAnMethod(String decoratedWsAndMethodToCheckAgainst) {
            return decoratedWsAndMethod.equals(decoratedWsAndMethodToCheckAgainst);
        }

		@Override
		public String toString() {
			return "RequestContext: " + decoratedWsAndMethod + "; attemptsPassed=" + attemptsPassed + "; maxAttempts=" + maxAttempts;
		}
	}


}
