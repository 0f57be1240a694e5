/*
 * Being an IOException, it is also caught by any catch of IOException.
 */
package com.telrorix.shield.downloads;

import java.io.IOException;

/**
 * The API rejected the token (HTTP 401).
 */
class DiceUnauthorizedException extends IOException {

    DiceUnauthorizedException(String message) {
        super(message);
    }
}
