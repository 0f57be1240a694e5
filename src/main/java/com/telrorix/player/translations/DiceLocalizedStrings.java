/*
 * Resolves player UI text by key through one shared instance. Callers may hand in a translation
 * map that replaces any earlier one. Each lookup tries that map first and then a built-in English
 * table. getLangDisplayName turns a language tag into a capitalised language name, written in the
 * language that the player_language_iso_code string names. It reads the static instance directly,
 * so getInstance must have run before it.
 */
package com.telrorix.player.translations;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class DiceLocalizedStrings {

    /**
     * Created lazily by getInstance and never replaced afterwards, so every caller shares one
     * translation map.
     */
    private static DiceLocalizedStrings sInstance;

    /**
     * Synchronized so that two threads making the first call at once still end up with a single
     * instance.
     */
    public static synchronized DiceLocalizedStrings getInstance() {
        if (sInstance == null) {
            sInstance = new DiceLocalizedStrings();
        }

        return sInstance;
    }

    private Map<String, String> map;

    /**
     * Replaces the whole map rather than merging into it. Passing null drops back to the built-in
     * table for every key. The caller's map object is kept, not copied.
     */
    public void updateTranslations(Map<String, String> translations) {
        this.map = translations;
    }

    /**
     * Looks up by the constant's name, so keys in a supplied map must spell the enum constants
     * exactly, e.g. "player_error_retry".
     */
    public String string(StringId key) {
        return string(key.name());
    }

    public String string(String key) {
        String value = null;
        if (this.map != null) {
            value = this.map.get(key);
        }

        // A key found in neither map yields null. For example, player_error_general has no
        // built-in entry, so it is null unless the supplied map has it.
        return value != null ? value : fallbackTranslations.get(key);
    }

    public static String getLangDisplayName(String languageTag) {
        if (languageTag == null) {
            return sInstance.string(DiceLocalizedStrings.StringId.player_lang_unknown);
        } else {
            String langIsoCode = sInstance.string(DiceLocalizedStrings.StringId.player_language_iso_code);
            // strLocale is the language the display name is written in. With no supplied map the
            // built-in "en" applies, so names come out in English.
            Locale strLocale = langIsoCode == null ? Locale.getDefault() : new Locale(langIsoCode);
            // Splits on a hyphen or an underscore, so "pt-BR" and "pt_BR" both give ["pt", "BR"].
            // Any third part is ignored, and the second part is always taken as the country.
            String[] isoCodes = languageTag.split("-|_");
            Locale locale;
            if (isoCodes.length > 1) {
                locale = new Locale(isoCodes[0], isoCodes[1]);
            } else {
                // A tag made only of separators, such as "-", splits into zero parts and reaches
                // this branch.
                if (isoCodes.length != 1) {
                    return sInstance.string(DiceLocalizedStrings.StringId.player_lang_unknown);
                }

                locale = new Locale(isoCodes[0]);
            }

            // Capitalises only the first character, since some locales give lower-case language
            // names. An empty display name, as from an empty tag, gives the unknown-language text.
            String displayName = locale.getDisplayName(strLocale);
            if (displayName.isEmpty()) {
                return sInstance.string(DiceLocalizedStrings.StringId.player_lang_unknown);
            }

            // Upper-cases only the first character and keeps the rest, e.g. "français" becomes
            // "Français".
            return Character.toUpperCase(displayName.charAt(0)) + displayName.substring(1);
        }
    }

    /**
     * Built-in English values, keyed by enum constant name. Not every constant has an entry here.
     */
    private static final Map<String, String> fallbackTranslations = new HashMap<String, String>() {
        {
            this.put(DiceLocalizedStrings.StringId.player_language_iso_code.name(), "en");
            this.put(DiceLocalizedStrings.StringId.player_lang_unknown.name(), "Unknown");
            this.put(DiceLocalizedStrings.StringId.player_up_next_title.name(), "Up Next");
            this.put(DiceLocalizedStrings.StringId.player_up_next_cancel.name(), "Cancel");
            // Holds one %s slot that the caller must fill when formatting.
            this.put(DiceLocalizedStrings.StringId.player_resume_resume.name(), "Resume - %s");
            this.put(DiceLocalizedStrings.StringId.player_resume_restart.name(), "Restart");
            this.put(DiceLocalizedStrings.StringId.player_error_message.name(), "Playback error");
            this.put(DiceLocalizedStrings.StringId.player_error_retry.name(), "Tap to retry");
            // Takes three integers, each zero-padded to two digits, e.g. 1, 5, 9 gives "01:05:09".
            this.put(DiceLocalizedStrings.StringId.player_time_format.name(), "%02d:%02d:%02d");
            this.put(DiceLocalizedStrings.StringId.player_settings_commentary_title.name(), "Commentary");
            this.put(DiceLocalizedStrings.StringId.player_settings_subtitles_title.name(), "Subtitles");
            this.put(DiceLocalizedStrings.StringId.player_settings_title.name(), "SETTINGS");
            this.put(DiceLocalizedStrings.StringId.player_settings_annotations_title.name(), "Annotations");
            this.put(DiceLocalizedStrings.StringId.player_settings_playback_speed_title.name(), "Playback speed");
            this.put(DiceLocalizedStrings.StringId.player_settings_information_title.name(), "Information");
            this.put(DiceLocalizedStrings.StringId.player_settings_subtitles_selection_off.name(), "Off");
            this.put(DiceLocalizedStrings.StringId.player_live_badge_text.name(), "Live");
            this.put(DiceLocalizedStrings.StringId.player_go_live_badge_text.name(), "Go live");
            this.put(DiceLocalizedStrings.StringId.player_playlist_title.name(), "Up Next");
        }
    };

    /**
     * Each constant's name is also its key in both maps, so renaming a constant changes which
     * translation it picks up.
     */
    public static enum StringId {
        player_language_iso_code,
        player_lang_unknown,
        player_up_next_title,
        player_up_next_cancel,
        player_resume_resume,
        player_resume_restart,
        player_error_message,
        player_error_forbidden_access,
        player_error_forbidden_territory,
        player_error_conflict,
        player_error_general,
        player_error_retry,
        player_time_format,
        player_settings_commentary_title,
        player_settings_subtitles_title,
        player_settings_title,
        player_settings_annotations_title,
        player_settings_playback_speed_title,
        player_settings_information_title,
        player_settings_subtitles_selection_off,
        player_live_badge_text,
        player_go_live_badge_text,
        player_playlist_title;

        private StringId() {
        }
    }
}
