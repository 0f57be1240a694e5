/*
 * Shows text statistics from a StatsProvider, with a close button. startStatsListening hands the
 * provider to a new DceStatsPresenter, which pushes text into this view through updateData. The
 * close button only notifies the listener, leaving hiding and stopping to the caller.
 */
package com.telrorix.player.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telrorix.player.presenter.DceStatsPresenter;
import com.telrorix.player.statistics.StatsProvider;
import com.telrorix.video.R;

public class DceStatsWidget extends LinearLayout implements DceStatsPresenter.StatsView {

    public interface StatsWidgetListener {
        void onClose();
    }

    private DceStatsPresenter presenter;
    private ImageButton closeButton;
    private TextView textView;
    private StatsWidgetListener listener;

    public DceStatsWidget(Context context) {
        super(context);
    }

    /**
     * Only this constructor inflates the layout and wires the close button.
     */
    public DceStatsWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.dce_stats_widget, this);
        closeButton = findViewById(R.id.dce_stats_close_button);
        closeButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onClose();
                }
            }
        });
        textView = findViewById(R.id.dce_stats_text_view);
    }

    public DceStatsWidget(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setListener(StatsWidgetListener listener) {
        this.listener = listener;
    }

    public void startStatsListening(StatsProvider provider) {
        // Any earlier presenter is stopped first, so switching providers does not leave the old
        // presenter started.
        stopStatsListening();
        presenter = new DceStatsPresenter(provider);
        presenter.start();
        presenter.setView(this);
    }

    /**
     * Can be called when nothing is running; the field is cleared either way.
     */
    public void stopStatsListening() {
        if (presenter != null) {
            presenter.stop();
        }
        presenter = null;
    }

    /**
     * Replaces the whole text with the string handed over by the presenter.
     */
    @Override
    public void updateData(String data) {
        textView.setText(data);
    }
}
