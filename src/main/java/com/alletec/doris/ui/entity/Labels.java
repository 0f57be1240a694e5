/*
 * Holds thirteen label strings, fixed in the constructor and read back through one getter each. It
 * does no lookup, formatting or defaulting of its own, so a null passed in comes back as null.
 * Because every field is final, a Labels never changes once built, and one instance can be handed
 * to every view that reads it.
 */
package com.alletec.doris.ui.entity;

/**
 * The translated texts of the controller's buttons and live badge, given by the host app.
 */
public class Labels {
    private final String epgLabel;
    private final String statsLabel;
    private final String playLabel;
    private final String pauseLabel;
    private final String liveLabel;
    private final String favoriteLabel;
    private final String watchlistLabel;
    private final String moreVideosLabel;
    private final String subtitlesLabel;
    private final String rewindLabel;
    private final String fastForwardLabel;
    private final String audioLanguagesLabel;
    private final String infoLabel;

    /**
     * All thirteen parameters are Strings taken by position, so the compiler cannot catch two
     * swapped arguments. Callers must keep this exact order: epg, stats, play, pause, live,
     * favorite, watchlist, more videos, subtitles, rewind, fast forward, audio languages, info.
     */
    public Labels(String epgLabel, String statsLabel, String playLabel, String pauseLabel, String liveLabel,
                  String favoriteLabel, String watchlistLabel, String moreVideosLabel, String subtitlesLabel,
                  String rewindLabel, String fastForwardLabel, String audioLanguagesLabel, String infoLabel) {
        this.epgLabel = epgLabel;
        this.statsLabel = statsLabel;
        this.playLabel = playLabel;
        this.pauseLabel = pauseLabel;
        this.liveLabel = liveLabel;
        this.favoriteLabel = favoriteLabel;
        this.watchlistLabel = watchlistLabel;
        this.moreVideosLabel = moreVideosLabel;
        this.subtitlesLabel = subtitlesLabel;
        this.rewindLabel = rewindLabel;
        this.fastForwardLabel = fastForwardLabel;
        this.audioLanguagesLabel = audioLanguagesLabel;
        this.infoLabel = infoLabel;
    }

    /**
     * Each getter returns its field exactly as the constructor stored it.
     */
    public String getEpgLabel() {
        return epgLabel;
    }

    public String getStatsLabel() {
        return statsLabel;
    }

    public String getPlayLabel() {
        return playLabel;
    }

    public String getPauseLabel() {
        return pauseLabel;
    }

    public String getLiveLabel() {
        return liveLabel;
    }

    public String getFavoriteLabel() {
        return favoriteLabel;
    }

    public String getWatchlistLabel() {
        return watchlistLabel;
    }

    public String getMoreVideosLabel() {
        return moreVideosLabel;
    }

    public String getSubtitlesLabel() {
        return subtitlesLabel;
    }

    public String getRewindLabel() {
        return rewindLabel;
    }

    public String getFastForwardLabel() {
        return fastForwardLabel;
    }

    public String getAudioLanguagesLabel() {
        return audioLanguagesLabel;
    }

    public String getInfoLabel() {
        return infoLabel;
    }
}
