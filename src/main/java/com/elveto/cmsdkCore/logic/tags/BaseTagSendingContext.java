/*
 * Carries how a tag is being sent, alone or as part of a database flush, and which callback gets
 * its result.
 */
package com.elveto.cmsdkCore.logic.tags;

public class BaseTagSendingContext {

    public enum Mode{
        SingleTag,
        FlushingTags
    }

    public Mode modeSending;
    public BaseTagProcessedCallback callback;

    public BaseTagSendingContext(Mode modeSending, BaseTagProcessedCallback callback) {
        this.modeSending = modeSending;
        this.callback = callback;
    }
}
