/*
 * Holds a shared instance, static Colors and Fonts holders and the node names "colors" and
 * "fonts". getColor converts a color string with Color.parseColor, which throws
 * IllegalArgumentException when it cannot parse the string.
 */
package com.telrorix.player.theme;

import android.graphics.Color;

public class DiceTheme {

    private static DiceTheme instance =  new DiceTheme();

    // Jsons node
    public static final String COLORS = "colors";
    public static final String FONTS = "fonts";

    // Contain info about theme
    public static final Colors colors = new Colors();
    public static final Fonts fonts = new Fonts();

    public static DiceTheme getInstance() {
        return instance;
    }

    public static int getColor(String hexColor) {
            int color = Color.parseColor(hexColor);
            return color;
    }
}
