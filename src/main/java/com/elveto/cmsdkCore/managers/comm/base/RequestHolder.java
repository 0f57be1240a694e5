package com.elveto.cmsdkCore.managers.comm.base;

import android.content.Context;

import com.elveto.cmsdkCore.util.Logger;

/**
 * Holds a request builder, its priority and response processor for execution
 *
 */
public class RequestHolder implements Runnable, Comparable<RequestHolder> {

	private static final String TAG = "RequestHolder";

	private RequestBuilder requestBuilder;
	private RequestHolderFactory.RequestHolderResponseProcessor responseProcessor;
	private RequestContextFactory.RequestContext requestContext;

    private RequestHolderFactory.Priority priority;
    private Context context;
    long userId;

	RequestHolder(android.content.Context context, RequestHolderFactory.Priority priority, long userId,
            RequestBuilder requestBuilder,
                          RequestHolderFactory.RequestHolderResponseProcessor responseProcessor) {
        this.context = context;
        this.priority = priority;
        this.userId = userId;
		this.requestBuilder = requestBuilder;
		this.responseProcessor = responseProcessor;
	}

	/**
	 * it works the way so highest priority will be at the beginning of the list
	 *
	 * @param requestHolder
	 * @return result less 0 if {@link RequestHolder} has higher priority than parameter. Otherwise it's bigger or equal 0
	 */
	@Override
	public int compareTo(RequestHolder requestHolder) {
		// Higher priority values sort first; for example HIGHEST (100) against LOW (25) gives -75
		// for the HIGHEST holder. Values are small, so the subtraction cannot overflow.
		return requestHolder.priority.getValue() - this.priority.getValue();
	}

    public Context getContext() {
        return this.context;
    }

    public long getUserId() {
        return this.userId;
    }

	RequestBuilder getRequestBuilder() {
		return this.requestBuilder;
	}

    RequestHolderFactory.RequestHolderResponseProcessor getResponseProcessor() {
        return this.responseProcessor;
    }

	void setRequestContext(RequestContextFactory.RequestContext requestContext) {
		this.requestContext = requestContext;
	}

    RequestContextFactory.RequestContext getRequestContext() {
        return this.requestContext;
    }

    private boolean isSessionCreateRequest() {
        return getRequestBuilder().isSessionCreateRequest();
    }

    /**
     * Method allows to process this request while "Session.Create" is retried.
     * @return returns flag which identifies possibility of doing this request while retry mode for WS.
     */
    boolean isAllowedToProcessInBlockedOnRetryMode() {
        // Only Session.Create may run while the pipeline is blocked on its retries.
        return isSessionCreateRequest();
    }

	@Override
	public void run() {
        // return and do not process if pipeline is blocked with Session.Create retries
        if (getUserId() >= 0 && !isSessionCreateRequest() && RequestsPipelineManager.getInstance().isPipelineBlockedOnRetry(getUserId())) {
            Logger.log(TAG, "Request is not processed while Session.Create is retried." +
                    " This request: " + getRequestBuilder().decoratedWsAndMethod());
            getResponseProcessor().onProcessResponse(null);
			return;
		}

        RequestProcessor.RequestProcessingPublicStatus requestStatus = RequestProcessor.processRequest(this);
        // Blocking is only switched on here; clearing it is left to the pipeline manager.
        if (requestStatus == RequestProcessor.RequestProcessingPublicStatus.RECREATE_SESSION_IS_RETRIED) {
            RequestsPipelineManager.getInstance().setPipelineIsBlockedOnRetry(getUserId(), true);
        }
    }
}
