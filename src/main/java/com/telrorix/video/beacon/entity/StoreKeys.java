/*
 * Constants are named exactly like the storage keys, so renaming one changes the key.
 */
package com.telrorix.video.beacon.entity;

/**
 * Keys under which the JS app keeps its session in AsyncStorage; name() is the storage key.
 */
public enum StoreKeys {
    authToken,
    refresh,
    realm,
    apiKey
}
