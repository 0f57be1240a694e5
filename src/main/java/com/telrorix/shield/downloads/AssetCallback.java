/*
 * Callback, usable as a lambda, that receives one AssetData record and may throw DiceShieldError.
 */
package com.telrorix.shield.downloads;

import com.telrorix.shield.downloads.entity.AssetData;
import com.telrorix.shield.downloads.entity.DiceShieldError;

@FunctionalInterface
interface AssetCallback {
    void accept(AssetData data) throws DiceShieldError;
}
