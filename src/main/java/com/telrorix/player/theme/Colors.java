/*
 * A mutable holder for the accent colour, which is opaque white until setAccentColor changes it.
 */
package com.telrorix.player.theme;

import android.graphics.Color;

/**
 * Theme colours of the player; the accent colour paints the played part of the time bar.
 */
public class Colors {

    private int accentColor = Color.WHITE;

    public int getAccentColor() {
        return accentColor;
    }

    public void setAccentColor(int accentColor) {
        this.accentColor = accentColor;
    }
}
