/*
 * Converts an AdTagParameters model into the string map of ad tag parameters that is handed to the
 * IMA SDK. toMap reads each getter in turn and copies only non-null values into a new HashMap,
 * each under the fixed key constant for that field. Unset fields are therefore absent from the map
 * rather than mapped to null, and the helper keeps no state between calls.
 */
package com.alletec.doris.ext.ima;

import com.alletec.doris.ext.ima.entity.AdTagParameters;

import java.util.HashMap;
import java.util.Map;

/**
 * Helper class for mapping the Doris AdTagParameters model into the Map required by the IMA SDK.
 *
 * @hide
 */
final class AdTagParametersHelper {

    /**
     * These are the exact parameter names written into the map; changing one changes the key that
     * the ad request receives.
     */
    private static final String KEY_IU = "iu";
    private static final String KEY_CUST_PARAMS = "cust_params";
    private static final String KEY_SZ = "sz";
    private static final String KEY_TFCD = "tfcd";
    private static final String KEY_DESCRIPTION_URL = "description_url";
    private static final String KEY_PPID = "ppid";
    private static final String KEY_PTPL = "ptpl";
    private static final String KEY_PTPLN = "ptpln";
    private static final String KEY_CIU_SZS = "ciu_szs";
    private static final String KEY_MPT = "mpt";
    private static final String KEY_MPV = "mpv";
    private static final String KEY_NPA = "npa";
    private static final String KEY_RDID = "rdid";
    private static final String KEY_IDTYPE = "idtype";
    private static final String KEY_IS_LAT = "is_lat";
    private static final String KEY_SESSION_UPDATE_URL = "session_update_url";
    private static final String KEY_VCONP = "vconp";
    private static final String KEY_VPA = "vpa";
    private static final String KEY_VPMUTE = "vpmute";
    private static final String KEY_OUTPUT = "output";
    private static final String KEY_PP = "pp";
    private static final String KEY_MSID = "msid";
    private static final String KEY_AN = "an";
    private static final String KEY_URL = "url";

    /**
     * Private so the class is used only through its static toMap.
     */
    private AdTagParametersHelper() {
    }

    /**
     * adTagParameters must be non-null, because the first getter call would throw otherwise.
     * Example: with only iu and sz set, the result holds exactly two entries, "iu" and "sz"; empty
     * strings are kept, since only null is filtered out.
     */
    static Map<String, String> toMap(AdTagParameters adTagParameters) {
        // A new map is built on each call, so a caller may change it without affecting later
        // results; HashMap gives no key order.
        Map<String, String> map = new HashMap<>();

        if (adTagParameters.getIu() != null) {
            map.put(KEY_IU, adTagParameters.getIu());
        }

        if (adTagParameters.getCustParams() != null) {
            map.put(KEY_CUST_PARAMS, adTagParameters.getCustParams());
        }

        if (adTagParameters.getSz() != null) {
            map.put(KEY_SZ, adTagParameters.getSz());
        }

        if (adTagParameters.getTfcd() != null) {
            map.put(KEY_TFCD, adTagParameters.getTfcd());
        }

        if (adTagParameters.getDescriptionUrl() != null) {
            map.put(KEY_DESCRIPTION_URL, adTagParameters.getDescriptionUrl());
        }

        if (adTagParameters.getPpid() != null) {
            map.put(KEY_PPID, adTagParameters.getPpid());
        }

        if (adTagParameters.getPtpl() != null) {
            map.put(KEY_PTPL, adTagParameters.getPtpl());
        }

        if (adTagParameters.getPtpln() != null) {
            map.put(KEY_PTPLN, adTagParameters.getPtpln());
        }

        if (adTagParameters.getCiuSzs() != null) {
            map.put(KEY_CIU_SZS, adTagParameters.getCiuSzs());
        }

        if (adTagParameters.getMpt() != null) {
            map.put(KEY_MPT, adTagParameters.getMpt());
        }

        if (adTagParameters.getMpv() != null) {
            map.put(KEY_MPV, adTagParameters.getMpv());
        }

        if (adTagParameters.getNpa() != null) {
            map.put(KEY_NPA, adTagParameters.getNpa());
        }

        if (adTagParameters.getRdid() != null) {
            map.put(KEY_RDID, adTagParameters.getRdid());
        }

        if (adTagParameters.getIdtype() != null) {
            map.put(KEY_IDTYPE, adTagParameters.getIdtype());
        }

        // Copied as a string like every other field; no value is parsed or validated here.
        if (adTagParameters.getIsLat() != null) {
            map.put(KEY_IS_LAT, adTagParameters.getIsLat());
        }

        if (adTagParameters.getSessionUpdateUrl() != null) {
            map.put(KEY_SESSION_UPDATE_URL, adTagParameters.getSessionUpdateUrl());
        }

        if (adTagParameters.getVconp() != null) {
            map.put(KEY_VCONP, adTagParameters.getVconp());
        }

        if (adTagParameters.getVpa() != null) {
            map.put(KEY_VPA, adTagParameters.getVpa());
        }

        if (adTagParameters.getVpmute() != null) {
            map.put(KEY_VPMUTE, adTagParameters.getVpmute());
        }

        if (adTagParameters.getOutput() != null) {
            map.put(KEY_OUTPUT, adTagParameters.getOutput());
        }

        if (adTagParameters.getPp() != null) {
            map.put(KEY_PP, adTagParameters.getPp());
        }

        if (adTagParameters.getMsid() != null) {
            map.put(KEY_MSID, adTagParameters.getMsid());
        }

        if (adTagParameters.getAn() != null) {
            map.put(KEY_AN, adTagParameters.getAn());
        }

        // The checks are independent of each other, so the order of these blocks has no effect on
        // the resulting map.
        if (adTagParameters.getUrl() != null) {
            map.put(KEY_URL, adTagParameters.getUrl());
        }

        // Empty when every field is null, but never null itself.
        return map;
    }
}
