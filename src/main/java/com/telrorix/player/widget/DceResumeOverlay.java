/*
 * Offers a resume-or-restart choice over the player, with a countdown that resumes on its own.
 * setResume stores the resume position, wires both buttons and starts a DceDelayedPlayPresenter
 * that drives the resume button. Whichever outcome comes first, a tap on either button or the
 * countdown finishing, clears the overlay and reports onResume(position) or onRestart to the
 * listener. pause and resume forward to the running presenter.
 */
package com.telrorix.player.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telrorix.player.presenter.DceDelayedPlayPresenter;
import com.telrorix.player.translations.DiceLocalizedStrings;
import com.telrorix.video.R;
import com.google.android.exoplayer2.util.Util;

import java.util.Formatter;
import java.util.Locale;

public class DceResumeOverlay extends LinearLayout {

    public interface Listener {
        void onResume(long position);
        void onRestart();
    }

    private DceDelayPlayWidget resumeButton;
    private View restartButton;
    private TextView resumeTextView;
    private TextView restartTextView;
    private DceDelayedPlayPresenter presenter;

    private long position;
    private Listener listener;

    public DceResumeOverlay(Context context) {
        super(context);
    }

    /**
     * Only this constructor inflates the layout and finds the views.
     */
    public DceResumeOverlay(Context context,  AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.dce_playback_controls_resume, this);
        resumeButton = findViewById(R.id.dce_resume_button);
        restartButton = findViewById(R.id.dce_restart_button);
        resumeTextView = findViewById(R.id.dce_resume_label);
        restartTextView = findViewById(R.id.dce_restart_label);
        applyTranslations();
    }

    public DceResumeOverlay(Context context,  AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public Listener getListener() {
        return listener;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * Any earlier countdown is cleared first, so at most one presenter is held.
     */
    public void setResume(long position, long resumeCountDown) {
        clearResume();
        presenter = new DceDelayedPlayPresenter();
        this.position = position;
        resumeButton.setListener(new DceDelayPlayWidget.DelayListener() {
            @Override
            public void onPlayClicked() {
                // Clearing comes before the callback, so the presenter is stopped and both button
                // handlers are detached before the listener acts.
                clearResume();
                if (listener != null) {
                    listener.onResume(DceResumeOverlay.this.position);
                }
            }

            @Override
            public void onCountDownFinished() {
                clearResume();
                if (listener != null) {
                    listener.onResume(DceResumeOverlay.this.position);
                }
            }
        });
        restartButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                clearResume();
                if (listener != null) {
                    listener.onRestart();
                }
            }
        });
        // Re-run after position is stored so the resume label shows the new time.
        applyTranslations();
        // The view is attached before start so the presenter has a target when the countdown
        // begins.
        presenter.setView(resumeButton);
        presenter.start(resumeCountDown);
    }

    /**
     * Can be called with no countdown running; it then only detaches the button handlers.
     */
    public void clearResume() {
        if (presenter != null) {
            presenter.stop();
            presenter = null;
        }
        resumeButton.setListener(null);
        restartButton.setOnClickListener(null);
    }

    public void pause() {
        if (presenter != null) {
            presenter.pause();
        }
    }

    public void resume() {
        if (presenter != null) {
            presenter.resume();
        }
    }

    /**
     * True from setResume until the next clearResume, including the clear done by any of the three
     * outcomes.
     */
    public boolean isActive() {
        return presenter != null;
    }

    public void applyTranslations() {
        StringBuilder sb = new StringBuilder();
        // Formats position as milliseconds, so 65000 becomes 01:05 and values of an hour or more
        // gain an hours field; the localized resume text is used as a format string with that time
        // as its argument.
        String positionString = Util.getStringForTime(sb, new Formatter(sb, Locale.getDefault()), position);
        resumeTextView.setText(String.format(DiceLocalizedStrings.getInstance().string(DiceLocalizedStrings.StringId.player_resume_resume), positionString));
        restartTextView.setText(DiceLocalizedStrings.getInstance().string(DiceLocalizedStrings.StringId.player_resume_restart));
    }

}
