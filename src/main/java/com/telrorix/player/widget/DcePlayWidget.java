/*
 * Shows a play/pause button whose icon is an animated vector drawable chosen by a three-value
 * state. setState swaps in and starts the matching drawable and sets a matching content
 * description. A click on the layout toggles the state before the caller's listener runs.
 */
package com.telrorix.player.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.vectordrawable.graphics.drawable.AnimatedVectorDrawableCompat;

import com.telrorix.video.R;

public class DcePlayWidget extends FrameLayout {

    public enum STATE {
        PLAYING, PAUSED, ENDED
    }

    private OnClickListener listener;
    private ImageView image;
    private STATE state;
    private AnimatedVectorDrawableCompat drawable;

    public DcePlayWidget(Context context) {
        super(context);
    }

    /**
     * Only this constructor inflates the layout and sets the initial PAUSED state; the other two
     * leave image null.
     */
    public DcePlayWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.dce_play_button_widget, this);
        image = findViewById(R.id.dce_play_button_image);
        setState(STATE.PAUSED);
    }

    public DcePlayWidget(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public STATE getState() {
        return state;
    }

    public void setState(STATE state) {
        // Setting the current state again is a no-op, so the running animation is not restarted.
        if (this.state == state) {
            return;
        }
        this.state = state;
        // The previous animation is stopped before its drawable is replaced.
        if (drawable != null) {
            drawable.stop();
        }
        switch (this.state) {
            case PLAYING:
                drawable = AnimatedVectorDrawableCompat.create(getContext(), R.drawable.ic_play_animatable);
                image.setContentDescription(getResources().getString(R.string.button_play_pause)+"_playing");
                break;
            case PAUSED:
                drawable = AnimatedVectorDrawableCompat.create(getContext(), R.drawable.ic_pause_animatable);
                image.setContentDescription(getResources().getString(R.string.button_play_pause)+"_paused");
                break;
            case ENDED:
                drawable = AnimatedVectorDrawableCompat.create(getContext(), R.drawable.ic_restart_animatable);
                image.setContentDescription(getResources().getString(R.string.button_play_pause)+"_ended");
                break;
        }
        image.setImageDrawable(drawable);
        drawable.start();
    }

    @Override
    public void setOnClickListener(OnClickListener listener) {
        this.listener = listener;
        // A tap flips PLAYING to PAUSED and any other state, including ENDED, to PLAYING. The
        // listener is called afterwards, so getState inside it returns the new state.
        super.setOnClickListener(v -> {
            setState(state == STATE.PLAYING ? STATE.PAUSED : STATE.PLAYING);
            if (this.listener != null) {
                this.listener.onClick(DcePlayWidget.this);
            }
        });
        // The image is made non-clickable so taps on it reach this layout's handler.
        image.setClickable(false);
    }


}
