/*
 * Receives the result of sending one tag for a user, with the context used to send it.
 */
package com.elveto.cmsdkCore.logic.tags;

import android.content.Context;

import com.elveto.cmsdkCore.tags.BaseTag;

public interface BaseTagProcessedCallback {
    void onTagProcessed(Context context, BaseTag tag, long userPrimaryId, BaseTag.BaseTagProcessResponseResult result, BaseTagSendingContext baseTagSendingContext);
}
