/*
 * Shows a play button over a progress bar for a countdown driven through DelayedPlayView. Each
 * updateProgress call puts the button in its paused state and sets the bar's maximum and progress.
 * onUpdateFinished passes completion to the DelayListener, and tapping the button passes
 * onPlayClicked. Only the two-argument constructor inflates the layout; the other constructors
 * leave the child views null.
 */
package com.telrorix.player.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.telrorix.player.presenter.DceDelayedPlayPresenter;
import com.telrorix.video.R;

/**
 * Delays playback start until the countdown will finish.
 */
public class DceDelayPlayWidget extends LinearLayout implements DceDelayedPlayPresenter.DelayedPlayView {

    /**
     * Listener that will be executed once the action state is achieved.
     */
    private DelayListener listener;

    /**
     * Play button in the inflated layout. Its taps are passed on as onPlayClicked.
     */
    private DcePlayWidget playWidget;

    private ProgressBar progressBar;

    private Runnable delayRunnable;

    public DceDelayPlayWidget(Context context, AttributeSet attrs) {
        super(context, attrs);

        LayoutInflater.from(context).inflate(R.layout.dce_delay_playback_widget, this);

        playWidget = findViewById(R.id.dce_delayed_play_button);

        playWidget.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onPlayClicked();
                }
            }
        });

        progressBar = findViewById(R.id.dce_delayed_play_progress);
    }

    public DceDelayPlayWidget(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public DceDelayPlayWidget(Context context) {
        super(context);
    }

    /**
     * Updates the progress bar with the current progress and its maximum.
     *
     * @param progress The current progress.
     * @param seconds  The maximum progress value.
     */
    @Override
    public void updateProgress(int progress, int seconds) {
        // The paused state is applied again on every tick, not only once.
        playWidget.setState(DcePlayWidget.STATE.PAUSED);
        // The maximum is set before the progress because ProgressBar clamps progress to the
        // current maximum.
        progressBar.setMax(seconds);
        progressBar.setProgress(progress);
    }

    @Override
    public void onUpdateFinished() {
        // Without a listener, the end of the countdown is silently dropped.
        if (listener != null) {
            listener.onCountDownFinished();
        }
    }

    public DelayListener getListener() {
        return listener;
    }

    public void setListener(DelayListener listener) {
        this.listener = listener;
    }

    public interface DelayListener {
        void onCountDownFinished();
        void onPlayClicked();
    }
}
