/*
 * Counts a progress value up in 50 ms steps on an Android Handler and reports each step to the
 * attached view, then calls onUpdateFinished when the count reaches its maximum. start resets the
 * count and derives the number of steps from the duration. pause removes the pending tick but
 * keeps the handler, and resume posts a tick at once. stop drops the handler, so isStarted turns
 * false.
 */
package com.telrorix.player.presenter;

import android.os.Handler;
import android.os.Message;

public class DceDelayedPlayPresenter {

    public interface DelayedPlayView {

        void updateProgress(int progress, int max);

        void onUpdateFinished();
    }

    // Members

    private DelayedPlayView view;
    private Handler handler;
    private int value;
    private int max;

    // Getters / Setters

    public void setView(DelayedPlayView view) {

        this.view = view;
    }

    // Actions

    public void start(long durationMillis) {

        // Stopping first removes any tick still pending from an earlier run, so two runs cannot
        // count at once.
        stop();

        value = 0;
        // Number of 50 ms ticks: 3000 ms gives 60, and anything under 50 ms gives 0, which
        // finishes on the first tick.
        max = (int)(durationMillis / 50);

        handler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {

                if (value < max)
                {
                    value++;

                    handler.sendEmptyMessageDelayed(0, 50);
                }
                else
                {
                    // On the final tick the handler is cleared, and updateProgress below still
                    // reports value equal to max.
                    stop();

                    if (view != null)
                    {
                        view.onUpdateFinished();
                    }
                }

                if (view != null)
                {
                    view.updateProgress(value, max);
                }

                return true;
            }
        });

        handler.sendEmptyMessageDelayed(0, 50);
    }

    public void stop() {

        if (handler != null)
        {
            handler.removeMessages(0);

            handler = null;
        }
    }

    public void pause() {

        if (handler != null)
        {
            handler.removeMessages(0);
        }
    }

    public void resume() {

        if (handler != null && !handler.hasMessages(0))
        {
            // The tick is sent without delay, so resuming advances one step at once.
            handler.sendEmptyMessage(0);
        }
    }

    public boolean isStarted() {

        return handler != null;
    }

    public boolean isRunning() {

        return handler != null && handler.hasMessages(0);
    }
}
