/*
 * Reads tags from a web service and hands the parsed results to caller callbacks on the main
 * thread. Each public read method checks the signed-in user where it needs one, queues a
 * medium-priority request holder on the shared RequestsPipelineManager, and supplies a response
 * processor that turns the decoded response map into a holder type. Every processor builds its
 * holder only when "code" is "200" and "data" is present. In a finally block it then posts either
 * onTagsReadSuccess or onTagsReadFailure through the handler bound to the main looper.
 * readRecoProfileConsumerTag is layered on readAllConsumerTags and stores the one tag it asks for
 * in PersistentConfiguration, guarded by a flag that blocks overlapping reads.
 */
package com.elveto.cmsdkCore.managers.tags;

import android.os.Handler;
import android.text.TextUtils;

import com.elveto.cmsdkCore.configuration.Configuration;
import com.elveto.cmsdkCore.configuration.PersistentConfiguration;
import com.elveto.cmsdkCore.dao.DbUserEntry;
import com.elveto.cmsdkCore.managers.access.SignupManager;
import com.elveto.cmsdkCore.managers.comm.ConsumerTagReadAllRequestBuilder;
import com.elveto.cmsdkCore.managers.comm.MediaTagReadAllRequestBuilder;
import com.elveto.cmsdkCore.managers.comm.MediaTagReadRegisteredTagsRequestBuilder;
import com.elveto.cmsdkCore.managers.comm.MediaTagReadRequestBuilder;
import com.elveto.cmsdkCore.managers.comm.base.RequestHolderFactory;
import com.elveto.cmsdkCore.managers.comm.base.RequestsPipelineManager;
import com.elveto.cmsdkCore.managers.util.BaseManager;
import com.elveto.cmsdkCore.tags.BaseReadHolder;
import com.elveto.cmsdkCore.tags.ConsumerTagReadAllHolder;
import com.elveto.cmsdkCore.tags.MediaItemHolder;
import com.elveto.cmsdkCore.tags.MediaTagMultiHolder;
import com.elveto.cmsdkCore.tags.MediaTagReadHolder;
import com.elveto.cmsdkCore.tags.MediaTagReadRegisteredTagsHolder;
import com.elveto.cmsdkCore.tags.TagReadCallback;
import com.elveto.cmsdkCore.util.Logger;
import com.elveto.cmsdkCore.util.Utils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Singleton manager, reached only through getInstance, because the constructor is private and the
 * context and handler are set up in initialize.
 */
public class TagReadingManager extends BaseManager {
    private static final String TAG = "TagReadingManager";
    /**
     * volatile so the double-checked lock in getInstance publishes a fully initialized object; a
     * thread that sees it non-null also sees mContext and the handler already set.
     */
    private static volatile TagReadingManager mInstance = null;
    /**
     * Bound to the main looper in initialize; every network result reaches callbacks through it,
     * so callbacks driven by a response run on the main thread.
     */
    private Handler mMainThreadHandler;
    /**
     * True from the moment readRecoProfileConsumerTag starts its read until that read's callback
     * runs; while it is true, further calls only log and return.
     */
    private volatile boolean isReadingRecoProfile = false;

    /**
     * Builds the instance under the class lock and runs initialize before assigning mInstance, so
     * no caller gets an instance whose handler is still null. Configuration.GLOBALCONTEXT must
     * already be set on the first call, since initialize calls getMainLooper on it.
     */
    public static TagReadingManager getInstance() {
        if (mInstance == null) {
            synchronized (TagReadingManager.class) {
                if (mInstance == null) {
                    TagReadingManager instance = new TagReadingManager();
                    instance.initialize();
                    mInstance = instance;
                }
            }
        }
        return mInstance;
    }

    private TagReadingManager() {

    }

    /**
     * Takes the process-wide context from Configuration and creates the main-thread handler; it
     * runs once, inside the lock in getInstance.
     */
    private void initialize() {
        mContext = Configuration.GLOBALCONTEXT;
        mMainThreadHandler = new Handler(mContext.getMainLooper());
    }

    /**
     * Asks the service for the registered media tag names and returns them in a
     * MediaTagReadRegisteredTagsHolder. Unlike the other reads, it makes no current-user check and
     * passes -1L where the others pass the user's primary id, so the request is queued whether or
     * not anyone is signed in.
     */
    @SuppressWarnings("unchecked")
    public void readRegisteredMediaTags(final TagReadCallback tagReadCallback) {
        // Copied into a final local so the anonymous processor and its Runnable can capture it.
        final Handler mainThreadHandler = mMainThreadHandler;

        RequestsPipelineManager.getInstance().addRequest(RequestHolderFactory.createRequestHolder(mContext,
                RequestHolderFactory.Priority.MEDIUM,
                -1L,
                new MediaTagReadRegisteredTagsRequestBuilder(),
                new RequestHolderFactory.BaseManagerWsResponseProcessor<TagReadingManager>(this) {
                    @Override
                    public void onProcessResponse(TagReadingManager tagReadingManager, Map<?, ?> responseMap) {
                        MediaTagReadRegisteredTagsHolder retFinal = null;
                        // When the processor has no manager or no response map, the else branch
                        // posts with retFinal still null, so the caller gets onTagsReadFailure.
                        if (tagReadingManager != null && responseMap != null) {
                            try {
                                Object oCode = responseMap.get("code");
                                // Any code other than "200" leaves retFinal null and falls through
                                // to the finally, which reports failure. A missing code makes
                                // toString throw; the finally still posts a failure before the
                                // exception leaves this method.
                                if (oCode.toString().equals("200")) {
                                    Map<String, Object> dataMap = (Map<String, Object>) responseMap.get("data");

                                    if (dataMap != null) {
                                        // Each item must be a map with a "name" entry; for example
                                        // [{name:"like"},{name:"skip"}] yields ["like","skip"]. A
                                        // null list or an item without "name" throws inside the
                                        // try, and the finally then reports failure.
                                        ArrayList<Object> resultItems = (ArrayList<Object>) dataMap.get("result_items");
                                        ArrayList<String> tagsList = new ArrayList<>();
                                        for (Map<String, Object> resItem : (ArrayList<Map<String, Object>>) (ArrayList<?>) resultItems) {
                                            String tName = resItem.get("name").toString();
                                            tagsList.add(tName);
                                        }
                                        retFinal = new MediaTagReadRegisteredTagsHolder(tagsList);
                                    }//allright processed
                                }
                            } finally {
                                // The finally runs on both the normal and the throwing path, so
                                // one callback is posted per response on this branch; retFinal is
                                // non-null only if the whole list was read.
                                final MediaTagReadRegisteredTagsHolder retFinal1 = retFinal;
                                // Posting moves the callback off the thread that processed the
                                // response and onto the main looper.
                                mainThreadHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (retFinal1 == null) {
                                            tagReadCallback.onTagsReadFailure();
                                        } else {
                                            tagReadCallback.onTagsReadSuccess(retFinal1);
                                        }
                                    }
                                });
                            }//finally
                        } else {
                            final MediaTagReadRegisteredTagsHolder retFinal1 = retFinal;
                            mainThreadHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (retFinal1 == null) {
                                        tagReadCallback.onTagsReadFailure();
                                    } else {
                                        tagReadCallback.onTagsReadSuccess(retFinal1);
                                    }
                                }
                            });
                        }
                    }//process
                }));
    }//readRegisteredMediaTags

    /**
     * Reads the consumer tags named in tagsList for the signed-in user and returns them as string
     * pairs in a ConsumerTagReadAllHolder. Without a user, or without a session that passes the
     * app-version check, it calls onTagsReadFailure at once on the calling thread rather than
     * through the handler, and queues nothing.
     */
    @SuppressWarnings("unchecked")
    public void readAllConsumerTags(List<String> tagsList, final TagReadCallback tagReadCallback) {
        DbUserEntry currentUser = SignupManager.getInstance().getCurrentUser();
        if (currentUser == null) {
            Logger.log(TAG, "No current user!");
            tagReadCallback.onTagsReadFailure();
        } else if (!currentUser.hasSessionIdWithAppVersionCheck()) {
            Logger.log(TAG, "No active session with appVersion check for current user!");
            tagReadCallback.onTagsReadFailure();
        } else {
            final Handler mainThreadHandler = mMainThreadHandler;

            // The user's primary id goes into the request holder, tying this request to that user.
            RequestsPipelineManager.getInstance().addRequest(RequestHolderFactory.createRequestHolder(mContext,
                    RequestHolderFactory.Priority.MEDIUM,
                    currentUser.getPrimaryId(),
                    new ConsumerTagReadAllRequestBuilder(tagsList),
                    new RequestHolderFactory.BaseManagerWsResponseProcessor<TagReadingManager>(this) {
                        @Override
                        public void onProcessResponse(TagReadingManager tagReadingManager, Map<?, ?> responseMap) {
                            ConsumerTagReadAllHolder retFinal = null;
                            if (tagReadingManager != null && responseMap != null) {
                                try {
                                    Object oCode = responseMap.get("code");
                                    // Same gate as the other processors: only a "200" code with a
                                    // non-null "data" map can produce a holder; anything else ends
                                    // in a failure callback.
                                    if (oCode.toString().equals("200")) {
                                        Map<String, Object> dataMap = (Map<String, Object>) responseMap.get("data");

                                        if (dataMap != null) {
                                            ArrayList<Object> resultItems = (ArrayList<Object>) dataMap.get("result_items");
                                            Map<String, Object> tagsMap;
                                            // Only the first result item is read. An absent or
                                            // empty list leaves tagsMap null, so retFinal stays
                                            // null and the caller gets a failure.
                                            if (resultItems == null || resultItems.isEmpty()) {
                                                tagsMap = null;
                                            } else {
                                                tagsMap = (Map<String, Object>) resultItems.get(0);
                                            }
                                            if (tagsMap != null) {
                                                Object tagss = tagsMap.get("tags");
                                                // A "tags" entry that is missing or is not a map
                                                // counts as an empty tag set and is reported as a
                                                // success with an empty map, not as a failure.
                                                if (!(tagss instanceof Map)) {
                                                    retFinal = new ConsumerTagReadAllHolder(new HashMap<String, String>());
                                                } else {
                                                    Map<Object, Object> tags = (Map<Object, Object>) tagss;

                                                    HashMap<String, String> tagsHM = new HashMap<>();
                                                    // Keys and values are turned into strings, and
                                                    // entries with a null key or null value are dropped;
                                                    // for example {reco_profile:"abc", age:30, x:null}
                                                    // becomes {"reco_profile":"abc","age":"30"}.
                                                    for (Object tKey : tags.keySet()) {
                                                        if (tKey != null && tags.get(tKey) != null) {
                                                            tagsHM.put(tKey.toString(), tags.get(tKey).toString());
                                                        }
                                                    }

                                                    retFinal = new ConsumerTagReadAllHolder(tagsHM);
                                                }
                                            }
                                        }//allright processed
                                    }
                                } finally {
                                    // Posts the result, or a failure when it is still null, to the
                                    // main thread whether parsing finished or threw.
                                    final ConsumerTagReadAllHolder retFinal1 = retFinal;
                                    mainThreadHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (retFinal1 == null) {
                                                tagReadCallback.onTagsReadFailure();
                                            } else {
                                                tagReadCallback.onTagsReadSuccess(retFinal1);
                                            }
                                        }
                                    });
                                }//finally
                            } else {
                                final ConsumerTagReadAllHolder retFinal1 = retFinal;
                                mainThreadHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (retFinal1 == null) {
                                            tagReadCallback.onTagsReadFailure();
                                        } else {
                                            tagReadCallback.onTagsReadSuccess(retFinal1);
                                        }
                                    }
                                });
                            }
                        }//process
                    }));
        }

    }//readAllConsumerTags

    /**
     * Refreshes the stored reco_profile value by reading that single consumer tag. It does so only
     * when no such read is running, the device is online and PersistentConfiguration says the
     * stored value is due for update. Each skipped case only logs and returns, with no callback
     * and no change to stored data.
     */
    public void readRecoProfileConsumerTag() {
        if (isReadingRecoProfile) {
            Logger.log(TAG, "readRecoProfileConsumerTag: is reading at the moment!");
        } else if (!Utils.isDeviceOnline()) {
            Logger.log(TAG, "readRecoProfileConsumerTag: not online at the moment!");
        } else if (!PersistentConfiguration.getInstance().shouldUpdateRecoProfile()) {
            Logger.log(TAG, "updateRecoProfileConsumerTag: TTL check, secs=" + PersistentConfiguration.getInstance().
                    getRecoProfileTtlSeconds());
        } else {
            Logger.log(TAG, "updateRecoProfileConsumerTag: TTL allowed, secs=" + PersistentConfiguration.getInstance().
                    getRecoProfileTtlSeconds());
            // Requests only the "reco_profile" tag, the same key looked up again in the success
            // callback below.
            ArrayList<String> tagList = new ArrayList<String>();
            tagList.add("reco_profile");
            Logger.log(TAG, "updateRecoProfileConsumerTag: readAllConsumerTags: " + tagList);
            // Set before the call. If readAllConsumerTags fails at once for lack of a user or
            // session, onTagsReadFailure runs synchronously and clears the flag before the call
            // returns.
            isReadingRecoProfile = true;
            readAllConsumerTags(tagList, new TagReadCallback() {
                @Override
                public void onTagsReadSuccess(BaseReadHolder holder) {
                    // Every success stores a value: the tag's text when it is non-empty, otherwise
                    // the empty string, so a profile absent on the server clears the stored one.
                    // For example, tags {"reco_profile":"abc"} store "abc", and an empty tag map
                    // stores "".
                    if (holder instanceof ConsumerTagReadAllHolder) {
                        ConsumerTagReadAllHolder allHolder = (ConsumerTagReadAllHolder) holder;
                        HashMap<String, String> tags = allHolder.getTags();
                        if (tags != null) {
                            String val = tags.get("reco_profile");
                            if (!TextUtils.isEmpty(val)) {
                                PersistentConfiguration.getInstance().setRecoProfileValue(val);
                            } else {
                                Logger.log(TAG, "updateRecoProfileConsumerTag: no value for reco_profile");
                                PersistentConfiguration.getInstance().setRecoProfileValue("");
                            }
                        } else {
                            Logger.log(TAG, "updateRecoProfileConsumerTag: no consumer tags");
                            PersistentConfiguration.getInstance().setRecoProfileValue("");
                        }
                    } else {
                        Logger.log(TAG, "updateRecoProfileConsumerTag: abnormal response?");
                        PersistentConfiguration.getInstance().setRecoProfileValue("");
                    }
                    // Cleared last on success and in onTagsReadFailure, so the next call can start
                    // a new read.
                    isReadingRecoProfile = false;
                }

                @Override
                public void onTagsReadFailure() {
                    Logger.log(TAG, "updateRecoProfileConsumerTag: tags reading failed!");
                    isReadingRecoProfile = false;
                }
            });
        }
    }//readRecoProfileConsumerTag


    /**
     * Shorthand that delegates with -1 for both timestamps and aggregation turned on.
     */
    public void readMediaTags(String tagName, TagReadCallback tagReadCallback) {
        readMediaTags(tagName, -1, -1, true, tagReadCallback);
    }

    /**
     * Reads the values of one media tag for the signed-in user, bounded by integer start and end
     * timestamps, and delivers a MediaTagReadHolder through MediaTagReadResponseProcessor. Without
     * a current user it fails at once on the calling thread. No session check is made here, unlike
     * readAllConsumerTags.
     */
    public void readMediaTags(String tagName, int startTs, int endTs, boolean aggregate,
                              TagReadCallback tagReadCallback) {
        DbUserEntry currentUser = SignupManager.getInstance().getCurrentUser();
        if (currentUser == null) {
            Logger.log(TAG, "No current user!");
            tagReadCallback.onTagsReadFailure();
        } else {
            // Passed to the processor's constructor instead of being captured, because
            // MediaTagReadResponseProcessor is a named class.
            Handler mainThreadHandler = mMainThreadHandler;

            RequestsPipelineManager.getInstance().addRequest(RequestHolderFactory.createRequestHolder(mContext,
                    RequestHolderFactory.Priority.MEDIUM,
                    currentUser.getPrimaryId(),
                    new MediaTagReadRequestBuilder(tagName, startTs, endTs, aggregate), new MediaTagReadResponseProcessor(this,
                            mainThreadHandler,
                            tagName,
                            tagReadCallback)));
        }
    }//readMediaTags

    /**
     * Same as the timestamp overload but passes Date bounds to the request builder; the same
     * MediaTagReadResponseProcessor parses the response.
     */
    public void readMediaTags(String tagName, Date startDate, Date endDate, boolean aggregate,
                              TagReadCallback tagReadCallback) {
        DbUserEntry currentUser = SignupManager.getInstance().getCurrentUser();
        if (currentUser == null) {
            Logger.log(TAG, "No current user!");
            tagReadCallback.onTagsReadFailure();
        } else {
            Handler mainThreadHandler = mMainThreadHandler;

            RequestsPipelineManager.getInstance().addRequest(RequestHolderFactory.createRequestHolder(mContext,
                    RequestHolderFactory.Priority.MEDIUM,
                    currentUser.getPrimaryId(),
                    new MediaTagReadRequestBuilder(tagName, startDate, endDate, aggregate), new MediaTagReadResponseProcessor(this,
                            mainThreadHandler,
                            tagName,
                            tagReadCallback)));
        }
    }//readMediaTags

    /**
     * Reads tag counts for a list of media items and tag names for the signed-in user, returning
     * one MediaTagMultiEntry per result item in a MediaTagMultiHolder. Without a current user it
     * fails at once on the calling thread and queues nothing.
     */
    @SuppressWarnings("unchecked")
    public void readAllMediaTags(List<MediaItemHolder> mediaItems, List<String> mediaTags, final TagReadCallback tagReadCallback) {
        DbUserEntry currentUser = SignupManager.getInstance().getCurrentUser();
        if (currentUser == null) {
            Logger.log(TAG, "No current user!");
            tagReadCallback.onTagsReadFailure();
        } else {
            final Handler mainThreadHandler = mMainThreadHandler;

            RequestsPipelineManager.getInstance().addRequest(RequestHolderFactory.createRequestHolder(mContext,
                    RequestHolderFactory.Priority.MEDIUM,
                    currentUser.getPrimaryId(),
                    new MediaTagReadAllRequestBuilder(mediaItems, mediaTags),
                    new RequestHolderFactory.BaseManagerWsResponseProcessor<TagReadingManager>(this) {
                        @Override
                        public void onProcessResponse(final TagReadingManager tagReadingManager, Map<?, ?> responseMap) {
                            MediaTagMultiHolder retFinal = null;
                            if (tagReadingManager != null && responseMap != null) {
                                try {
                                    Object oCode = responseMap.get("code");
                                    if (oCode.toString().equals("200")) {
                                        Map<String, Object> dataMap = (Map<String, Object>) responseMap.get("data");

                                        if (dataMap != null) {
                                            // Each result item needs "media_id" and "media_kind",
                                            // while "third_party_id" is optional and becomes null
                                            // when absent. A null list or a missing required field
                                            // throws inside the try, and the finally reports
                                            // failure.
                                            ArrayList<Object> resultItems = (ArrayList<Object>) dataMap.get("result_items");
                                            ArrayList<MediaTagMultiHolder.MediaTagMultiEntry> resultItemsArr = new ArrayList<>();
                                            for (Map<String, Object> resItem : (ArrayList<Map<String, Object>>) (ArrayList<?>) resultItems) {
                                                String mIdVal = resItem.get("media_id").toString();
                                                String mKindVal = resItem.get("media_kind").toString();
                                                String mTpIdVal = resItem.get("third_party_id") != null ? resItem.get("third_party_id").toString() : null;
                                                // "user" maps tag names to this user's own values,
                                                // each parsed as an int; a value that is not integer
                                                // text throws and the whole read fails. A missing
                                                // "user" map leaves userHM empty, so every total
                                                // below gets a user value of 0.
                                                HashMap<String, Integer> userHM = new HashMap<>();
                                                Map<String, Object> userMap = (Map<String, Object>) resItem.get("user");
                                                if (userMap != null) {
                                                    for (Object uKey : userMap.keySet()) {
                                                        Object uVal = userMap.get(uKey);
                                                        int uInt = Integer.parseInt(uVal.toString());
                                                        userHM.put(uKey.toString(), uInt);
                                                    }
                                                }
                                                HashMap<String, MediaTagMultiHolder.MediaTagMultiCounts> totalsHM = new HashMap<>();
                                                Map<String, Object> totalsMap = (Map<String, Object>) resItem.get("totals");
                                                if (totalsMap != null) {
                                                    // Each tag in "totals" becomes a MediaTagMultiCounts
                                                    // that pairs the user's value for the same tag, or 0
                                                    // when the user map lacks it, with the list of
                                                    // value/count pairs.
                                                    for (Object tKey : totalsMap.keySet()) {
                                                        Object tObj = totalsMap.get(tKey);
                                                        String tKStr = tKey.toString();
                                                        Integer tInt = userHM.get(tKStr);
                                                        int userValueInt = tInt != null ? tInt.intValue() : 0;

                                                        // A totals entry that is not a list still produces
                                                        // counts with an empty item list, so the tag name
                                                        // stays present in the result.
                                                        if (!(tObj instanceof ArrayList)) {
                                                            totalsHM.put(tKStr,
                                                                    new MediaTagMultiHolder.MediaTagMultiCounts(userValueInt,
                                                                            new ArrayList<MediaTagMultiHolder.MediaTagMultiTotalItem>()));
                                                        } else {
                                                            ArrayList<Object> tObjArr = (ArrayList<Object>) tObj;
                                                            ArrayList<MediaTagMultiHolder.MediaTagMultiTotalItem> totalItems = new ArrayList<>();
                                                            for (Map<String, Object> titem : (ArrayList<Map<String, Object>>) (ArrayList<?>) tObjArr) {
                                                                // Pairs missing "value" or "count" are skipped, and
                                                                // the rest are parsed as ints. For example, user
                                                                // {"like":"1"} and totals
                                                                // {"like":[{value:1,count:5},{value:0,count:2},{value:1}],
                                                                // "skip":"n/a"} give like -> (1, [(1,5),(0,2)]) and
                                                                // skip -> (0, []).
                                                                if (titem.get("value") != null && titem.get("count") != null) {
                                                                    String vStr = titem.get("value").toString();
                                                                    String cStr = titem.get("count").toString();
                                                                    int vInt = Integer.parseInt(vStr);
                                                                    int cInt = Integer.parseInt(cStr);
                                                                    MediaTagMultiHolder.MediaTagMultiTotalItem mitem = new MediaTagMultiHolder.MediaTagMultiTotalItem(vInt, cInt);
                                                                    totalItems.add(mitem);
                                                                }
                                                            }
                                                            totalsHM.put(tKStr, new MediaTagMultiHolder.MediaTagMultiCounts(userValueInt, totalItems));
                                                        }
                                                    }
                                                }

                                                MediaTagMultiHolder.MediaTagMultiEntry entry = new
                                                        MediaTagMultiHolder.MediaTagMultiEntry(mIdVal, mKindVal,
                                                        mTpIdVal, totalsHM);

                                                resultItemsArr.add(entry);
                                            }
                                            // Built only when every item parsed. An empty result
                                            // list still gives a holder, so the caller sees
                                            // success with no entries.
                                            retFinal = new MediaTagMultiHolder(resultItemsArr);
                                        }  //data!=null
                                    }  //code 200
                                } finally {
                                    // Single delivery point for the parsed holder, or for a
                                    // failure when it is still null, run on the main looper.
                                    final MediaTagMultiHolder retFinal1 = retFinal;
                                    mainThreadHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (retFinal1 == null) {
                                                tagReadCallback.onTagsReadFailure();
                                            } else {
                                                tagReadCallback.onTagsReadSuccess(retFinal1);
                                            }
                                        }
                                    });
                                }//finally
                            } else {
                                // No manager or no response map leaves retFinal null, so this
                                // branch always reports failure.
                                final MediaTagMultiHolder retFinal1 = retFinal;
                                mainThreadHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (retFinal1 == null) {
                                            tagReadCallback.onTagsReadFailure();
                                        } else {
                                            tagReadCallback.onTagsReadSuccess(retFinal1);
                                        }
                                    }
                                });
                            }
                        }//process
                    }));
        }//has active current user

    }//readAllMediaTags

    /**
     * Response processor shared by both readMediaTags overloads. It carries the requested tag name
     * into the result holder, together with the handler and callback to use. As an inner class,
     * each instance also keeps a reference to the enclosing manager.
     */
    private class MediaTagReadResponseProcessor extends RequestHolderFactory.BaseManagerWsResponseProcessor<TagReadingManager> {
        String tagName;
        Handler mainThreadHandler;
        TagReadCallback tagReadCallback;

        MediaTagReadResponseProcessor(TagReadingManager classInstance, Handler mainThreadHandler, String tagName, TagReadCallback tagReadCallback) {
            super(classInstance);
            this.tagName = tagName;
            this.mainThreadHandler = mainThreadHandler;
            this.tagReadCallback = tagReadCallback;
        }

        @Override
        public void onProcessResponse(TagReadingManager tagsManager, Map<?, ?> responseMap) {
            MediaTagReadHolder retFinal = null;
            if (tagsManager != null && responseMap != null) {
                try {
                    Object oCode = responseMap.get("code");
                    if (oCode.toString().equals("200")) {
                        Map<String, Object> dataMap = (Map<String, Object>) responseMap.get("data");

                        if (dataMap != null) {
                            ArrayList<Object> resultItems = (ArrayList<Object>) dataMap.get("result_items");
                            ArrayList<MediaTagReadHolder.MediaTagReadEntry> resultItemsArr = new ArrayList<>();
                            // Unlike the multi-tag read, a missing "result_items" list is allowed
                            // and yields a holder with no entries, reported as success.
                            if (resultItems != null) {
                                for (Map<String, Object> resItem : (ArrayList<Map<String, Object>>) (ArrayList<?>) resultItems) {
                                    String mIdVal = resItem.get("media_id").toString();
                                    String mKindVal = resItem.get("media_kind").toString();
                                    // "value" must be integer text; for example "3" becomes 3. A
                                    // missing field or non-numeric text throws, and the finally
                                    // posts a failure.
                                    String mValVal = resItem.get("value").toString();
                                    int mValInt = Integer.parseInt(mValVal);
                                    String mTpIdVal = resItem.get("third_party_id") != null ? resItem.get("third_party_id").toString() : null;

                                    MediaTagReadHolder.MediaTagReadEntry entry = new
                                            MediaTagReadHolder.MediaTagReadEntry(mIdVal, mKindVal, mValInt, mTpIdVal);

                                    resultItemsArr.add(entry);
                                }
                            }
                            // The holder is labelled with the tag name given to the request, not
                            // with a name read from the response.
                            retFinal = new MediaTagReadHolder(tagName, resultItemsArr);
                        }  //data!=null
                    }  //code 200
                } finally {
                    final MediaTagReadHolder retFinal1 = retFinal;
                    mainThreadHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (retFinal1 == null) {
                                tagReadCallback.onTagsReadFailure();
                            } else {
                                tagReadCallback.onTagsReadSuccess(retFinal1);
                            }
                        }
                    });
                }//finally
            } else {
                // Reached when there is no manager or no response map; retFinal is still null
                // here, so this always reports failure.
                final MediaTagReadHolder retFinal1 = retFinal;
                mainThreadHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (retFinal1 == null) {
                            tagReadCallback.onTagsReadFailure();
                        } else {
                            tagReadCallback.onTagsReadSuccess(retFinal1);
                        }
                    }
                });
            }//else
        }//process
    }//MediaTagReadResponseProcessor


    public void cancel() {

    }


}
