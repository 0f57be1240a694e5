/*
 * Sends consumer tags the same way as BaseTagsSender and only adds the reco_profile name constant.
 */
package com.elveto.cmsdkCore.logic.tags;

import android.content.Context;

import com.elveto.cmsdkCore.db.Itemable;

public class ConsumerTagsSender extends BaseTagsSender {

    public static final String CONSUMER_TAG_RECO_PROFILE = "reco_profile";

    ConsumerTagsSender(Context context, Itemable itemableExample) {
        super(context, itemableExample);
    }

}
