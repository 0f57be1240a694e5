/*
 * Reads and reports media playback positions for the current user by queuing web-service requests
 * on a shared request pipeline. A read builds a request for the given media IDs and parses the
 * JSON response map into entries of media id, kind and location. The outcome goes to the caller's
 * callback, posted through a main-looper Handler. A report checks the event, configuration,
 * session and user, then sends the position in seconds and ignores the reply. One lazily created
 * instance holds the application context and that Handler, both set in initialize when the
 * instance is first built.
 */
package com.elveto.cmsdkCore.managers.events;

import android.os.Handler;

import com.elveto.cmsdkCore.CMSDKTypes;
import com.elveto.cmsdkCore.configuration.Configuration;
import com.elveto.cmsdkCore.configuration.PersistentConfiguration;
import com.elveto.cmsdkCore.consumption.ConsumptionStateReadCallback;
import com.elveto.cmsdkCore.consumption.ConsumptionStateReadHolder;
import com.elveto.cmsdkCore.dao.DbUserEntry;
import com.elveto.cmsdkCore.events.ConsumptionEvent;
import com.elveto.cmsdkCore.events.MediaEvent;
import com.elveto.cmsdkCore.managers.access.SignupManager;
import com.elveto.cmsdkCore.managers.comm.ConsumptionStateReadRequestBuilder;
import com.elveto.cmsdkCore.managers.comm.ConsumptionStateUpdateRequestBuilder;
import com.elveto.cmsdkCore.managers.comm.base.RequestHolderFactory;
import com.elveto.cmsdkCore.managers.comm.base.RequestsPipelineManager;
import com.elveto.cmsdkCore.managers.util.BaseManager;
import com.elveto.cmsdkCore.util.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Consumption State Manager.
 */
public class ConsumptionStateManager extends BaseManager {

    private static final String TAG = "ConsumptionStateManager";
    private static volatile ConsumptionStateManager mInstance;
    /**
     * Bound to the main looper so that read results reach the callback on the main thread,
     * whatever thread processes the response.
     */
    private Handler mMainThreadHandler;

    /**
     * Get the singleton instance of this manager.
     *
     * @return instance
     */
    public static ConsumptionStateManager getInstance() {
        // The first check skips locking once the instance exists; the second check inside the lock
        // keeps two racing threads from each building an instance.
        if (mInstance == null) {
            synchronized (ConsumptionStateManager.class) {
                if (mInstance == null) {
                    mInstance = new ConsumptionStateManager();
                    mInstance.initialize();
                }
            }
        }
        return mInstance;
    }

    private void initialize() {
        // Configuration.GLOBALCONTEXT must already be set before the first getInstance call,
        // otherwise getMainLooper on the next line is called on null and throws.
        mContext = Configuration.GLOBALCONTEXT;
        mMainThreadHandler = new Handler(mContext.getMainLooper());
    }

    /**
     * Private so instances come only from getInstance.
     */
    private ConsumptionStateManager() {

    }

    /**
     * Read Consumption State.
     *
     * @param mediaIds                   media IDs to read the state of
     * @param contentType                content type
     * @param consumptionStateReadCallback callback to call on positive or negative response
     */
    public void readConsumptionState(final String mediaIds,
                                     final CMSDKTypes.ContentType contentType,
                                     final ConsumptionStateReadCallback consumptionStateReadCallback) {
        final DbUserEntry user = SignupManager.getInstance().getCurrentUser();
        // Without a user the failure callback runs at once on the calling thread, not posted
        // through the Handler, and no request is queued.
        if (user == null) {
            Logger.log(TAG, "No current user!");
            consumptionStateReadCallback.onConsumptionStateReadFailure();
            return;
        }
        // Copied into a final local so the anonymous response processor below can post to it.
        final Handler mainThreadHandler = mMainThreadHandler;
        RequestsPipelineManager.getInstance().addRequest(RequestHolderFactory.createRequestHolder(
                mContext,
                RequestHolderFactory.Priority.MEDIUM,
                user.getPrimaryId(),
                new ConsumptionStateReadRequestBuilder(mediaIds, contentType),
                new RequestHolderFactory.BaseManagerWsResponseProcessor<ConsumptionStateManager>(this) {
            /**
             * Process Response below.
             * @param consumptionStateManager our BaseManager instance
             * @param responseMap parsed JSON response map
             */
            @Override
            public void onProcessResponse(ConsumptionStateManager consumptionStateManager,
                                          Map<?, ?> responseMap) {
                // Stays null for a null manager or map, a code other than 200, or missing data, so
                // the finally block then reports failure.
                ConsumptionStateReadHolder result = null;
                try {
                    if (consumptionStateManager != null && responseMap != null) {
                        // The code is compared as text, so both a numeric 200 and the string "200"
                        // match. A missing "code" key throws here; the finally block still posts
                        // failure before the exception propagates.
                        String _code = responseMap.get("code").toString();
                        if (_code.equals("200")) {
                            Map _data = (Map) responseMap.get("data");
                            if (null != _data) {
                                Object _resultItems = _data.get("result_items");
                                // A missing or non-list result_items is treated as success with an
                                // empty list, not as failure.
                                if (!(_resultItems instanceof ArrayList<?>)) {
                                    result = new ConsumptionStateReadHolder(
                                            new ArrayList<ConsumptionStateReadHolder.ConsumptionStateReadEntry>());
                                    // no result_items !
                                } else {
                                    ArrayList<?> _ri = (ArrayList<?>) _resultItems;
                                    ArrayList<ConsumptionStateReadHolder.ConsumptionStateReadEntry> _stateReadEntries = new ArrayList<>();
                                    for (Object _nextItem : _ri) {
                                        // Each item must be a map; any other shape throws, leaving
                                        // result null so failure is posted.
                                        Map _nextItemMap = (Map) _nextItem;
                                        // other keys/data will be ignored
                                        String _mediaId = _nextItemMap.get("media_id").toString();
                                        String _mediaKind = _nextItemMap.get("media_kind").toString();
                                        long _location = 0;
                                        try {
                                            // For example "125" gives 125, while "12.5" throws
                                            // NumberFormatException and the item is skipped. A
                                            // missing location throws a NullPointerException,
                                            // which this catch does not handle.
                                            _location = Long.parseLong(_nextItemMap.get("location").toString());
                                        } catch (NumberFormatException nfe) {
                                            continue; // note - skip this item!
                                        }
                                        _stateReadEntries.add(
                                                new ConsumptionStateReadHolder.ConsumptionStateReadEntry(
                                                        _mediaId, _mediaKind, _location));
                                    }
                                    result = new ConsumptionStateReadHolder(_stateReadEntries);
                                }
                            }
                        }
                    }
                } finally {
                    // Running in finally means exactly one callback is posted for every processed
                    // response, even when parsing throws partway.
                    final ConsumptionStateReadHolder finalResult = result;
                    mainThreadHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (finalResult == null) {
                                consumptionStateReadCallback.onConsumptionStateReadFailure();
                            } else {
                                consumptionStateReadCallback.onConsumptionStateReadSuccess(finalResult);
                            }
                        }
                    });
                }
            }
        }));
    }

    /**
     * Report Consumption Position.
     *
     * @param consumptionEvent the consumption event to report
     */
    public void reportConsumptionPosition(final ConsumptionEvent consumptionEvent) {
        // checking validity of given param:
        if (consumptionEvent == null) {
            return;
        }
        // Events with an invalid media id are dropped silently, without logging or sending.
        if (!MediaEvent.checkValidMediaId(consumptionEvent.getMediaId())) {
            return;
        }

        // this portion of code is disabled in case of configuration
        if (PersistentConfiguration.getInstance().isDisabledCompileTimeOrRunTime()) {
            return;
        }

        // The session check comes before the user lookup, so a report needs both an active session
        // and a current user.
        if (!SignupManager.getInstance().hasActiveSessionForEventsAndTags()) {
            Logger.log(TAG, "Can't report position - Invalid Session");
            return;
        }

        final DbUserEntry user = SignupManager.getInstance().getCurrentUser();
        if (user == null) {
            Logger.log(TAG, "No current user!");
            return;
        }
        final Handler mainThreadHandler = mMainThreadHandler;

        Map params = new HashMap();
        params.put("media_id", consumptionEvent.getMediaId());
        params.put("media_kind", consumptionEvent.getMediaKind());
        params.put("metric", "seconds");
        // Converts to whole seconds to match the "seconds" metric; for example, 90000 becomes 90.
        params.put("location", (consumptionEvent.getPosition() / 1000)); // compensating for using millis
        // The lifetime_days key is sent only when positive; zero or negative values leave it out,
        // so the server sees no lifetime.
        if (consumptionEvent.getLifeTimeDays() > 0)
            params.put("lifetime_days",
                    consumptionEvent.getLifeTimeDays());

        // The response processor does nothing, so a report has no success or failure signal for
        // the caller.
        RequestsPipelineManager.getInstance().addRequest(RequestHolderFactory.createRequestHolder(
                mContext,
                RequestHolderFactory.Priority.MEDIUM,
                user.getPrimaryId(),
                new ConsumptionStateUpdateRequestBuilder(params),
                new RequestHolderFactory.BaseManagerWsResponseProcessor<ConsumptionStateManager>(this) {
            /**
             * Process Response below.
             * @param consumptionStateManager our BaseManager instance
             * @param responseMap parsed JSON response map
             */
            @Override
            public void onProcessResponse(ConsumptionStateManager consumptionStateManager,
                                          Map<?, ?> responseMap) {
                // do nothing!
            }
        }));
    }

    /**
     * Requests already queued for reads or reports are not withdrawn by this call.
     */
    public void cancel() {
        // currently no action required!
    }
}
