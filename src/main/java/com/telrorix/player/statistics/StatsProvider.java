/*
 * Declares one call that returns the current playback statistics.
 */
package com.telrorix.player.statistics;

import com.telrorix.player.entity.PlayerStats;

/**
 * Source of the playback statistics that the stats widget shows.
 */
public interface StatsProvider {
    PlayerStats getPlayerStats();
}
