/*
 * Three download qualities, from LOW up to HIGH, sent by name.
 */
package com.telrorix.shield.downloads;

/**
 * Quality of a download; the name is sent to the download API as is.
 */
public enum VideoQuality {
    LOW, MEDIUM, HIGH
}
