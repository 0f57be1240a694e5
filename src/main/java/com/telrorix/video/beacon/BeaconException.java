/*
 * A checked exception carrying only a message, so callers must catch or declare it.
 */
package com.telrorix.video.beacon;

/**
 * Raised when the beacon cannot authenticate, e.g. the JS app stored no tokens.
 */
public class BeaconException extends Exception {

    public BeaconException(String message) {
        super(message);
    }
}
