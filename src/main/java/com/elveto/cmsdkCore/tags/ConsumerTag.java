/*
 * Sends a plain key/value tag, or a delete of a key, for a user through the request pipeline, then
 * brings the local database in line with the outcome. A tag built from a DbConsumerTag row keeps
 * that row: a delete outcome removes the row and a keep outcome leaves it alone. A tag built in
 * memory has no row, so a keep outcome inserts one and a delete outcome changes nothing. The
 * optional sending-context callback receives the result after the database step.
 */
package com.elveto.cmsdkCore.tags;

import android.content.Context;

import com.elveto.cmsdkCore.dao.DbConsumerTag;
import com.elveto.cmsdkCore.db.CMSDKDatabaseFetcher;
import com.elveto.cmsdkCore.db.Itemable;
import com.elveto.cmsdkCore.logic.reporting.ReportingBroadcastReceiver;
import com.elveto.cmsdkCore.logic.tags.BaseTagSendingContext;
import com.elveto.cmsdkCore.managers.comm.ConsumerTagRequestBuilder;
import com.elveto.cmsdkCore.managers.comm.base.RequestHolderFactory;
import com.elveto.cmsdkCore.managers.comm.base.RequestsPipelineManager;

import java.util.Map;

public class ConsumerTag extends BaseTag {

    private static final long serialVersionUID = -1091129093031845020L;
    /**
     * Null unless the tag was built from a database row. It supplies the user for
     * flushFromDatabase and decides whether a response deletes this row or inserts a new one.
     */
    private DbConsumerTag dbConsumerTag = null;

    public ConsumerTag(DbConsumerTag entry) {
        super(entry.getName(), entry.getValue());
        dbConsumerTag = entry;
        isDeleteAction = entry.isToDelete();
    }

    public ConsumerTag(String tagKey, String tagValue) {
        super(tagKey, tagValue);
    }

    /**
     * Explicit delete of a tag, no value
     *
     * @param tagKey
     * @param isDeleteTag
     */
    public ConsumerTag(String tagKey, boolean isDeleteTag) {
        super(tagKey, null);
        isDeleteAction = isDeleteTag;
    }

    public ConsumerTag() {
    }

    @Override
    public String getTagClassKey() {
        return ConsumerTag.class.toString();
    }

    @Override
    public Itemable getItemableIfProvided() {
        return dbConsumerTag;
    }

    @Override
    public long saveToDb(Context context, long userId) {
        CMSDKDatabaseFetcher db = new CMSDKDatabaseFetcher(context);

        long internalId;
        internalId = db.insertConsumerTag(userId, getTagKey(), getTagValue(), isTagToDelete());
        // The report is broadcast only for a non-negative row id.
        if (internalId >= 0) {
            ReportingBroadcastReceiver.sendBroadcast(1, 5);
        }
        return internalId;
    }

    @Override
    public void flushFromDatabase(Context context, BaseTagSendingContext sendingContext) {
        // A tag without a row, or whose row carries user id -1, is not sent.
        if (dbConsumerTag != null && dbConsumerTag.getUserId() != -1) {
            doFlush(context, dbConsumerTag.getUserId(), sendingContext);
        }
    }

    @Override
    public void flush(Context context, long userId, BaseTagSendingContext sendingContext) {
        doFlush(context, userId, sendingContext);
    }

    private void doFlush(final Context context, final long userId, final BaseTagSendingContext sendingContext) {
        final CMSDKDatabaseFetcher dbFetcher = new CMSDKDatabaseFetcher(context);

        RequestHolderFactory.RequestHolderResponseProcessor processor =
                new RequestHolderFactory.RequestHolderResponseProcessor() {
                    @Override
                    public void onProcessResponse(Map<?, ?> response) {
                        // Runs with the response the pipeline delivers. A null response counts as
                        // no connection and ends in KeepInDb.
                        BaseTagProcessResponseResult result = processFlushTagResult(response);

                        switch (result) {
                            case DeleteFromDb:
                                if (dbConsumerTag != null && dbConsumerTag.isSaved()) {
                                    dbFetcher.deleteItemable(dbConsumerTag);
                                }
                                break;
                            case KeepInDb:
                            case KeepInDbOnServerFailure:
                                // The isSaved check stops an already stored row from being
                                // inserted a second time when it is kept again.
                                if (dbConsumerTag == null || !dbConsumerTag.isSaved()) {
                                    saveToDb(context, userId);
                                }
                                break;
                        }

                        if (sendingContext != null && sendingContext.callback != null) {
                            sendingContext.callback.onTagProcessed(context, ConsumerTag.this, userId, result, sendingContext);
                        }
                    }
                };

        // The delete flag travels with the tag to the request builder, and the request is queued
        // at medium priority.
        RequestsPipelineManager.getInstance().addRequest(
                RequestHolderFactory.createRequestHolder(context, RequestHolderFactory.Priority.MEDIUM, userId,
                        new ConsumerTagRequestBuilder()
                                .setTag(this, isTagToDelete()),
                        processor));
    }
}
