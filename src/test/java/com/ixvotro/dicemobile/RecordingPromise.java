/*
 * Keeps the outcome of a Promise so a test can read it after the call. Every reject overload ends
 * in reject(Throwable): the code-and-message form becomes a Throwable reading "code: message", and
 * the code-and-throwable form keeps only the throwable. settled turns true on any outcome.
 */
package com.ixvotro.dicemobile;

import com.facebook.react.bridge.Promise;

/** What a native module answers to JS through its promise. */
public class RecordingPromise implements Promise {
    public boolean settled;
    public Object resolved;
    public Throwable rejected;

    @Override
    public void resolve(Object value) {
        resolved = value;
        settled = true;
    }

    @Override
    public void reject(Throwable throwable) {
        rejected = throwable;
        settled = true;
    }

    @Override
    public void reject(String code, String message) {
        reject(new Throwable(code + ": " + message));
    }

    @Override
    public void reject(String code, Throwable throwable) {
        reject(throwable);
    }
}
