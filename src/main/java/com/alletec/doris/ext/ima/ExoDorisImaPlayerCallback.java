package com.alletec.doris.ext.ima;

/**
 * Callback interface for various events raised by an ExoDorisImaPlayer.
 */
public interface ExoDorisImaPlayerCallback {
    /**
     * Called when the user seeks to the specified time.
     *
     * @param windowIndex seek window index
     * @param positionMs seek location (ms)
     */
    void onSeek(int windowIndex, long positionMs);

    /**
     * Called when the player receives user text metadata in the stream.
     *
     * @param userText text found in stream
     */
    void onUserTextReceived(String userText);
}
