/*
 * Passes both values to android.util.Pair, which supplies the fields, equals and hashCode.
 */
package com.elveto.cmsdkCore.util;

/**
 * A message code and its name, handed to the SDK's handlers as an android.util.Pair.
 */
public class Pair<F, S> extends android.util.Pair<F, S> {

    public Pair(F first, S second) {
        super(first, second);
    }
}
