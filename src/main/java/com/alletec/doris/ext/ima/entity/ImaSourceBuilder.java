/*
 * Builds one ImaSource around a Source given to the constructor, with optional setters for the
 * stream keys, tokens, format, DRM token and ad tag parameters. The constructor fixes the
 * defaults: null for references, HLS as the stream format, and 0 for both validity bounds. Each
 * setter asserts that build() has not yet run, stores its value and returns this for chaining.
 * build() sets buildCalled and passes all eleven values to the package-private ImaSource
 * constructor, so a later setter or second build() trips the same assertion.
 */
package com.alletec.doris.ext.ima.entity;

import com.telrorix.shield.drm.entity.ActionToken;
import com.alletec.doris.entity.Source;
import com.google.ads.interactivemedia.v3.api.StreamRequest;
import com.google.android.exoplayer2.util.Assertions;

public final class ImaSourceBuilder {

    /**
     * Final and set only in the constructor, with no null check, even though ImaSource.getTitle()
     * and getId() dereference it.
     */
    private final Source source;

    private String assetKey;
    private String contentSourceId;
    private String videoId;
    private String authToken;
    private String apiKey;
    private StreamRequest.StreamFormat streamFormat;
    private ActionToken drmParams;

    private AdTagParameters adTagParameters;
    private long adTagParametersValidFrom;
    private long adTagParametersValidUntil;

    private boolean buildCalled;

    public ImaSourceBuilder(Source source) {
        this.source = source;

        assetKey = null;
        contentSourceId = null;
        videoId = null;
        authToken = null;
        apiKey = null;
        // HLS is the default. Any other format has to be chosen through setStreamFormat.
        streamFormat = StreamRequest.StreamFormat.HLS;
        drmParams = null;
        adTagParameters = null;
        // Without setters, both bounds reach ImaSource as 0.
        adTagParametersValidFrom = 0;
        adTagParametersValidUntil = 0;

        buildCalled = false;
    }

    /**
     * Leaving this null makes the built ImaSource report isVod() as true. Any non-null key,
     * including an empty one, makes it false.
     */
    public ImaSourceBuilder setAssetKey(String assetKey) {
        Assertions.checkState(!buildCalled);
        this.assetKey = assetKey;
        return this;
    }

    public ImaSourceBuilder setContentSourceId(String contentSourceId) {
        Assertions.checkState(!buildCalled);
        this.contentSourceId = contentSourceId;
        return this;
    }

    public ImaSourceBuilder setVideoId(String videoId) {
        Assertions.checkState(!buildCalled);
        this.videoId = videoId;
        return this;
    }

    public ImaSourceBuilder setAuthToken(String authToken) {
        Assertions.checkState(!buildCalled);
        this.authToken = authToken;
        return this;
    }

    public ImaSourceBuilder setApiKey(String apiKey) {
        Assertions.checkState(!buildCalled);
        this.apiKey = apiKey;
        return this;
    }

    /**
     * Null is accepted here and replaces the HLS default, so the built ImaSource would then return
     * null from getStreamFormat().
     */
    public ImaSourceBuilder setStreamFormat(StreamRequest.StreamFormat streamFormat) {
        Assertions.checkState(!buildCalled);
        this.streamFormat = streamFormat;
        return this;
    }

    public ImaSourceBuilder setDrmParams(ActionToken drmParams) {
        Assertions.checkState(!buildCalled);
        this.drmParams = drmParams;
        return this;
    }

    /**
     * Stores the reference itself. Later setter calls on that AdTagParameters object remain
     * visible through the built ImaSource.
     */
    public ImaSourceBuilder setAdTagParameters(AdTagParameters adTagParameters) {
        Assertions.checkState(!buildCalled);
        this.adTagParameters = adTagParameters;
        return this;
    }

    public ImaSourceBuilder setAdTagParametersValidFrom(long adTagParametersValidFrom) {
        Assertions.checkState(!buildCalled);
        this.adTagParametersValidFrom = adTagParametersValidFrom;
        return this;
    }

    public ImaSourceBuilder setAdTagParametersValidUntil(long adTagParametersValidUntil) {
        Assertions.checkState(!buildCalled);
        this.adTagParametersValidUntil = adTagParametersValidUntil;
        return this;
    }

    /**
     * Marks the builder used before constructing. The arguments follow the ImaSource constructor
     * order, with source first and the two validity bounds last.
     */
    public ImaSource build() {
        Assertions.checkState(!buildCalled);
        buildCalled = true;

        return new ImaSource(source, assetKey, contentSourceId, videoId, authToken, apiKey, streamFormat, drmParams, adTagParameters, adTagParametersValidFrom, adTagParametersValidUntil);
    }
}
