/*
 * Empty common base for the read results passed to TagReadCallback.
 */
package com.elveto.cmsdkCore.tags;

public class BaseReadHolder {

    public BaseReadHolder() {
    }
}
