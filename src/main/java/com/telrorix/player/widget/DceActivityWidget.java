package com.telrorix.player.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;

import androidx.appcompat.widget.AppCompatImageView;

import com.telrorix.video.R;

/**
 * An ImageView that works as an animated activity.
 */
public class DceActivityWidget extends AppCompatImageView {

    /**
     * The active animation.
     */
    private Animation animation;

    public DceActivityWidget(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        setAnimation(attrs);
    }

    public DceActivityWidget(Context context, AttributeSet attrs) {
        super(context, attrs);

        setAnimation(attrs);
    }

    /**
     * This constructor builds the animation from the default attribute values.
     */
    public DceActivityWidget(Context context) {
        super(context);

        setAnimation((AttributeSet) null);
    }

    /**
     * Fetches the attributes and constructs the animation from them.
     *
     * @param attrs The set of attributes.
     */
    private void setAnimation(AttributeSet attrs) {
        final int frameCount;
        final int duration;

        // Get attributes from the XML definition:
        TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.DceActivityWidget);
        // Defaults give 30 steps over 1500 ms, so each frame lasts 50 ms.
        frameCount = a.getInt(R.styleable.DceActivityWidget_frameCount, 30);
        duration = a.getInt(R.styleable.DceActivityWidget_duration, 1500);
        // The TypedArray must be recycled so the framework can reuse it.
        a.recycle();

        // Set the animation parameters:
        setAnimation(frameCount, duration);
    }

    /**
     * Creates the stepped animation and starts it.
     *
     * @param frameCount The number of frames that has to be reproduced (the values show how many distinct frames are needed).
     * @param duration   The total duration of the animation.
     */
    public void setAnimation(final int frameCount, int duration) {
        // Each call builds a fresh animation and replaces the previous one.
        Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.progress_anim);

        animation.setDuration(duration);
        animation.setRepeatMode(Animation.RESTART);
        animation.setInterpolator(new Interpolator() {
            @Override
            public float getInterpolation(float input) {
                // Quantizes the progress into frameCount discrete steps
                return (float) Math.floor(input * frameCount) / frameCount;
            }
        });

        this.animation = animation;

        startAnimation(animation);
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);

        // Restarts the spinner when the widget is shown and stops it when hidden, so it does no
        // animation work while invisible.
        if (visibility == View.VISIBLE) {
            startAnimation(animation);
        } else {
            clearAnimation();
        }
    }
}
