/*
 * Routes each request to a pipeline that runs its requests one at a time. Requests with a negative
 * user id share one pipeline; each user id gets its own, created on first use and kept in a
 * LongSparseArray. All reads and writes of the pipelines happen under the objSync lock. A per-user
 * blocked-on-retry flag, set from outside, makes that user's pipeline turn away requests not
 * marked as allowed in that mode.
 */
package com.elveto.cmsdkCore.managers.comm.base;

import android.util.LongSparseArray;

import com.elveto.cmsdkCore.configuration.Configuration;
import com.elveto.cmsdkCore.managers.util.BaseManager;
import com.elveto.cmsdkCore.util.Logger;

public class RequestsPipelineManager extends BaseManager {

    private static final String TAG = "RequestsPipelineManager";
    private RequestsPipelinePerUserHolder pipelineNoUser;
    private LongSparseArray<RequestsPipelinePerUserHolder> pipelinesPerUser;

    private static volatile RequestsPipelineManager mInstance = null;
    private static final Object objSync = new Object();

    /**
     * Created under the class lock, which is separate from the objSync lock that guards the
     * pipelines.
     */
    public static RequestsPipelineManager getInstance() {
        if (mInstance == null) {
            synchronized (RequestsPipelineManager.class) {
                if (mInstance == null) {
                    RequestsPipelineManager instance = new RequestsPipelineManager();
                    instance.initialize();
                    mInstance = instance;
                }
            }
        }
        return mInstance;
    }

    public RequestsPipelineManager() {
        pipelineNoUser = new RequestsPipelinePerUserHolder();

        pipelinesPerUser = new LongSparseArray<RequestsPipelinePerUserHolder>();


    }

    private void initialize() {
        Logger.log(TAG, "initialize");
        this.mContext = Configuration.GLOBALCONTEXT;
    }

    public void addRequest(RequestHolder requestHolder) {
        // The shared pipeline for requests without a user is never blocked, so these requests are
        // always queued.
        if (requestHolder.userId < 0) {
            synchronized (objSync) {
                pipelineNoUser.addRequest(requestHolder);
            }
        } else {
            synchronized (objSync) {
                RequestsPipelinePerUserHolder holder = pipelinesPerUser.get(requestHolder.userId);
                if (holder == null) {
                    holder = new RequestsPipelinePerUserHolder();
                    pipelinesPerUser.put(requestHolder.userId, holder);
                }

                // While a user's pipeline is blocked on retry, requests that are not explicitly
                // allowed are dropped; their processor is told with a null response.
                if (!holder.isInBlockedOnRetryMode() || requestHolder.isAllowedToProcessInBlockedOnRetryMode()) {
                    holder.addRequest(requestHolder);
                } else {
                    requestHolder.getResponseProcessor().onProcessResponse(null);
                }
            }

        }
    }

    /**
     * Only a pipeline that already exists is changed. For a user with no pipeline yet the call
     * does nothing, and that user's later requests are not blocked.
     */
    public void setPipelineIsBlockedOnRetry(long userId, boolean mode) {
        Logger.log(TAG, "setPipelineIsBlockedOnRetry: user.id=" + userId + "; mode=" + mode);
        synchronized (objSync) {
            RequestsPipelinePerUserHolder holder = pipelinesPerUser.get(userId);
            if (holder != null) {
                holder.setBlockedOnRetryMode(mode);
            }
        }

    }

    /**
     * A user without a pipeline counts as not blocked.
     */
    boolean isPipelineBlockedOnRetry(long userId) {
        synchronized (objSync) {
            RequestsPipelinePerUserHolder holder = pipelinesPerUser.get(userId);
            if (holder != null) {
                return holder.isInBlockedOnRetryMode();
            }
            return false;
        }
    }
}
