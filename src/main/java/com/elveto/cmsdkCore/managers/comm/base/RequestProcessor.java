/*
 * Sends one queued web-service request synchronously and sorts the server's reply into a
 * processing status. processRequest loops around doProcessRequest: a session error on an ordinary
 * request triggers a Session.Create request for the same user, and when that succeeds the original
 * request is sent again. Retryable failures hand the holder to RequestRetryManager with a delay
 * taken from its RequestContext. Most failures reach callers by calling the holder's response
 * processor with null, not through the returned status.
 */
package com.elveto.cmsdkCore.managers.comm.base;

import android.text.TextUtils;

import com.elveto.cmsdkCore.configuration.Configuration;
import com.elveto.cmsdkCore.dao.DbUserEntry;
import com.elveto.cmsdkCore.db.CMSDKDatabaseFetcher;
import com.elveto.cmsdkCore.managers.access.SignupManager;
import com.elveto.cmsdkCore.managers.comm.SessionCreateRequestBuilder;
import com.elveto.cmsdkCore.managers.util.JsonSender;
import com.elveto.cmsdkCore.util.Logger;
import com.elveto.cmsdkCore.util.Utils;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.Map;

import javax.net.ssl.SSLException;

public class RequestProcessor {

    private static final String TAG = "RequestProcessor";
    private static final String SESSION_ID_KEY = "session_id";

    /**
     * These codes are compared case-insensitively with the code entry of the reply map; the
     * private ones matter only inside this class.
     */
    public static final String SESSION_CREATE_ERROR = "504";
    public static final String SESSION_ERROR_CODE = "503";
    private static final String GENERAL_ERROR_CODE = "500";
    private static final String THIRD_PARTY_AUTH_INVALID = "506";
    private static final String PASSKEY_INVALID_ERROR = "654";

    /**
     * For these two codes the full reply map, not null, is passed to the response processor.
     */
    public static final String TAG_INVALID_KEY = "226";
    public static final String TAG_INVALID_VALUE = "227";

    public static final String SUCCESS_CODE = "200";
    public static final String CODE = "code";
    public static final String DATA = "data";
    public static final String RESULT_ITEMS = "result_items";
    public static final String CONFIG_OBJ = "config_obj";
    public static final long PLAYLIST_DUPLICATE_NAME = 642;


    /**
     * Result given to callers of processRequest. OK means the request is finished: it succeeded,
     * failed, or was queued for a later retry. RECREATE_SESSION_IS_RETRIED means the
     * Session.Create the request needed was itself queued for retry, and the original request was
     * not sent again.
     */
    public static enum RequestProcessingPublicStatus {
        OK(1),
        RECREATE_SESSION_IS_RETRIED(2);
        int value;

        RequestProcessingPublicStatus(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    ;

    /**
     * Outcome of a single send. RETRY means the holder has already been rescheduled, and
     * RECREATE_SESSION asks the loop for a new session. OK_AFTER_RECREATE_SESSION is set only by
     * processRequest itself.
     */
    private static enum RequestProcessingStatus {
        OK(1),
        IGNORE(2),
        RETRY(3),
        RECREATE_SESSION(4),
        ERROR_NO_RETRY(5),
        RETRY_NOW(6),
        OK_AFTER_RECREATE_SESSION(7);
        int value;

        RequestProcessingStatus(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    ;

    static RequestProcessingPublicStatus processRequest(final RequestHolder requestHolder) {
        return processRequest(requestHolder, false);
    }

    /**
     * With needSessionIdRecreate true, the first pass skips sending and goes straight to
     * Session.Create. Trace: an ordinary request gets RECREATE_SESSION, Session.Create returns OK,
     * which becomes OK_AFTER_RECREATE_SESSION; the flag is cleared and the loop sends the original
     * request again. Another session error on that send starts another Session.Create.
     */
    static RequestProcessingPublicStatus processRequest(final RequestHolder requestHolder, boolean needSessionIdRecreate) {

        RequestProcessingStatus processingStatus;
        while (true) {
            if (!needSessionIdRecreate)
                processingStatus = doProcessRequest(requestHolder);
            else
                processingStatus = RequestProcessingStatus.RECREATE_SESSION;
            switch (processingStatus) {
                case RECREATE_SESSION:
                    // Session.Create is repeated only while it reports RETRY_NOW; any status not
                    // returned here falls through to the check after the switch.
                    do {
                        processingStatus = doProcessSessionCreateForRequest(requestHolder);
                        switch (processingStatus) {
                            case OK:
                                processingStatus = RequestProcessingStatus.OK_AFTER_RECREATE_SESSION;
                                break;
                            case ERROR_NO_RETRY:
                            case IGNORE:
                                return RequestProcessingPublicStatus.OK;
                            case RETRY:
                                return RequestProcessingPublicStatus.RECREATE_SESSION_IS_RETRIED;
                        }
                    } while (processingStatus == RequestProcessingStatus.RETRY_NOW);
                    break;
                case ERROR_NO_RETRY:
                case IGNORE:
                case RETRY:
                case OK:
                    return RequestProcessingPublicStatus.OK;
            }
            // Only RETRY_NOW and a completed session re-creation send the original request again;
            // every other status ends processing.
            if (processingStatus == RequestProcessingStatus.RETRY_NOW || processingStatus == RequestProcessingStatus.OK_AFTER_RECREATE_SESSION)
                needSessionIdRecreate = false;
            else
                return RequestProcessingPublicStatus.OK;
        }

    }

    /*
     * Runs a Session.Create request for the user of the given holder to obtain a new session
     */
    private static RequestProcessingStatus doProcessSessionCreateForRequest(final RequestHolder requestHolderOrig) {
        if (requestHolderOrig == null) {
            return RequestProcessingStatus.IGNORE;
        }
        // With a negative user id there is no user to create a session for, so the original
        // processor gets null and nothing is retried.
        if (requestHolderOrig.getUserId() < 0) {
            requestHolderOrig.getResponseProcessor().onProcessResponse(null);
            return RequestProcessingStatus.ERROR_NO_RETRY;
        }

        final DbUserEntry dbUserEntryFinal = new CMSDKDatabaseFetcher(requestHolderOrig.getContext()).fetchUserById(requestHolderOrig.getUserId());
        if (dbUserEntryFinal == null) {
            Logger.log(TAG, "No user for userId=" + requestHolderOrig.getUserId());
            requestHolderOrig.getResponseProcessor().onProcessResponse(null);
            return RequestProcessingStatus.ERROR_NO_RETRY;
        }

        // The new holder is keyed by the user's primary id and carries the stored device id,
        // passkey and consumer id. Its processor forwards only a non-null reply to SignupManager,
        // so the original request's processor is not called on this path when creation succeeds.
        final RequestHolder requestHolder = RequestHolderFactory.createRequestHolder(requestHolderOrig.getContext(),
                RequestHolderFactory.Priority.MEDIUM,
                dbUserEntryFinal.getPrimaryId(),
                new SessionCreateRequestBuilder(dbUserEntryFinal.getDeviceId(), dbUserEntryFinal.getPasskey(), dbUserEntryFinal.getConsumerId(), null),
                new RequestHolderFactory.RequestHolderResponseProcessor() {
                    @Override
                    public void onProcessResponse(Map<?, ?> jsonMap) {
                        if (jsonMap != null) {
                            SignupManager.getInstance().processSessionCreateResponse(dbUserEntryFinal, jsonMap, null);
                        }
                    }
                });


        // The status of this Session.Create send, including RETRY when it was rescheduled, is what
        // processRequest acts on.
        return doProcessRequest(requestHolder, dbUserEntryFinal);

    }

    private static RequestProcessingStatus doProcessRequest(final RequestHolder requestHolder) {
        return doProcessRequest(requestHolder, null);
    }

    /**
     * For any call except Session.Create, when no user entry is passed in and the user id is not
     * negative, the user is loaded from the database and its session id is put into the
     * credentials under session_id. A missing user or an empty session ends with a null callback
     * and no retry. Requests with a negative user id are sent without a session id.
     */
    private static RequestProcessingStatus doProcessRequest(final RequestHolder requestHolder, DbUserEntry dbUserEntry) {
        if (requestHolder == null) {
            return RequestProcessingStatus.IGNORE;
        }
        Map jsonMap = null;
        // Starts true, so a reply code that none of the early returns handles, and most I/O
        // failures, end in the retry branch.
        boolean willRetry = true;
        boolean forceRegenerate = false;
        Map<Object, Object> credentials = requestHolder.getRequestBuilder().createCredentials();
        String decoratedWsAndMethod = (requestHolder.getRequestBuilder().decoratedWsAndMethod());
        // Session.Create is recognised by comparing the decorated name with the one built from
        // "Session" and "Create". This changes how session, passkey and unknown error codes are
        // handled.
        boolean isSessionCreate = decoratedWsAndMethod.equals(RequestBuilder.decoratedWsAndMethod("Session", "Create"));
        if (!isSessionCreate) {
            if (dbUserEntry == null) {
                if (requestHolder.getUserId() > -1) {
                    dbUserEntry = new CMSDKDatabaseFetcher(requestHolder.getContext()).fetchUserById(requestHolder.getUserId());
                    if (dbUserEntry != null) {
                        if (TextUtils.isEmpty(dbUserEntry.getSessionId())) {
                            Logger.log(TAG, "No session for userId=" + requestHolder.getUserId());
                            requestHolder.getResponseProcessor().onProcessResponse(null);
                            return RequestProcessingStatus.ERROR_NO_RETRY;
                        }
                        credentials.put(SESSION_ID_KEY, dbUserEntry.getSessionId());
                    } else {
                        Logger.log(TAG, "No user for userId=" + requestHolder.getUserId());
                        requestHolder.getResponseProcessor().onProcessResponse(null);
                        return RequestProcessingStatus.ERROR_NO_RETRY;
                    }
                }
            }
        }
        try {

            String catchServerUrl = Configuration.getWebServiceUrl(Configuration.GLOBAL_USE_HTTPS);
            URL url = new URL(catchServerUrl + requestHolder.getRequestBuilder().getWsName());
            String jsonString = requestHolder.getRequestBuilder().createJsonRequestString(credentials);

            Logger.log("WS:URL:", url.toString());
            Logger.log("WS:REQUEST:" + decoratedWsAndMethod, jsonString);
            //send http connection
            jsonMap = JsonSender.sendRequestToUrl(url, jsonString);

            if (jsonMap != null) {
                Logger.log("WS:RESPONSE:" + decoratedWsAndMethod, jsonMap.toString());
                // A reply without a code entry makes this toString call throw; the Throwable
                // handler then ends with a null callback and no retry.
                String errorCode = jsonMap.get(RequestProcessor.CODE).toString();
                //success
                if (errorCode.equalsIgnoreCase(RequestProcessor.SUCCESS_CODE)) {
                    requestHolder.getResponseProcessor().onProcessResponse(jsonMap);
                    return RequestProcessingStatus.OK;
                } else if (errorCode.equalsIgnoreCase(RequestProcessor.SESSION_ERROR_CODE)) {
                    //503
                    if (requestHolder.getUserId() >= 0 && dbUserEntry != null) {
                        //regenerateSessionId call
                        if (!isSessionCreate) {
                            // Only an ordinary request for a known user asks the loop for a new
                            // session. Its callback is not called yet, because the request will be
                            // sent again.
                            return RequestProcessingStatus.RECREATE_SESSION;
                        } else {
                            Logger.log("WS:RESPONSE:", "abnormal for no Session.Create call: 503 OCCURED ON:" + decoratedWsAndMethod);
                            requestHolder.getResponseProcessor().onProcessResponse(null);
                            return RequestProcessingStatus.ERROR_NO_RETRY;
                        }
                    } else {
                        Logger.log("WS:RESPONSE:", "abnormal for no user response: 503 OCCURED ON:" + decoratedWsAndMethod);
                        requestHolder.getResponseProcessor().onProcessResponse(null);
                        return RequestProcessingStatus.ERROR_NO_RETRY;
                    }
                } else if (errorCode.equalsIgnoreCase(RequestProcessor.GENERAL_ERROR_CODE)) {
                    // GENERAL_ERROR_CODE is only logged; with willRetry still true it goes on to
                    // the retry branch.
                    Logger.log("WS:RESPONSE:", "500 OCCURED ON:" + decoratedWsAndMethod);

                } else if (errorCode.equalsIgnoreCase(RequestProcessor.THIRD_PARTY_AUTH_INVALID)) {
                    //auth problem
                    Logger.log("WS:RESPONSE:", "506 OCCURED ON:" + decoratedWsAndMethod);
                    requestHolder.getResponseProcessor().onProcessResponse(null);
                    return RequestProcessingStatus.ERROR_NO_RETRY;
                } else if (errorCode.equalsIgnoreCase(RequestProcessor.TAG_INVALID_KEY)) {
                    //invalid tag
                    Logger.log("WS:RESPONSE:", " tag error on: " + decoratedWsAndMethod);
                    requestHolder.getResponseProcessor().onProcessResponse(jsonMap);
                    return RequestProcessingStatus.ERROR_NO_RETRY;
                } else if (errorCode.equalsIgnoreCase(RequestProcessor.TAG_INVALID_VALUE)) {
                    //invalid tag value
                    Logger.log("WS:RESPONSE:", " tag error on: " + decoratedWsAndMethod);
                    requestHolder.getResponseProcessor().onProcessResponse(jsonMap);
                    return RequestProcessingStatus.ERROR_NO_RETRY;
                } else if (errorCode.equalsIgnoreCase(RequestProcessor.SESSION_CREATE_ERROR) ||
                        errorCode.equalsIgnoreCase(PASSKEY_INVALID_ERROR)) {
                    // On Session.Create, every registration is dropped and silent registration
                    // restarts; on other calls only the user is unregistered. Both end without a
                    // retry.
                    if (isSessionCreate) {
                        SignupManager.getInstance().unregisterAllAndStartSilentRegistration();
                        requestHolder.getResponseProcessor().onProcessResponse(null);
                        return RequestProcessingStatus.ERROR_NO_RETRY;
                    } else {
                        SignupManager.getInstance().unregisterUser();
                        requestHolder.getResponseProcessor().onProcessResponse(null);
                        return RequestProcessingStatus.ERROR_NO_RETRY;
                    }
                } else {
                    Logger.log("WS:RESPONSE:", "Error " + errorCode + " OCCURED ON:" + decoratedWsAndMethod);
                    if (isSessionCreate) {
                        SignupManager.getInstance().unregisterAllAndStartSilentRegistration();
                        requestHolder.getResponseProcessor().onProcessResponse(null);
                        return RequestProcessingStatus.ERROR_NO_RETRY;
                    }

                    // Unknown codes are retried only when they start with "5": "502" keeps
                    // willRetry true, while "404" clears it. An unknown code on Session.Create has
                    // already returned above.
                    if (!errorCode.startsWith("5"))
                        willRetry = false;
                }

            } else {
                // A null reply goes through the IOException handler, like a network failure.
                throw new IOException("NULL MAP RESPONSE!");
            }


        } catch (SSLException sslException) {
            willRetry = true;
            Logger.log(TAG, "SSLException in " + decoratedWsAndMethod, sslException);
        } catch (SocketTimeoutException socketTimeoutException) {
            willRetry = true;
            Logger.log(TAG, "SocketTimeoutException in " + decoratedWsAndMethod, socketTimeoutException);
        } catch (IOException ioException) {
            willRetry = true;
            Logger.log(TAG, "IOException in " + decoratedWsAndMethod, ioException);
            // An offline I/O failure stops unless the builder allows infinite attempts. SSL and
            // timeout failures are caught earlier, so they skip this check and always go to the
            // retry branch.
            if (!Utils.isDeviceOnline()) {
                if (requestHolder.getRequestBuilder().allowsInfiniteAttempts()) {
                    Logger.log(TAG, "Device is offline, will continue trying (has infinite attempts): " + decoratedWsAndMethod);
                } else {
                    Logger.log(TAG, "Device is offline while processing, will stop trying: " + decoratedWsAndMethod);
                    willRetry = false;
                }
            }
        } catch (Throwable throwable) {
            // Any other exception ends with a null callback and no retry.
            willRetry = false;
            Logger.log(TAG, "Throwable in " + decoratedWsAndMethod, throwable);
        }

        if (willRetry) {
            if (forceRegenerate) {
                return RequestProcessingStatus.RETRY_NOW;
            }

            // The first retry creates a RequestContext, but only if this service and method are
            // allowed one; the context counts attempts and supplies delays. Later retries reuse
            // the context stored on the holder.
            RequestContextFactory.RequestContext context = requestHolder.getRequestContext();
            if (context == null) {
                if (RequestContextFactory.allowedToCreateRetryRequestContext(decoratedWsAndMethod)) {
                    context = RequestContextFactory.createRequestContext(requestHolder.getRequestBuilder());
                } else {
                    Logger.log(TAG, "Not allowed to create retry requestContext for " + decoratedWsAndMethod);
                    return RequestProcessingStatus.ERROR_NO_RETRY;
                }
            }

            // This refusal and the one just above return ERROR_NO_RETRY without calling the
            // response processor, unlike the final branch.
            if (context.incrementAndCheckIfExceedsMaxAttempts()) {
                Logger.log(TAG, "exceedsMaxAttempts! requestContext = " + context);
                return RequestProcessingStatus.ERROR_NO_RETRY;
            }

            Logger.log(TAG, "Retry! requestContext = " + context);
            // The context is stored on the holder so that the next failure increments the same
            // attempt counter.
            requestHolder.setRequestContext(context);
            // The holder is not run here: after the delay it goes back into the user's pipeline,
            // and RETRY tells processRequest that this call is finished.
            RequestRetryManager.getInstance().submit(requestHolder, context.getNextDelayMs());
            return RequestProcessingStatus.RETRY;
        } else {
            requestHolder.getResponseProcessor().onProcessResponse(null);
            return RequestProcessingStatus.ERROR_NO_RETRY;
        }
    }
}
