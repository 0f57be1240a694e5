/*
 * Each constant stores one language code string, returned by getIsoCode; the only constant is
 * Spanish as spoken in Mexico, "es-MX".
 */
package com.alletec.doris.ext.ima.entity;

/**
 * UI languages of the IMA SDK, with the language code it is given.
 */
public enum ImaLanguage {
    SPANISH_MEXICO("es-MX");

    private final String isoCode;

    ImaLanguage(String isoCode) {
        this.isoCode = isoCode;
    }

    public String getIsoCode() {
        return isoCode;
    }
}
