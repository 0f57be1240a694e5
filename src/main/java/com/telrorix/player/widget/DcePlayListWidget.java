/*
 * Shows a titled, horizontally scrolling playlist of video rows backed by PlayListData.
 * setPlaylistData either pushes new data into the attached adapter or installs a new one. It then
 * registers a data listener that rebinds rows and scrolls when the current item changes. The
 * adapter turns the data diff into per-item RecyclerView notifications, binds each row through
 * ItemViewHolder, reports taps by adapter position, and asks the caller for more items when a
 * loading-indicator row is bound.
 */
package com.telrorix.player.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.telrorix.player.common.Utils;
import com.telrorix.player.entity.PlayListData;
import com.telrorix.player.entity.PlayListItem;
import com.telrorix.player.entity.VideoType;
import com.telrorix.player.translations.DiceLocalizedStrings;
import com.telrorix.video.R;
import com.facebook.drawee.view.SimpleDraweeView;

public class DcePlayListWidget extends LinearLayout {

    private LinearLayoutManager layoutManager;

    public interface DcePlayListListener {
        void onItemClicked(int index);
        void onMoreItemsRequired();
    }

    private RecyclerView playlistListView;
    private TextView titleTextView;

    public DcePlayListWidget(Context context) {
        super(context);
    }

    /**
     * Only this constructor inflates the layout and looks up the views; the other two leave
     * titleTextView, playlistListView and layoutManager null.
     */
    public DcePlayListWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.dce_play_list_widget, this);
        titleTextView = findViewById(R.id.dce_playlist_title_view);
        playlistListView = findViewById(R.id.dce_playlist_list_view);
        layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
        playlistListView.setLayoutManager(layoutManager);
        applyTranslations();
    }

    public DcePlayListWidget(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Returns true when an adapter of this class was already attached and was updated in place,
     * and false when a new adapter had to be installed.
     */
    public boolean setPlaylistData(PlayListData playlistData, DcePlayListListener listener) {
        RecyclerView.Adapter adapter = playlistListView.getAdapter();
        boolean hasAdapterSet = false;

        if (adapter != null && adapter instanceof DcePlayListAdapter) {
            ((DcePlayListAdapter)playlistListView.getAdapter()).updateData(playlistData, listener);
            hasAdapterSet = true;
        } else {
            playlistListView.setAdapter(new DcePlayListAdapter(playlistData, listener));
            playlistListView.getAdapter().notifyDataSetChanged();
        }

        if (playlistData != null) {
            // A new listener is registered on each call with non-null data. When the current item
            // moves, say from 2 to 3, rows 2 and 3 are rebound so the selected state follows, and
            // row 3 is scrolled to the leading edge with zero offset.
            playlistData.register(new PlayListData.PlayListDataListener() {
                @Override
                public void onCurrentChanged(int prevIndex, int newIndex) {
                    Log.d("TEST", "playlist position changed from " + prevIndex + " to " + newIndex);

                    playlistListView.getAdapter().notifyItemChanged(prevIndex);
                    playlistListView.getAdapter().notifyItemChanged(newIndex);
                    layoutManager.scrollToPositionWithOffset(newIndex, 0);
                }

                @Override
                public void onScrollToPosition(int position) {
                    layoutManager.scrollToPositionWithOffset(position, 0);
                }
            });
        }
        return hasAdapterSet;
    }

    /**
     * Fades the title to transparent over 300 ms, then makes it INVISIBLE so it keeps its layout
     * space and the list does not shift.
     */
    public void hideTitle() {
        titleTextView.animate().alpha(0).setDuration(300).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                titleTextView.setVisibility(View.INVISIBLE);
            }
        });
    }

    /**
     * Makes the title VISIBLE as the fade starts; otherwise an INVISIBLE title would stay hidden
     * while its alpha rose to 1.
     */
    public void showTitle() {
        titleTextView.animate().alpha(1).setDuration(300).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);
                titleTextView.setVisibility(View.VISIBLE);
            }
        });
    }

    public void applyTranslations() {
        this.titleTextView.setText(DiceLocalizedStrings.getInstance().string(DiceLocalizedStrings.StringId.player_playlist_title));
    }

    /**
     * False before any adapter is attached, or when the adapter reports zero items.
     */
    public boolean hasData() {
        RecyclerView.Adapter adapter = playlistListView.getAdapter();

        return (adapter != null && adapter.getItemCount() > 0);
    }

    private class DcePlayListAdapter extends RecyclerView.Adapter {

        private PlayListData data;
        private DcePlayListListener listener;

        public DcePlayListAdapter(PlayListData data, DcePlayListListener listener) {
            this.data = data;
            this.listener = listener;
        }

        /**
         * Swaps in new data while telling RecyclerView exactly what changed. The diff is taken
         * with the old data as receiver before it is replaced, and the old current index is
         * offered to the new data so the highlight can carry over.
         */
        public void updateData(PlayListData newData, DcePlayListListener newListener) {

            // Null data is ignored, so the previous list and listener stay in place.
            if (newData == null) {
                return;
            }

            // With no earlier data there is nothing to diff against, so the whole list is
            // refreshed and the new listener is taken.
            if (data == null) {
                data = newData;
                this.listener = newListener;
                notifyDataSetChanged();
                return;
            }

            PlayListData.PlayListDataUpdateInfo updateInfo = data.calculateUpdateInfo(newData);
            int prevCurrent = data.getCurrent();
            data = newData;
            data.setCurrentIfNotSet(prevCurrent);


            for (int i = 0 ;i < updateInfo.updatedIndexes.size() ;i++) {
                notifyItemChanged(updateInfo.updatedIndexes.get(i));
            }
            // A new head index moves the highlight from the old current item to the new one.
            if (data.getCurrent() != prevCurrent) {
                for (int index : new int[]{prevCurrent, data.getCurrent()}) {
                    // The old current may be negative or past the end of a shrunken list, so only
                    // indexes inside the new size are rebound.
                    if (index >= 0 && index < data.getSize()) {
                        notifyItemChanged(index);
                    }
                }
            }

            // Several removals are sent as one range that starts at the first listed index and
            // spans their count, so they are treated as a contiguous run; removed [4, 5, 6] sends
            // a range starting at 4 with count 3. Removals are reported before insertions.
            if (updateInfo.removedIndexes.size() > 1) {
                notifyItemRangeRemoved(updateInfo.removedIndexes.get(0), updateInfo.removedIndexes.size());
            } else {
                for (int i = 0;i < updateInfo.removedIndexes.size() ;i++) {
                    notifyItemRemoved(updateInfo.removedIndexes.get(i));
                }
            }

            // Insertions follow the same rule: added [7, 8] becomes an insert range starting at 7
            // with count 2.
            if (updateInfo.addedIndexes.size() > 1) {
                notifyItemRangeInserted(updateInfo.addedIndexes.get(0), updateInfo.addedIndexes.size());
            } else {
                for (int i = 0;i < updateInfo.addedIndexes.size() ;i++) {
                    notifyItemInserted(updateInfo.addedIndexes.get(i));
                }
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(getContext());
            View view = inflater.inflate(R.layout.dce_play_list_item, parent, false);
            return new ItemViewHolder(view);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            PlayListItem item = data.getElement(position);

            // Binding the loading-indicator row, which happens as it comes into view, is the
            // signal to ask the listener for more items.
            if (item.getType() == VideoType.LOADING_INDICATOR && listener != null) {
                listener.onMoreItemsRequired();

            }

            if (holder instanceof ItemViewHolder) {
                ItemViewHolder itemViewHolder = (ItemViewHolder) holder;
                itemViewHolder.bind(item);
                // The description is the playlist_item string followed by the position padded to
                // two digits, so position 5 gets the suffix _05.
                holder.itemView.setContentDescription(getResources().getString(R.string.playlist_item) + String.format("_%02d",position));
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int clickedPosition = holder.getAdapterPosition();
                        if (listener != null && clickedPosition != RecyclerView.NO_POSITION) {
                            // The position is read at click time so it reflects inserts and
                            // removals made after the row was bound.
                            listener.onItemClicked(clickedPosition);
                        }
                    }
                });
                if (position == data.getCurrent()) {
                    Log.d("TEST", "onBindViewHolder current position is: " + position);
                } else {
                    Log.d("TEST", "onBindViewHolder position is: " + position);
                }
                holder.itemView.setSelected(position == data.getCurrent());
            }
        }

        /**
         * Clearing the click handler on recycle means a row waiting in the pool reports nothing
         * until it is bound again.
         */
        @Override
        public void onViewRecycled(RecyclerView.ViewHolder holder) {
            super.onViewRecycled(holder);
            holder.itemView.setOnClickListener(null);
        }

        @Override
        public int getItemCount() {
            return data != null ? data.getSize() : 0;
        }

    }

    static public class ItemViewHolder extends RecyclerView.ViewHolder {
        private final SimpleDraweeView image;
        private final TextView title;
        private final TextView playTime;
        private final ProgressBar progressBar;
        private final TextView live;
        private final TextView label;


        public ItemViewHolder(View view) {
            super(view);
            title = view.findViewById(R.id.dce_playlist_item_title);
            image = view.findViewById(R.id.dce_playlist_item_image);
            playTime = view.findViewById(R.id.dce_playlist_item_play_time);
            live = view.findViewById(R.id.dce_playlist_item_live);
            progressBar = view.findViewById(R.id.dce_playlist_item_progress_bar);
            label = view.findViewById(R.id.dce_playlist_item_label);
        }

        /**
         * Fills a row from an item; with a null item the image, title and time are cleared and the
         * progress bar reads 0 of 0.
         */
        public void bind(PlayListItem item) {
            image.setImageURI(item != null ? createPlaylistImageUrl(item.getImageUri()) : null);
            title.setText(item != null ? item.getTitle() : null);
            // formatElapsedTime reads the duration as seconds, so 3725 shows as 1:02:05; the same
            // number sets the progress bar's maximum, so the resume position is measured against
            // it.
            playTime.setText(item != null ? DateUtils.formatElapsedTime(item.getDuration()) : null);
            progressBar.setMax(item != null ? item.getDuration() : 0);
            progressBar.setProgress(item != null ? item.getResumePosition() : 0);
            label.setText("");

            // Live items show the localized live badge in place of the play time; every other type
            // shows the time and hides the badge.
            live.setText(DiceLocalizedStrings.getInstance().string(DiceLocalizedStrings.StringId.player_live_badge_text));
            boolean isLive = item != null && item.getType() == VideoType.LIVE;
            live.setVisibility(isLive ? View.VISIBLE : View.GONE);
            playTime.setVisibility(isLive ? View.GONE : View.VISIBLE);
        }

        private String createPlaylistImageUrl(String imgUrl) {
            // Requests an image sized to half the larger screen dimension, so a 1080 by 1920
            // screen asks for 960.
            return Utils.modifyImageUrl(imgUrl, Math.max(Utils.getScreenHeight(), Utils.getScreenWidth()) / 2);
        }
    }
}
