/*
 * Checked exception that carries an integer kind code from DiceShieldKind alongside the usual
 * message and cause; constructors without a kind use GENERAL.
 */
package com.telrorix.shield.downloads.entity;

public class DiceShieldError extends Exception {

    private final int kind;

    public DiceShieldError(int kind, String detailMessage) {
        super(detailMessage);
        this.kind = kind;
    }

    public DiceShieldError(int kind, String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
        this.kind = kind;
    }

    public DiceShieldError(int kind, Throwable throwable) {
        super(throwable);
        this.kind = kind;
    }

    public DiceShieldError(String detailMessage) {
        this(DiceShieldKind.GENERAL, detailMessage);
    }

    public DiceShieldError(String detailMessage, Throwable throwable) {
        this(DiceShieldKind.GENERAL, detailMessage, throwable);
    }

    public DiceShieldError(Throwable throwable) {
        this(DiceShieldKind.GENERAL, throwable);
    }

    public int getKind() {
        return kind;
    }

    /**
     * Returns true only for a DiceShieldError whose kind is among kinds. For example, kinds -100
     * and -103 match an error built with INVALID_URL. Any other throwable, null, or an empty kinds
     * list gives false.
     */
    public static boolean isOfKinds(Throwable throwable, int... kinds) {
        if (throwable instanceof DiceShieldError) {
            for (int i = 0; i < kinds.length; i++) {
                if (kinds[i] == ((DiceShieldError) throwable).getKind()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Error codes are negative constants, with GENERAL as the -1 fallback.
     */
    public interface DiceShieldKind {
        int GENERAL = -1;
        int DOWNLOAD_DOES_NOT_EXIST = -100;
        int DOWNLOAD_IS_BEING_PROCESSED = -101;
        int DOWNLOAD_ALREADY_EXIST = -102;
        int INVALID_URL = -103;
        int UNABLE_TO_STORE_LICENSE = -104;
        int UNABLE_TO_STORE_IMAGE = -105;
        int ACCESS_CHECK_ERROR = -108;
        int INVALID_ACTION_TOKEN = -107;
        int MISSING_API_PARAMS = -109;
        int MISSING_AUTH_TOKEN = -110;
        int MEDIA_INFO_ERROR = -111;
        int DOWNLOADS_ON_PAUSE = -112;
    }

}
