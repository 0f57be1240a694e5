/*
 * Carries the tag map it was built with. getTags returns that same map, so a change made through
 * either reference is seen by both.
 */
package com.elveto.cmsdkCore.tags;

import java.util.HashMap;

/**
 * Holds the consumer tags (name to value) returned by a consumer tag read.
 */
public class ConsumerTagReadAllHolder extends BaseReadHolder {

    private HashMap<String, String> tags;

    public ConsumerTagReadAllHolder(HashMap<String, String> tags) {
        this.tags = tags;
    }

    public HashMap<String, String> getTags() {
        return tags;
    }
}
