// Stand-in for React Native's Promise: a native method's answer to JS.
package com.facebook.react.bridge;

public interface Promise {
    void resolve(Object value);

    void reject(Throwable throwable);

    void reject(String code, String message);

    void reject(String code, Throwable throwable);
}
