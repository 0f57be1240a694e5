/*
 * Builds a subtitle track from a React Native map that carries a uri, a language code and an
 * optional format, and turns it into the player's TextTrack. create returns null instead of a
 * track when the map, the uri or the language is missing, and it names the track with the display
 * name for the language code. isSupportedFormat screens out SCC captions.
 */
package com.telrorix.player.entity;

import android.net.Uri;

import com.telrorix.player.translations.DiceLocalizedStrings;
import com.alletec.doris.entity.TextTrack;
import com.facebook.react.bridge.ReadableMap;

import java.util.Locale;

public class SubtitleTrack {

    static final String KEY_URI = "uri";
    static final String KEY_LANGUAGE = "language";
    static final String KEY_FORMAT = "format";

    public SubtitleTrack(String name, String isoCode, Uri url) {
        this.name = name;
        this.isoCode = isoCode;
        this.url = url;
    }

    public String name;
    public String isoCode;
    public Uri url;

    public static SubtitleTrack create(ReadableMap map, Locale defaultLocale) {
        if (map == null) {
            return null;
        }
        String iso = map.hasKey(KEY_LANGUAGE) ? map.getString(KEY_LANGUAGE) : null;
        String url = map.hasKey(KEY_URI)? map.getString(KEY_URI) : null;
        if (url == null) {
            return null;
        }
        Uri urlUri = Uri.parse(url);
        if (iso == null || urlUri == null) {
            return null;
        }
        String langString = DiceLocalizedStrings.getLangDisplayName(iso);
        return new SubtitleTrack(langString, iso, urlUri);
    }

    /**
     * A present format key decides, compared without case; only when it is absent does the uri
     * suffix count, and that check is case-sensitive. For example, format "vtt" with a uri ending
     * in ".scc" passes, while format "SCC" fails.
     */
    public static boolean isSupportedFormat(ReadableMap map) {
        // Like create, each key is checked with hasKey before getString, so either may be absent.
        String format = map.hasKey(KEY_FORMAT) ? map.getString(KEY_FORMAT) : null;
        if (format != null) {
            return !format.equalsIgnoreCase("scc");
        }
        String urlString = map.hasKey(KEY_URI) ? map.getString(KEY_URI) : null;
        if (urlString != null) {
            return !urlString.endsWith(".scc");
        }
        return true;
    }

    public TextTrack toTextTrack() {
        return new TextTrack(url, name, isoCode);
    }
}
