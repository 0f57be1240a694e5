// Stand-in for the IMA SDK's AdError (the IMA SDK is an ad service that cannot run here): the error
// a stream request or stream manager reports.
package com.google.ads.interactivemedia.v3.api;

/**
 * This error carries only a message; the IMA SDK's AdError also has an error type and code.
 */
public class AdError extends Exception {
    public AdError(String message) {
        super(message);
    }
}
