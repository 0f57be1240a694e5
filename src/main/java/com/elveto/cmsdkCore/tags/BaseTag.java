/*
 * Defines a tag as a key with an optional string value and a delete flag; subclasses store it in
 * the database and send it to the server. After a send, the subclass passes the server response
 * map to processFlushTagResult. That method maps the response code to a flush outcome, broadcasts
 * a report, and tells the subclass whether to keep or delete the stored row. returnObjectMap
 * builds the request fields that all tags share.
 */
package com.elveto.cmsdkCore.tags;

import android.content.Context;

import com.elveto.cmsdkCore.db.Itemable;
import com.elveto.cmsdkCore.logic.reporting.ReportingBroadcastReceiver;
import com.elveto.cmsdkCore.logic.tags.BaseTagSendingContext;
import com.elveto.cmsdkCore.util.Logger;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public abstract class BaseTag implements Serializable {
    private static final long serialVersionUID = 978425931998991474L;

    public enum BaseTagFlushResult {
        NoConnection,
        Success,
        ServerError,
        ResultError
    }

    public enum BaseTagProcessResponseResult {
        Unknown,
        KeepInDb,
        KeepInDbOnServerFailure,
        DeleteFromDb
    }

    private static final String TAG = BaseTag.class.getSimpleName();

    private String tagKey;
    private String tagValue;
    /**
     * Package-private so subclasses can set it from a stored entry or from an explicit delete
     * constructor.
     */
    boolean isDeleteAction;

    BaseTag() {

    }

    BaseTag(String tagKey, String tagValue) {
        this.tagKey = tagKey;
        this.tagValue = tagValue;
    }

    public String getTagKey() {
        return tagKey;
    }

    public String getTagValue() {
        return tagValue;
    }

    public boolean isDeleteAction() {
        return isDeleteAction;
    }

    public abstract String getTagClassKey();

    public abstract long saveToDb(Context context, long userId);

    public abstract void flushFromDatabase(Context context, BaseTagSendingContext sendingContext);

    public abstract void flush(Context context, long userId, BaseTagSendingContext sendingContext);


    /**
     * Reports the flush outcome and tells whether the tag should be deleted from or kept in the database.
     *
     * @param responseObjects server response, or null when there was no connection
     * @return what to do with the stored tag
     */
    BaseTagProcessResponseResult processFlushTagResult(Map<?, ?> responseObjects) {
        BaseTag.BaseTagFlushResult result = flushCheckResult(responseObjects);

        switch (result) {
            case Success:
                // The reported status depends on whether the sent tag was a delete.
                int sentStatus = isTagToDelete() ? 4 : 0;
                ReportingBroadcastReceiver.sendBroadcast(1, sentStatus);
                return BaseTagProcessResponseResult.DeleteFromDb;
            case ServerError:
                ReportingBroadcastReceiver.sendBroadcast(1, 6);
                return BaseTagProcessResponseResult.KeepInDbOnServerFailure;
            // A rejected key or value returns DeleteFromDb, the same as a success, rather than
            // being kept.
            case ResultError:
                ReportingBroadcastReceiver.sendBroadcast(1, 1);
                return BaseTagProcessResponseResult.DeleteFromDb;
        }
        // Only NoConnection reaches this line, so a tag that got no response is kept.
        return BaseTagProcessResponseResult.KeepInDb;
    }

    private BaseTagFlushResult flushCheckResult(Map<?, ?> result) {
        if (result == null) {
            return BaseTagFlushResult.NoConnection;
        }

        // The code is compared as text, so an Integer 200 and a String "200" both count as
        // success. Any code other than 200, 226 or 227, such as 500, is a ServerError.
        String code = result.get("code").toString();
        if ("200".equals(code)) {
            return BaseTagFlushResult.Success;
        } else if ("226".equals(code)) {
            Logger.log(TAG,"Server returned error: invalid TAG KEY has been used: "+getTagKey());
            return BaseTagFlushResult.ResultError;
        } else if ("227".equals(code)) {
            Logger.log(TAG,"Server returned error: invalid TAG VALUE has been used: "+getTagValue() + " for key="+getTagKey());
            return BaseTagFlushResult.ResultError;
        }
        return BaseTagFlushResult.ServerError;
    }

    public abstract Itemable getItemableIfProvided();

    public Map<Object, Object> returnObjectMap() {
        Map<Object, Object> dicts = new HashMap<>();

        dicts.put("tag", tagKey);
        // A null value, as on a delete tag built without a value, leaves the value key out
        // entirely.
        if (tagValue != null) {
            dicts.put("value", tagValue);
        }
        return dicts;
    }


    boolean isTagToDelete() {
        return isDeleteAction;
    }
}
