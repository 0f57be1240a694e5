package com.telrorix.shield.downloads.entity;

/**
 * The result of an operation that has nothing to return but success.
 */
public class Ok {
}
