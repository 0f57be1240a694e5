/*
 * An immutable pair of strings that the controller displays as an error; the constructor accepts
 * null for either.
 */
package com.telrorix.player.entity;

/**
 * Error shown on the player's error overlay: a message and an optional description (code).
 */
public class PlayerError {
    public final String message;
    public final String description;

    public PlayerError(String message, String description) {
        this.message = message;
        this.description = description;
    }
}
