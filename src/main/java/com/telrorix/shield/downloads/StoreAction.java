/*
 * Wraps one asset store change that reports failure by throwing DiceShieldError.
 */
package com.telrorix.shield.downloads;

import com.telrorix.shield.downloads.entity.DiceShieldError;

/**
 * A change of the asset store that may fail with a DiceShieldError.
 */
@FunctionalInterface
interface StoreAction {
    void run() throws DiceShieldError;
}
