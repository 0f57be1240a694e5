/*
 * Inflates or binds the video_tile_view layout and holds its root LinearLayout plus the thumbnail,
 * title and subtitle views. The views are looked up by id once, so callers read fields instead of
 * searching. inflate creates the views and hands the root to bind, which does the lookups and
 * builds the holder.
 */
package com.alletec.doris.ui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.alletec.doris.ui.R;

/**
 * What view binding generates from layout/video_tile_view.xml (written by hand: the build has no
 * view binding).
 */
public final class VideoTileViewBinding {
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final ImageView thumbnailImageView;

    @NonNull
    public final TextView titleTextView;

    @NonNull
    public final TextView subtitleTextView;

    private VideoTileViewBinding(@NonNull LinearLayout rootView, @NonNull ImageView thumbnailImageView,
                                 @NonNull TextView titleTextView, @NonNull TextView subtitleTextView) {
        this.rootView = rootView;
        this.thumbnailImageView = thumbnailImageView;
        this.titleTextView = titleTextView;
        this.subtitleTextView = subtitleTextView;
    }

    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static VideoTileViewBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
                                               boolean attachToParent) {
        // The root is always inflated unattached and then added by hand, so the inflater still
        // applies the parent's layout params while returning the layout root that bind needs. With
        // attachToParent true, parent must not be null.
        View root = inflater.inflate(R.layout.video_tile_view, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static VideoTileViewBinding bind(@NonNull View rootView) {
        // The root must be the layout's LinearLayout, or the cast fails here. A layout missing one
        // of the three ids leaves that field null despite @NonNull.
        return new VideoTileViewBinding((LinearLayout) rootView,
                rootView.findViewById(R.id.thumbnail_image_view),
                rootView.findViewById(R.id.title_text_view),
                rootView.findViewById(R.id.subtitle_text_view));
    }
}
