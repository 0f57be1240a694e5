/*
 * Describes one stream to request through the IMA SDK. It wraps a Source, which supplies the title
 * and id, and adds the keys, tokens, StreamRequest format and DRM ActionToken chosen on
 * ImaSourceBuilder. Those stream fields are final. The ad tag parameters and their two validity
 * bounds stay mutable, so they can be replaced on the same instance after it is built. isVod()
 * decides only from whether an asset key was set.
 */
package com.alletec.doris.ext.ima.entity;

import com.telrorix.shield.drm.entity.ActionToken;
import com.alletec.doris.entity.Source;
import com.google.ads.interactivemedia.v3.api.StreamRequest;

public class ImaSource {

    private final Source source;

    private final String assetKey;
    private final String contentSourceId;
    private final String videoId;
    private final String authToken;
    private final String apiKey;
    private final StreamRequest.StreamFormat streamFormat;
    private final ActionToken drmParams;

    /**
     * The only mutable state. The builder leaves these as null and 0 unless set, and nothing in
     * this class compares the two bounds with each other or with a clock.
     */
    private AdTagParameters adTagParameters;
    private long adTagParametersValidFrom;
    private long adTagParametersValidUntil;

    /**
     * Package-private, so instances come from ImaSourceBuilder.build(), which supplies the
     * defaults for any field the caller did not set.
     */
    ImaSource(Source source, String assetKey, String contentSourceId, String videoId,
              String authToken, String apiKey, StreamRequest.StreamFormat streamFormat, ActionToken drmParams,
              AdTagParameters adTagParameters, long adTagParametersValidFrom, long adTagParametersValidUntil) {
        this.source = source;
        this.assetKey = assetKey;
        this.contentSourceId = contentSourceId;
        this.videoId = videoId;
        this.authToken = authToken;
        this.apiKey = apiKey;
        this.streamFormat = streamFormat;
        this.drmParams = drmParams;
        this.adTagParameters = adTagParameters;
        this.adTagParametersValidFrom = adTagParametersValidFrom;
        this.adTagParametersValidUntil = adTagParametersValidUntil;
    }

    public Source getSource() {
        return source;
    }

    /**
     * Reads from the wrapped Source on every call rather than caching. A null source, which the
     * builder does not reject, makes this and getId() throw NullPointerException.
     */
    public String getTitle() {
        return source.getTitle();
    }

    public String getId() {
        return source.getId();
    }

    public String getAssetKey() {
        return assetKey;
    }

    public String getContentSourceId() {
        return contentSourceId;
    }

    public String getVideoId() {
        return videoId;
    }

    public String getAuthToken() {
        return authToken;
    }

    public String getApiKey() {
        return apiKey;
    }

    public StreamRequest.StreamFormat getStreamFormat() {
        return streamFormat;
    }

    public ActionToken getDrmParams() {
        return drmParams;
    }

    // A stream without an asset key is treated as VOD.
    public boolean isVod() {
        // An empty string is not null, so an asset key of "" makes this return false.
        return assetKey == null;
    }

    public AdTagParameters getAdTagParameters() {
        return adTagParameters;
    }

    /**
     * Replaces the reference without checking the validity bounds. Callers that rely on those
     * bounds must update them as well.
     */
    public void setAdTagParameters(AdTagParameters adTagParameters) {
        this.adTagParameters = adTagParameters;
    }

    public long getAdTagParametersValidFrom() {
        return adTagParametersValidFrom;
    }

    public void setAdTagParametersValidFrom(long adTagParametersValidFrom) {
        this.adTagParametersValidFrom = adTagParametersValidFrom;
    }

    public long getAdTagParametersValidUntil() {
        return adTagParametersValidUntil;
    }

    public void setAdTagParametersValidUntil(long adTagParametersValidUntil) {
        this.adTagParametersValidUntil = adTagParametersValidUntil;
    }
}
