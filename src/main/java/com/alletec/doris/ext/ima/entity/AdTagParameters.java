/*
 * Holds twenty-four string values for an ad tag request. They are set together through the
 * package-private constructor, so code outside this package gets an instance from
 * AdTagParametersBuilder.build(). After that, each value can be read or replaced through its
 * public getter and setter. Any value may be null, and no value is checked, trimmed or encoded
 * here. The object is mutable, so every holder of the same reference sees the same changes.
 */
package com.alletec.doris.ext.ima.entity;

public class AdTagParameters {

    // Values for the ad tag request parameters of the same names.
    private String iu;

    private String custParams;
    private String sz;
    private String tfcd;
    private String descriptionUrl;
    private String ppid;
    private String ptpl;
    private String ptpln;
    private String ciuSzs;
    private String mpt;
    private String mpv;
    private String npa;
    private String rdid;
    private String idtype;
    private String isLat;
    private String sessionUpdateUrl;

    private String vconp;
    private String vpa;
    private String vpmute;

    private String output;
    private String pp;
    private String msid;
    private String an;
    private String url;

    /**
     * Package-private, with a parameter order that AdTagParametersBuilder.build() must follow
     * position by position. All twenty-four parameters are Strings, so a swapped pair, for example
     * ptpl and ptpln, still compiles and silently stores each value under the other name.
     */
    AdTagParameters(String iu,
                    String custParams, String sz, String tfcd, String descriptionUrl,
                    String ppid, String ptpl, String ptpln, String ciuSzs, String mpt, String mpv, String npa,
                    String rdid, String idtype, String isLat, String sessionUpdateUrl,
                    String vconp, String vpa, String vpmute,
                    String output, String pp, String msid, String an, String url) {
        // Each argument goes to the field of the same name as the reference given. Null arguments
        // stay null; no defaults are filled in here.
        this.iu = iu;
        this.custParams = custParams;
        this.sz = sz;
        this.tfcd = tfcd;
        this.descriptionUrl = descriptionUrl;
        this.ppid = ppid;
        this.ptpl = ptpl;
        this.ptpln = ptpln;
        this.ciuSzs = ciuSzs;
        this.mpt = mpt;
        this.mpv = mpv;
        this.npa = npa;
        this.rdid = rdid;
        this.idtype = idtype;
        this.isLat = isLat;
        this.sessionUpdateUrl = sessionUpdateUrl;
        this.vconp = vconp;
        this.vpa = vpa;
        this.vpmute = vpmute;
        this.output = output;
        this.pp = pp;
        this.msid = msid;
        this.an = an;
        this.url = url;
    }

    /**
     * Getters return the stored value unchanged, which is null for any value the builder never set
     * or that a setter later cleared.
     */
    public String getIu() {
        return iu;
    }

    /**
     * Setters change this instance in place after it was built. An ImaSource holding this object
     * through setAdTagParameters therefore sees the new value too, since it keeps the reference
     * rather than a snapshot.
     */
    public void setIu(String iu) {
        this.iu = iu;
    }

    public String getCustParams() {
        return custParams;
    }

    public void setCustParams(String custParams) {
        this.custParams = custParams;
    }

    public String getSz() {
        return sz;
    }

    public void setSz(String sz) {
        this.sz = sz;
    }

    public String getTfcd() {
        return tfcd;
    }

    public void setTfcd(String tfcd) {
        this.tfcd = tfcd;
    }

    public String getDescriptionUrl() {
        return descriptionUrl;
    }

    public void setDescriptionUrl(String descriptionUrl) {
        this.descriptionUrl = descriptionUrl;
    }

    public String getPpid() {
        return ppid;
    }

    public void setPpid(String ppid) {
        this.ppid = ppid;
    }

    public String getPtpl() {
        return ptpl;
    }

    public void setPtpl(String ptpl) {
        this.ptpl = ptpl;
    }

    public String getPtpln() {
        return ptpln;
    }

    public void setPtpln(String ptpln) {
        this.ptpln = ptpln;
    }

    public String getCiuSzs() {
        return ciuSzs;
    }

    public void setCiuSzs(String ciuSzs) {
        this.ciuSzs = ciuSzs;
    }

    public String getMpt() {
        return mpt;
    }

    public void setMpt(String mpt) {
        this.mpt = mpt;
    }

    public String getMpv() {
        return mpv;
    }

    public void setMpv(String mpv) {
        this.mpv = mpv;
    }

    public String getNpa() {
        return npa;
    }

    public void setNpa(String npa) {
        this.npa = npa;
    }

    public String getRdid() {
        return rdid;
    }

    public void setRdid(String rdid) {
        this.rdid = rdid;
    }

    public String getIdtype() {
        return idtype;
    }

    public void setIdtype(String idtype) {
        this.idtype = idtype;
    }

    /**
     * Stored as a String, not a boolean, so whatever text the caller passed is kept exactly as
     * given.
     */
    public String getIsLat() {
        return isLat;
    }

    public void setIsLat(String isLat) {
        this.isLat = isLat;
    }

    /**
     * Any string is accepted; nothing here checks that it is a well-formed URL.
     */
    public String getSessionUpdateUrl() {
        return sessionUpdateUrl;
    }

    public void setSessionUpdateUrl(String sessionUpdateUrl) {
        this.sessionUpdateUrl = sessionUpdateUrl;
    }

    public String getVconp() {
        return vconp;
    }

    public void setVconp(String vconp) {
        this.vconp = vconp;
    }

    public String getVpa() {
        return vpa;
    }

    public void setVpa(String vpa) {
        this.vpa = vpa;
    }

    public String getVpmute() {
        return vpmute;
    }

    public void setVpmute(String vpmute) {
        this.vpmute = vpmute;
    }

    public String getOutput() {
        return output;
    }

    public void setOutput(String output) {
        this.output = output;
    }

    public String getPp() {
        return pp;
    }

    public void setPp(String pp) {
        this.pp = pp;
    }

    public String getMsid() {
        return msid;
    }

    public void setMsid(String msid) {
        this.msid = msid;
    }

    public String getAn() {
        return an;
    }

    public void setAn(String an) {
        this.an = an;
    }

    public String getUrl() {
        return url;
    }

    /**
     * Like every setter in this class, this accepts null without a check and overwrites the
     * previous value.
     */
    public void setUrl(String url) {
        this.url = url;
    }
}
