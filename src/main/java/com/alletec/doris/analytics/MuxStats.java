/*
 * Reports playback of a SimpleExoPlayer to Mux through a MuxStatsExoPlayer, which exists only when
 * the player data carries a non-empty environment key. Each public method does nothing while that
 * monitor is null, including after release. Automatic error tracking is switched off, so errors
 * reach Mux only through handleError, which turns ExoPlaybackException types into codes and
 * readable messages. Screen size is taken from the Activity found by unwrapping the context, and
 * videoChange resends video data only when the MuxData differs from the last one kept.
 */
package com.alletec.doris.analytics;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Configuration;
import android.graphics.Point;
import android.util.Log;
import android.view.View;

import com.alletec.doris.R;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.mediacodec.MediaCodecRenderer;
import com.google.android.exoplayer2.mediacodec.MediaCodecRenderer.DecoderInitializationException;
import com.google.android.exoplayer2.mediacodec.MediaCodecUtil;
import com.mux.stats.sdk.core.MuxSDKViewOrientation;
import com.mux.stats.sdk.core.model.CustomerPlayerData;
import com.mux.stats.sdk.core.model.CustomerVideoData;
import com.mux.stats.sdk.muxstats.MuxErrorException;
import com.mux.stats.sdk.muxstats.MuxStatsExoPlayer;

public class MuxStats {
    private static final String TAG = MuxStats.class.getName();
    /**
     * Sent for any error type other than renderer, source or unexpected, and for renderer errors
     * not caused by decoder initialization.
     */
    private static final int UNKNOWN_ERROR_CODE = -1;

    private final Context context;

    /**
     * Last MuxData reported; videoChange compares against it to skip repeats.
     */
    private MuxData muxData;
    /**
     * Null when monitoring was never started or after release; every public method checks it
     * first.
     */
    private MuxStatsExoPlayer muxStatsExoPlayer;

    public MuxStats(Context context, SimpleExoPlayer player, MuxData muxData,
                    String videoTitle) {
        String userAgentValue = "ExoDoris";
        this.context = context;
        this.muxData = muxData;
        CustomerPlayerData customerPlayerData = muxData.getCustomerPlayerData(context);
        CustomerVideoData customerVideoData = muxData.getCustomerVideoData(videoTitle);

        // Without player data or with an empty environment key no monitor is made and the instance
        // stays inert.
        if (customerPlayerData != null && !customerPlayerData.getEnvironmentKey().isEmpty()) {
            muxStatsExoPlayer = new MuxStatsExoPlayer(context, player, userAgentValue, customerPlayerData,
                    customerVideoData);
            // Errors then reach Mux only through handleError, with the codes and messages built
            // there.
            muxStatsExoPlayer.setAutomaticErrorTracking(false);
        }
    }

    public void setStreamType(int streamType) {
        if (muxStatsExoPlayer != null) {
            muxStatsExoPlayer.setStreamType(streamType);
        }
    }

    public void setDeviceOrientation(int deviceOrientation) {
        if (muxStatsExoPlayer != null) {
            // Android orientation constants map onto the Mux enum; undefined or any other value is
            // only logged and nothing is sent.
            switch (deviceOrientation) {
                case Configuration.ORIENTATION_PORTRAIT:
                    muxStatsExoPlayer.orientationChange(MuxSDKViewOrientation.PORTRAIT);
                    break;
                case Configuration.ORIENTATION_LANDSCAPE:
                    muxStatsExoPlayer.orientationChange(MuxSDKViewOrientation.LANDSCAPE);
                    break;
                case Configuration.ORIENTATION_UNDEFINED:
                default:
                    Log.e(TAG, deviceOrientation + context.getString(R.string.invalid_orientation_error));
            }
        }
    }

    public void handleError(ExoPlaybackException error) {
        if (muxStatsExoPlayer == null) {
            return;
        }

        // Only renderer errors caused by decoder initialization get a decoder-specific message;
        // any other renderer error falls through to the final branch with code -1.
        if (error.type == ExoPlaybackException.TYPE_RENDERER && error.getRendererException() instanceof
                MediaCodecRenderer.DecoderInitializationException) {
            handleRendererException(error.type, (DecoderInitializationException) error.getRendererException());
        } else if (error.type == ExoPlaybackException.TYPE_SOURCE) {
            Exception sourceException = error.getSourceException();
            // The message joins the cause's canonical class name and message, for example
            // "java.io.IOException - timeout".
            muxStatsExoPlayer.error(new MuxErrorException(error.type,
                    sourceException.getClass().getCanonicalName() + " - " + sourceException.getMessage()));
        } else if (error.type == ExoPlaybackException.TYPE_UNEXPECTED) {
            Exception unexpectedException = error.getUnexpectedException();
            muxStatsExoPlayer.error(new MuxErrorException(error.type,
                    unexpectedException.getClass().getCanonicalName() + " - " + unexpectedException.getMessage()));
        } else {
            muxStatsExoPlayer.error(new MuxErrorException(UNKNOWN_ERROR_CODE, error.getMessage()));
        }
    }

    /**
     * The checks run in priority order: a codec that was found but could not be started, then a
     * failed decoder query, then the need for a secure decoder.
     */
    private void handleRendererException(int type, DecoderInitializationException decoderInitializationException) {
        if (decoderInitializationException.codecInfo != null) {
            muxStatsExoPlayer.error(new MuxErrorException(type, "Unable to instantiate decoder for " +
                    decoderInitializationException.mimeType));
        } else if (decoderInitializationException.getCause() instanceof
                MediaCodecUtil.DecoderQueryException) {
            muxStatsExoPlayer.error(new MuxErrorException(type, "Unable to query device decoders"));
        } else if (decoderInitializationException.secureDecoderRequired) {
            muxStatsExoPlayer.error(new MuxErrorException(type, "No secure decoder for " +
                    decoderInitializationException.mimeType));
        } else {
            // Reached when a codec was neither found, queried in error nor required to be secure,
            // e.g. "No decoder for video/avc".
            muxStatsExoPlayer.error(new MuxErrorException(type, "No decoder for " +
                    decoderInitializationException.mimeType));
        }
    }

    public void videoChange(MuxData muxData, String videoTitle) {
        // Equality is decided by MuxData.equals alone, so a new title with equal MuxData sends
        // nothing.
        if (muxStatsExoPlayer != null && !muxData.equals(this.muxData)) {
            this.muxData = muxData;
            muxStatsExoPlayer.videoChange(muxData.getCustomerVideoData(videoTitle));
        }
    }

    public void setVideoSurfaceView(View videoPlayerView) {
        if (muxStatsExoPlayer != null) {
            muxStatsExoPlayer.setPlayerView(videoPlayerView);
            // Screen size is sent alongside the view so Mux gets both together.
            setMuxStatsScreenSize();
        }
    }

    private void setMuxStatsScreenSize() {
        if (muxStatsExoPlayer != null) {
            Activity activity = getActivity();
            if (activity != null) {
                Point windowSize = new Point();
                // Size of the Activity's default display in pixels; with no Activity in the
                // context chain no size is sent.
                activity.getWindowManager().getDefaultDisplay().getSize(windowSize);
                muxStatsExoPlayer.setScreenSize(windowSize.x, windowSize.y);
            }
        }
    }

    private Activity getActivity() {
        Context context = this.context;
        // Follows base contexts down the wrapper chain, so a theme wrapper around an Activity
        // still yields that Activity; a context that is not a wrapper ends the walk with null.
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }

    public void release() {
        if (muxStatsExoPlayer != null) {
            muxStatsExoPlayer.release();
            // Clearing the field makes a second release and all later calls do nothing.
            muxStatsExoPlayer = null;
        }
    }
}
