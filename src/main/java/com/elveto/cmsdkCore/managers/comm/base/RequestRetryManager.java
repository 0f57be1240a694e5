/*
 * Delays retries: each submitted holder is scheduled on one background thread. When its delay
 * ends, the holder is handed back to RequestsPipelineManager rather than run here, so the retry
 * passes through the pipeline and its blocked-on-retry check again.
 */
package com.elveto.cmsdkCore.managers.comm.base;

import com.elveto.cmsdkCore.configuration.Configuration;
import com.elveto.cmsdkCore.managers.util.BaseManager;

import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class RequestRetryManager extends BaseManager {

    private static final String TAG = "RequestRetryManager";

    /**
     * Lazy singleton with a double check; the volatile field is assigned only after initialize has
     * copied the global context into the inherited mContext.
     */
    public static RequestRetryManager getInstance() {
        if (mInstance == null) {
            synchronized (RequestRetryManager.class) {
                if (mInstance == null) {
                    RequestRetryManager instance = new RequestRetryManager();
                    instance.initialize();
                    mInstance = instance;
                }
            }
        }
        return mInstance;
    }

    private static volatile RequestRetryManager mInstance = null;

    private ScheduledThreadPoolExecutor scheduledThreadPoolExecutor;

    public RequestRetryManager() {
        // The single scheduler thread only puts holders back in a queue; the requests themselves
        // run on the pipeline executors.
        scheduledThreadPoolExecutor = new ScheduledThreadPoolExecutor(1);
    }

    private void initialize() {
        this.mContext = Configuration.GLOBALCONTEXT;
    }

    void submit(RequestHolder requestHolder, long delayMs) {
        scheduledThreadPoolExecutor.schedule(new RequestRetryHolder(requestHolder), delayMs, TimeUnit.MILLISECONDS);
    }

    private static class RequestRetryHolder implements Runnable {
        RequestHolder requestHolder;

        RequestRetryHolder(RequestHolder requestHolder) {
            this.requestHolder = requestHolder;
        }

        @Override
        public void run() {
            RequestsPipelineManager.getInstance().addRequest(requestHolder);
        }
    }
}
