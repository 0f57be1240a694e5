package com.telrorix.video.beacon.entity;

/**
 * Value emitted by storage calls that have no result.
 */
public class VOID {
}
