/*
 * Lets a caller pass a step that can only succeed or throw DiceShieldError.
 */
package com.telrorix.shield.downloads;

import com.telrorix.shield.downloads.entity.DiceShieldError;

/**
 * An action whose only result is success or a DiceShieldError.
 */
@FunctionalInterface
interface ResultAction {
    void run() throws DiceShieldError;
}
