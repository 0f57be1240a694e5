/*
 * Receives either a read result holder or a read failure.
 */
package com.elveto.cmsdkCore.tags;

public interface TagReadCallback {

    void onTagsReadSuccess(BaseReadHolder holder);

    void onTagsReadFailure();
}
