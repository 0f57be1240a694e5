/*
 * Turns an HTTP status code into an Info giving a code, the name of a localized message id and an
 * error label. Four known statuses map to their own message and label; any other code is reported
 * as 500 with the general message.
 */
package com.telrorix.video.beacon.entity;

import com.telrorix.player.translations.DiceLocalizedStrings;

import java.net.HttpURLConnection;

public class BeaconError {
    public static final int VIDEO_FORBIDDEN_ACCESS = HttpURLConnection.HTTP_UNAUTHORIZED;
    public static final int VIDEO_FORBIDDEN_TERRITORY = HttpURLConnection.HTTP_FORBIDDEN;
    public static final int CONFLICT = HttpURLConnection.HTTP_CONFLICT;
    public static final int REFRESH_TOKEN_EXPIRED = HttpURLConnection.HTTP_NOT_FOUND;
    public static final int VIDEO_ERROR = HttpURLConnection.HTTP_INTERNAL_ERROR;

    private final int code;

    /**
     * Instances are made only through error.
     */
    private BeaconError(int code) {
        this.code = code;
    }

    public Info getInfo() {
        switch (code) {
            case VIDEO_FORBIDDEN_ACCESS:
                return new Info(code, DiceLocalizedStrings.StringId.player_error_forbidden_access, "MOB-002");
            case VIDEO_FORBIDDEN_TERRITORY:
                return new Info(code, DiceLocalizedStrings.StringId.player_error_forbidden_territory, "MOB-003");
            case CONFLICT:
                return new Info(code, DiceLocalizedStrings.StringId.player_error_conflict, "MOB-004");
            case REFRESH_TOKEN_EXPIRED:
                return new Info(code, DiceLocalizedStrings.StringId.player_error_general, "MOB-005");
            // For example error(418).getInfo() gives code 500, player_error_general and "MOB-001";
            // error(500) lands here too.
            default:
                return new Info(VIDEO_ERROR, DiceLocalizedStrings.StringId.player_error_general, "MOB-001");
        }
    }

    public static BeaconError error(int code) {
        return new BeaconError(code);
    }

    public static class Info {
        private final int code;
        private final String translation;
        private final String description;

        public Info(int code, DiceLocalizedStrings.StringId translation, String description) {
            // Keeps the enum constant's name, not the localized text, so callers must look the
            // text up themselves.
            this(code, translation.name(), description);
        }

        public Info(int code, String translation, String description) {
            this.code = code;
            this.translation = translation;
            this.description = description;
        }

        public int getCode() {
            return code;
        }

        public String getTranslation() {
            return translation;
        }

        public String getDescription() {
            return description;
        }
    }
}
