/*
 * Holds two arrays, ad group times in milliseconds and flags for played ad groups, keeping and
 * returning the same array references it was given.
 */
package com.alletec.doris.ext.ima.entity;

public class AdInfo {

    private long[] adGroupTimesMs;
    private boolean[] playedAdGroups;

    public AdInfo(long[] adGroupTimesMs, boolean[] playedAdGroups) {
        this.adGroupTimesMs = adGroupTimesMs;
        this.playedAdGroups = playedAdGroups;
    }

    public long[] getAdGroupTimesMs() {
        return adGroupTimesMs;
    }

    public boolean[] getPlayedAdGroups() {
        return playedAdGroups;
    }
}
