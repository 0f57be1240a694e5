/*
 * Builds its two child views in code, stacked vertically and centred, and keeps the normal and
 * focused icons as fields. Every path that can change what should show, which is the constructor,
 * both icon setters and each focus change, ends in updateIcon. updateIcon reads the current focus
 * state and picks both the icon and the label colour from it, so the two always agree.
 */
package com.alletec.doris.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

/**
 * A focusable button showing an icon above a label; while focused it shows its focused icon.
 */
public class IconButton extends LinearLayout {

    private final ImageView iconImageView;
    private final TextView labelTextView;
    private Drawable icon;
    private Drawable focusedIcon;

    public IconButton(Context context) {
        this(context, null);
    }

    public IconButton(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);
        // Focusable and clickable so key navigation can land on it and a click or select press
        // reaches its click listener.
        setFocusable(true);
        setClickable(true);

        iconImageView = new ImageView(context);
        addView(iconImageView);
        labelTextView = new TextView(context);
        labelTextView.setGravity(Gravity.CENTER);
        addView(labelTextView);
        // Run once at the end so the label starts white before either icon setter has been called.
        updateIcon();
    }

    public void setLabel(String label) {
        labelTextView.setText(label);
    }

    public void setIcon(Drawable icon) {
        this.icon = icon;
        updateIcon();
    }

    public void setFocusedIcon(Drawable focusedIcon) {
        this.focusedIcon = focusedIcon;
        // Re-running updateIcon shows a focused icon at once even when it is set while the button
        // already has focus.
        updateIcon();
    }

    @Override
    protected void onFocusChanged(boolean gainFocus, int direction, @Nullable Rect previouslyFocusedRect) {
        // super runs first, so isFocused already reports the new state when updateIcon reads it.
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
        updateIcon();
    }

    /**
     * The background turns light on focus (see the layout), so the label turns dark with it.
     */
    private void updateIcon() {
        boolean focused = isFocused();
        // Focused without a focused icon falls back to the normal icon.
        iconImageView.setImageDrawable(focused && focusedIcon != null ? focusedIcon : icon);
        labelTextView.setTextColor(focused ? Color.BLACK : Color.WHITE);
    }
}
