/*
 * Keeps static file paths and names for three fonts, loads a Typeface from a path on demand, and
 * can replace a static Typeface field through reflection. Each of primaryFont, secondaryFont and
 * tertiaryFont reads its file anew on every call and returns null when no path is set.
 * overrideFont writes the loaded custom font into the Typeface field named by the caller. A
 * failure there is logged and not thrown.
 */
package com.telrorix.player.theme;

import android.content.Context;
import android.graphics.Typeface;
import android.util.Log;

import java.lang.reflect.Field;

public class Fonts {

    /**
     * Key names for the font paths, kept alongside the matching static fields.
     */
    public static final String PRIMARY_FONT_PATH = "primaryFontPath";
    public static final String SECONDARY_FONT_PATH = "secondaryFontPath";
    public static final String TERTIARY_FONT_PATH = "tertiaryFontPath";

    public static final String PRIMARY_FONT_NAME = "primaryFontName";
    public static final String SECONDARY_FONT_NAME = "secondaryFontName";
    public static final String TERTIARY_FONT_NAME = "tertiaryFontName";

    private static String primaryFontPath = null;
    private static String secondaryFontPath = null;
    private static String tertiaryFontPath = null;

    private static String primaryFontName = null;
    private static String secondaryFontName = null;
    private static String tertiaryFontName = null;

    public static String getPrimaryFontPath() {
        return primaryFontPath;
    }

    public static void setPrimaryFontPath(String primaryFontPath) {
        Fonts.primaryFontPath = primaryFontPath;
    }

    public static String getSecondaryFontPath() {
        return secondaryFontPath;
    }

    public static void setSecondaryFontPath(String secondaryFontPath) {
        Fonts.secondaryFontPath = secondaryFontPath;
    }

    public static String getTertiaryFontPath() {
        return tertiaryFontPath;
    }

    public static void setTertiaryFontPath(String tertiaryFontPath) {
        Fonts.tertiaryFontPath = tertiaryFontPath;
    }

    public static String getPrimaryFontName() {
        return primaryFontName;
    }

    public static void setPrimaryFontName(String primaryFontName) {
        Fonts.primaryFontName = primaryFontName;
    }

    public static String getSecondaryFontName() {
        return secondaryFontName;
    }

    public static void setSecondaryFontName(String secondaryFontName) {
        Fonts.secondaryFontName = secondaryFontName;
    }

    public static String getTertiaryFontName() {
        return tertiaryFontName;
    }

    public static void setTertiaryFontName(String tertiaryFontName) {
        Fonts.tertiaryFontName = tertiaryFontName;
    }

    /**
     * Each call creates a new Typeface from the file, so callers that reuse a font should keep the
     * result.
     */
    private static Typeface getFontTypeFace(String path) {
        return Typeface.createFromFile(path);
    }

    public static Typeface primaryFont() {
        return (primaryFontPath != null) ? getFontTypeFace(primaryFontPath) : null;
    }

    public static Typeface secondaryFont() {
        return (secondaryFontPath != null) ? getFontTypeFace(secondaryFontPath) : null;
    }

    public static Typeface tertiaryFont() {
        return (tertiaryFontPath != null) ? getFontTypeFace(tertiaryFontPath) : null;
    }

    public static void overrideFont(Context context, String customFontFilePath, String defaultFontNameToOverride, String fontName) {

        // The check compares the two string references, not their contents.
        if (fontName != defaultFontNameToOverride) {
            try {
                final Typeface customFontTypeface = getFontTypeFace(customFontFilePath);

                // The field is looked up by name on Typeface itself. setAccessible allows a
                // non-public field to be written, and set with a null target writes a static
                // field.
                final Field defaultFontTypefaceField = Typeface.class.getDeclaredField(defaultFontNameToOverride);
                defaultFontTypefaceField.setAccessible(true);
                defaultFontTypefaceField.set(null, customFontTypeface);
            } catch (Exception e) {
                Log.e("dce_player_font_error", "Can not set custom font " + e.toString());
            }
        }
    }
}
