/*
 * Chooses the sender from the type of the sample row: a DbConsumerTag sample gets a
 * ConsumerTagsSender, and any other sample, including null, gets a plain BaseTagsSender.
 */
package com.elveto.cmsdkCore.logic.tags;

import android.content.Context;

import com.elveto.cmsdkCore.dao.DbConsumerTag;
import com.elveto.cmsdkCore.db.Itemable;

public class TagsSenderFactory {

    public BaseTagsSender createTagSender(Context context, Itemable itemableExample) {
        BaseTagsSender newSender = null;
        if (itemableExample instanceof DbConsumerTag) {
            newSender = new ConsumerTagsSender(context, itemableExample);
        }
        if (newSender == null) {
            newSender = new BaseTagsSender(context, itemableExample);
        }
        return newSender;
    }

}
