/*
 * Sends a numeric tag on one media item, identified by id and kind, or a delete of such a tag, and
 * keeps the local database in step with the server's answer. The value is stored as a string in
 * the base class and turned back into an integer when the request map is built. As with consumer
 * tags, a tag loaded from a DbMediaTag row has that row deleted on a delete outcome and left in
 * place on a keep outcome. A tag built in memory is inserted only on a keep outcome.
 */
package com.elveto.cmsdkCore.tags;

import android.content.Context;

import com.elveto.cmsdkCore.CMSDKTypes;
import com.elveto.cmsdkCore.dao.DbMediaTag;
import com.elveto.cmsdkCore.db.CMSDKDatabaseFetcher;
import com.elveto.cmsdkCore.db.Itemable;
import com.elveto.cmsdkCore.logic.reporting.ReportingBroadcastReceiver;
import com.elveto.cmsdkCore.logic.tags.BaseTagSendingContext;
import com.elveto.cmsdkCore.managers.comm.MediaTagRequestBuilder;
import com.elveto.cmsdkCore.managers.comm.base.RequestHolderFactory;
import com.elveto.cmsdkCore.managers.comm.base.RequestsPipelineManager;

import java.util.Map;

public class MediaTag extends BaseTag {
    private static final long serialVersionUID = 9156169332259303633L;

    private String mediaId;
    private String mediaKind;
    /**
     * Set only by the row constructor. flushFromDatabase needs it, and it decides whether a
     * response deletes this row or inserts a new one.
     */
    private DbMediaTag dbMediaTag = null;

    public MediaTag(DbMediaTag entry) {
        super(entry.getName(), entry.getValue());
        dbMediaTag = entry;
        mediaId = entry.getMediaId();
        mediaKind = entry.getMediaKind();
        isDeleteAction = entry.isToDelete();
    }

    @Override
    public Itemable getItemableIfProvided() {
        return dbMediaTag;
    }

    public MediaTag() {
    }

    // Integer.MAX_VALUE stands for "no value"
    public MediaTag(String mediaId, CMSDKTypes.ContentType contentType, String tagKey, int tagValue) {
        // For example, tagValue 3 becomes "3", while the sentinel leaves the value null.
        super(tagKey, tagValue != Integer.MAX_VALUE ? String.valueOf(tagValue) : null);
        this.mediaId = mediaId;
        // The content type is kept as its String.valueOf text, so a null type becomes "null".
        mediaKind = String.valueOf(contentType);
    }

    @Override
    public String getTagClassKey() {
        return MediaTag.class.toString();
    }

    /**
     * Explicit delete of a tag, no value
     *
     * @param mediaId
     * @param contentType
     * @param tagKey
     * @param isDeleteTag
     */
    public MediaTag(String mediaId, CMSDKTypes.ContentType contentType, String tagKey, boolean isDeleteTag) {
        // Delete tags reuse the numeric constructor with the sentinel, so they carry no value.
        this(mediaId, contentType, tagKey, Integer.MAX_VALUE);
        isDeleteAction = isDeleteTag;
    }

    public String getMediaId() {
        return mediaId;
    }

    public void setMediaId(String mediaId) {
        this.mediaId = mediaId;
    }

    public String getMediaKind() {
        return mediaKind;
    }

    public void setMediaKind(String mediaKind) {
        this.mediaKind = mediaKind;
    }

    @Override
    public long saveToDb(Context context, long userId) {
        CMSDKDatabaseFetcher db = new CMSDKDatabaseFetcher(context);

        long internalId = db.insertMediaTag(userId, mediaId, mediaKind, getTagKey(), getTagValue(), isTagToDelete());
        if (internalId >= 0) {
            ReportingBroadcastReceiver.sendBroadcast(1, 5);
        }

        return internalId;
    }

    @Override
    public void flush(Context context, long userId, BaseTagSendingContext sendingContext) {
        doFlush(context, userId, sendingContext);
    }

    @Override
    public void flushFromDatabase(Context context, BaseTagSendingContext sendingContext) {
        // Only a tag with a row and a user id other than -1 is sent from the database.
        if (dbMediaTag != null && dbMediaTag.getUserId() != -1) {
            doFlush(context, dbMediaTag.getUserId(), sendingContext);
        }
    }

    private void doFlush(final Context context, final long userId, final BaseTagSendingContext sendingContext) {
        final CMSDKDatabaseFetcher dbFetcher = new CMSDKDatabaseFetcher(context);

        RequestHolderFactory.RequestHolderResponseProcessor processor =
                new RequestHolderFactory.RequestHolderResponseProcessor() {
                    @Override
                    public void onProcessResponse(Map<?, ?> response) {
                        BaseTagProcessResponseResult result = processFlushTagResult(response);

                        switch (result) {
                            case DeleteFromDb:
                                if (dbMediaTag != null && dbMediaTag.isSaved()) {
                                    dbFetcher.deleteItemable(dbMediaTag);
                                }
                                break;
                            case KeepInDb:
                            case KeepInDbOnServerFailure:
                                // Inserts only when no saved row exists, so a kept row is not
                                // stored twice.
                                if (dbMediaTag == null || !dbMediaTag.isSaved()) {
                                    saveToDb(context, userId);
                                }
                                break;
                        }

                        if (sendingContext != null && sendingContext.callback != null) {
                            sendingContext.callback.onTagProcessed(context, MediaTag.this, userId, result, sendingContext);
                        }
                    }
                };

        // Queued at medium priority; the processor above receives the response map for this
        // request.
        RequestsPipelineManager.getInstance().addRequest(
                RequestHolderFactory.createRequestHolder(context, RequestHolderFactory.Priority.MEDIUM, userId,
                        new MediaTagRequestBuilder()
                                .setTag(this, isTagToDelete()),
                        processor));
    }

    @Override
    public Map<Object, Object> returnObjectMap() {
        // Starts from the tag key and the optional string value set by the base class.
        Map<Object, Object> dicts = super.returnObjectMap();

        dicts.put("media_id", mediaId);
        dicts.put("media_kind", mediaKind);
        // For a non-delete tag the string value is replaced by its integer, for example "7"
        // becomes 7. A value that does not parse, including a null value, leaves the base entry as
        // it was.
        if (!isTagToDelete()) {
            try {
                dicts.put("value", Integer.parseInt(getTagValue()));
            } catch (NumberFormatException nfe) {
            }
        }

        return dicts;
    }
}
