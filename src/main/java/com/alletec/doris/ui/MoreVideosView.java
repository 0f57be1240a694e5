/*
 * Inflates the more_videos_view layout into this LinearLayout and keeps the three tile views and
 * the more-videos row found in it. Callers fill the panel through setVideoTiles and
 * setMoreVideosButtonLabel. They reach the tiles and the row through the getters.
 */
package com.alletec.doris.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.alletec.doris.ui.entity.VideoTile;

/**
 * The more videos panel: three video tiles and a link that leads to more videos.
 */
public class MoreVideosView extends LinearLayout {

    private final VideoTileView videoTile1;
    private final VideoTileView videoTile2;
    private final VideoTileView videoTile3;
    private final ConstraintLayout moreVideosConstraintLayout;
    private final TextView moreVideosTextView;

    public MoreVideosView(Context context) {
        this(context, null);
    }

    public MoreVideosView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        // attachToRoot is true, so the inflated views become children of this view. The
        // findViewById calls below must come after this, because before it this view has no
        // children to search.
        LayoutInflater.from(context).inflate(R.layout.more_videos_view, this, true);
        // Each id must exist in more_videos_view with a matching view type. A missing id leaves
        // the field null, and later calls on it fail. A wrong type fails the assignment with a
        // ClassCastException.
        videoTile1 = findViewById(R.id.videoTile1);
        videoTile2 = findViewById(R.id.videoTile2);
        videoTile3 = findViewById(R.id.videoTile3);
        moreVideosConstraintLayout = findViewById(R.id.moreVideosConstraintLayout);
        moreVideosTextView = findViewById(R.id.moreVideosTextView);
    }

    public VideoTileView getVideoTile1() {
        return videoTile1;
    }

    public VideoTileView getVideoTile2() {
        return videoTile2;
    }

    public VideoTileView getVideoTile3() {
        return videoTile3;
    }

    public ConstraintLayout getMoreVideosConstraintLayout() {
        return moreVideosConstraintLayout;
    }

    /**
     * Changes only the label text, not the row's visibility or clickability.
     */
    public void setMoreVideosButtonLabel(String label) {
        moreVideosTextView.setText(label);
    }

    /**
     * Shows the first three tiles; a tile without a video (or all, for null) is hidden.
     */
    public void setVideoTiles(@Nullable VideoTile[] videoTiles) {
        VideoTileView[] views = {videoTile1, videoTile2, videoTile3};
        for (int i = 0; i < views.length; i++) {
            // Tiles go to views by position. Entries past the third are ignored, and a shorter
            // array hides the remaining views. Example: two tiles show views 1 and 2 and hide view
            // 3, while {t, null, t} hides only the middle view.
            VideoTile tile = (videoTiles != null && i < videoTiles.length) ? videoTiles[i] : null;
            if (tile != null) {
                views[i].setVideoTile(tile);
            }
            // A hidden view keeps the tile it showed last, because setVideoTile runs only for
            // non-null tiles. GONE also removes the view's space from the panel.
            views[i].setVisibility(tile != null ? VISIBLE : GONE);
        }
    }
}
