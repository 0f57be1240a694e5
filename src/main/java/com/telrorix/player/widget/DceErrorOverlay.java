/*
 * Inflates an error panel showing a message, an error code and a retry button whose click action
 * the caller supplies. The retry label comes from DiceLocalizedStrings. applyTranslations can be
 * called again after new translations arrive to refresh it. Only the two-argument constructor
 * inflates the layout; the other constructors leave the views null.
 */
package com.telrorix.player.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telrorix.player.translations.DiceLocalizedStrings;
import com.telrorix.video.R;

/**
 * Overlay displaying error messages.
 */
public class DceErrorOverlay extends LinearLayout {

    private TextView errorView;

    private View errorRetryButton;

    private TextView retryLabel;

    private TextView errorCode;

    public DceErrorOverlay(Context context) {
        super(context);
    }

    public DceErrorOverlay(Context context, AttributeSet attrs) {
        super(context, attrs);

        LayoutInflater.from(context).inflate(R.layout.dce_playback_controls_error, this);

        errorView = findViewById(R.id.dce_controls_error_message);
        errorRetryButton = findViewById(R.id.dce_controls_error_retry_button);
        retryLabel = findViewById(R.id.dce_controls_error_retry_label);
        errorCode = findViewById(R.id.dce_controls_error_code);

        applyTranslations();
    }

    public DceErrorOverlay(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Each call replaces the message, the code and the retry action together.
     */
    public void setError(CharSequence error, CharSequence code, OnClickListener retryListener) {
        this.errorView.setText(error);
        this.errorCode.setText(code);
        this.errorRetryButton.setOnClickListener(retryListener);
    }

    public void applyTranslations() {
        // With no supplied translation this shows the built-in "Tap to retry".
        retryLabel.setText(DiceLocalizedStrings.getInstance().string(DiceLocalizedStrings.StringId.player_error_retry));
    }
}
