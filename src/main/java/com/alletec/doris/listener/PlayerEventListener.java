/*
 * Routes each player error to one of two handlers. A source error whose chain of causes holds an
 * HTTP 403 or 404 response runs the stop action given to the constructor. Any other error goes to
 * the MuxStats set through setMuxStats, and is dropped while none is set or after removeMuxStats.
 */
package com.alletec.doris.listener;

import com.alletec.doris.analytics.MuxStats;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.upstream.HttpDataSource;

import java.util.ArrayList;
import java.util.List;

public class PlayerEventListener implements Player.EventListener {

    private final Runnable stopPlayerAction;
    private MuxStats muxStats;

    public PlayerEventListener(Runnable stopPlayerAction) {
        this.stopPlayerAction = stopPlayerAction;
    }

    public void setMuxStats(MuxStats muxStats) {
        this.muxStats = muxStats;
    }

    public void removeMuxStats() {
        this.muxStats = null;
    }

    @Override
    public void onPlayerError(ExoPlaybackException error) {
        if (isUnauthorizedException(error) || isFileNotFoundException(error)) {
            stopPlayerAction.run();
        } else {
            // Reads the field once into a local, so the null check and the handleError call see
            // the same object even if the field is set or cleared in between.
            MuxStats muxStats = this.muxStats;
            if (muxStats != null) {
                muxStats.handleError(error);
            }
        }
    }

    private boolean isUnauthorizedException(ExoPlaybackException error) {
        // Only source errors are walked, so getSourceException is called only when the type is
        // TYPE_SOURCE.
        if (error.type != ExoPlaybackException.TYPE_SOURCE)
            return false;

        List<Throwable> throwables = new ArrayList<>();
        Throwable cause = error.getSourceException();
        // The list of causes already seen ends the walk when a cause repeats, so a cyclic cause
        // chain returns false instead of looping forever.
        while (cause != null && !throwables.contains(cause)) {
            throwables.add(cause);
            if (cause instanceof HttpDataSource.InvalidResponseCodeException) {
                HttpDataSource.InvalidResponseCodeException tmpError = (HttpDataSource.InvalidResponseCodeException) cause;
                // A source IOException whose cause is an InvalidResponseCodeException with code
                // 403 returns true on the second step; a 500 at the same place is passed over and
                // the walk continues to its cause.
                if (tmpError.responseCode == 403) {
                    return true;
                }
            }
            cause = cause.getCause();
        }
        return false;
    }

    /**
     * Walks the cause chain the same way as isUnauthorizedException, but matches response code
     * 404.
     */
    private boolean isFileNotFoundException(ExoPlaybackException error) {
        if (error.type != ExoPlaybackException.TYPE_SOURCE)
            return false;

        List<Throwable> throwables = new ArrayList<>();
        Throwable cause = error.getSourceException();
        while (cause != null && !throwables.contains(cause)) {
            throwables.add(cause);
            if (cause instanceof HttpDataSource.InvalidResponseCodeException) {
                HttpDataSource.InvalidResponseCodeException tmpError = (HttpDataSource.InvalidResponseCodeException) cause;
                if (tmpError.responseCode == 404) {
                    return true;
                }
            }
            cause = cause.getCause();
        }
        return false;
    }
}
