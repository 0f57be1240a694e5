/*
 * Collects ad tag parameter values one setter at a time and turns them into a single
 * AdTagParameters through build(). Each setter first asserts with Assertions.checkState that
 * build() has not yet run, then stores its argument and returns the same builder so calls can be
 * chained. The buildCalled flag makes the builder single-use: after the first build(), any setter
 * or a second build() trips that assertion. Values that were never set stay null and reach the
 * built instance as null.
 */
package com.alletec.doris.ext.ima.entity;

import com.google.android.exoplayer2.util.Assertions;

public final class AdTagParametersBuilder {

    /**
     * Null means "not set". build() forwards such values unchanged, so the built object
     * distinguishes unset only by null.
     */
    private String iu = null;

    private String custParams = null;
    private String sz = null;
    private String tfcd = null;
    private String descriptionUrl = null;
    private String ppid = null;
    private String ptpl = null;
    private String ptpln = null;
    private String ciuSzs = null;
    private String mpt = null;
    private String mpv = null;
    private String npa = null;
    private String rdid = null;
    private String idtype = null;
    private String isLat = null;
    private String sessionUpdateUrl = null;

    private String vconp = null;
    private String vpa = null;
    private String vpmute = null;

    private String output = null;
    private String pp = null;
    private String msid = null;
    private String an = null;
    private String url = null;

    /**
     * Turns true only inside build(). Every setter and build() itself check it, so a built
     * instance cannot be changed or duplicated through this builder.
     */
    private boolean buildCalled = false;

    /**
     * Calling a setter again before build() simply overwrites the earlier value. Passing null
     * returns the value to the unset state.
     */
    public AdTagParametersBuilder setIu(String iu) {
        Assertions.checkState(!buildCalled);
        this.iu = iu;
        return this;
    }

    public AdTagParametersBuilder setCustParams(String custParams) {
        Assertions.checkState(!buildCalled);
        this.custParams = custParams;
        return this;
    }

    public AdTagParametersBuilder setSz(String sz) {
        Assertions.checkState(!buildCalled);
        this.sz = sz;
        return this;
    }

    public AdTagParametersBuilder setTfcd(String tfcd) {
        Assertions.checkState(!buildCalled);
        this.tfcd = tfcd;
        return this;
    }

    public AdTagParametersBuilder setDescriptionUrl(String descriptionUrl) {
        Assertions.checkState(!buildCalled);
        this.descriptionUrl = descriptionUrl;
        return this;
    }

    public AdTagParametersBuilder setPpid(String ppid) {
        Assertions.checkState(!buildCalled);
        this.ppid = ppid;
        return this;
    }

    public AdTagParametersBuilder setPtpl(String ptpl) {
        Assertions.checkState(!buildCalled);
        this.ptpl = ptpl;
        return this;
    }

    public AdTagParametersBuilder setPtpln(String ptpln) {
        Assertions.checkState(!buildCalled);
        this.ptpln = ptpln;
        return this;
    }

    public AdTagParametersBuilder setCiuSzs(String ciuSzs) {
        Assertions.checkState(!buildCalled);
        this.ciuSzs = ciuSzs;
        return this;
    }

    public AdTagParametersBuilder setMpt(String mpt) {
        Assertions.checkState(!buildCalled);
        this.mpt = mpt;
        return this;
    }

    public AdTagParametersBuilder setMpv(String mpv) {
        Assertions.checkState(!buildCalled);
        this.mpv = mpv;
        return this;
    }

    public AdTagParametersBuilder setNpa(String npa) {
        Assertions.checkState(!buildCalled);
        this.npa = npa;
        return this;
    }

    public AdTagParametersBuilder setRdid(String rdid) {
        Assertions.checkState(!buildCalled);
        this.rdid = rdid;
        return this;
    }

    public AdTagParametersBuilder setIdtype(String idtype) {
        Assertions.checkState(!buildCalled);
        this.idtype = idtype;
        return this;
    }

    /**
     * Like the other values, this is taken as text with no check of its content or format.
     */
    public AdTagParametersBuilder setIsLat(String isLat) {
        Assertions.checkState(!buildCalled);
        this.isLat = isLat;
        return this;
    }

    public AdTagParametersBuilder setSessionUpdateUrl(String sessionUpdateUrl) {
        Assertions.checkState(!buildCalled);
        this.sessionUpdateUrl = sessionUpdateUrl;
        return this;
    }

    public AdTagParametersBuilder setVconp(String vconp) {
        Assertions.checkState(!buildCalled);
        this.vconp = vconp;
        return this;
    }

    public AdTagParametersBuilder setVpa(String vpa) {
        Assertions.checkState(!buildCalled);
        this.vpa = vpa;
        return this;
    }

    public AdTagParametersBuilder setVpmute(String vpmute) {
        Assertions.checkState(!buildCalled);
        this.vpmute = vpmute;
        return this;
    }

    public AdTagParametersBuilder setOutput(String output) {
        Assertions.checkState(!buildCalled);
        this.output = output;
        return this;
    }

    public AdTagParametersBuilder setPp(String pp) {
        Assertions.checkState(!buildCalled);
        this.pp = pp;
        return this;
    }

    public AdTagParametersBuilder setMsid(String msid) {
        Assertions.checkState(!buildCalled);
        this.msid = msid;
        return this;
    }

    public AdTagParametersBuilder setAn(String an) {
        Assertions.checkState(!buildCalled);
        this.an = an;
        return this;
    }

    /**
     * Guarded like every other setter: once build() has run, this call fails the checkState
     * assertion instead of altering the stored url.
     */
    public AdTagParametersBuilder setUrl(String url) {
        Assertions.checkState(!buildCalled);
        this.url = url;
        return this;
    }

    /**
     * The flag is set before the instance is created. After a successful build, any later setter
     * or build() call on this builder is rejected.
     */
    public AdTagParameters build() {
        Assertions.checkState(!buildCalled);
        buildCalled = true;

        // Arguments must follow the AdTagParameters constructor's parameter order exactly. Because
        // all of them are Strings, a misplaced argument compiles and moves its value into another
        // field.
        return new AdTagParameters(
            iu,
            custParams, sz, tfcd, descriptionUrl,
            ppid, ptpl, ptpln, ciuSzs, mpt, mpv, npa,
            rdid, idtype, isLat, sessionUpdateUrl,
            vconp, vpa, vpmute,
            output, pp, msid, an, url);
    }
}
