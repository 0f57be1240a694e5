/*
 * Callback interface with one method per clickable element: the tile click passes its VideoTile,
 * the five buttons pass nothing.
 */
package com.alletec.doris.ui;

import com.alletec.doris.ui.entity.VideoTile;

/**
 * Receives the button and tile clicks of an ExoDorisPlayerControlView.
 */
public interface ExoDorisPlayerControlViewListener {
    void onVideoTileClicked(VideoTile videoTile);

    void onMoreVideosButtonClicked();

    void onFavoriteButtonClicked();

    void onWatchlistButtonClicked();

    void onEpgButtonClicked();

    void onStatsButtonClicked();
}
