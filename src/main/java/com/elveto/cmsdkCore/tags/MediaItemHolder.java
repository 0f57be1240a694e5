/*
 * Pairs a media id with its content type; both stay null when built with the no-argument
 * constructor.
 */
package com.elveto.cmsdkCore.tags;

import com.elveto.cmsdkCore.CMSDKTypes;

public class MediaItemHolder {
    private String mediaId;
    private CMSDKTypes.ContentType contentType;

    public MediaItemHolder() {

    }
    public MediaItemHolder(String mediaId, CMSDKTypes.ContentType contentType) {
        this.mediaId = mediaId;
        this.contentType = contentType;
    }

    public String getMediaId() {
        return mediaId;
    }

    public CMSDKTypes.ContentType getContentType() {
        return contentType;
    }
}
