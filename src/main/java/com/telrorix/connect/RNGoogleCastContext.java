/*
 * A lazily made singleton around the shared CastContext and the MediaRouter. Cast state and its
 * listeners are forwarded to CastContext. Route discovery runs from startCastStateDiscovery until
 * stopCastStateDiscovery. The first context passed to getInstance(Context) decides both objects,
 * and later contexts are ignored.
 */
package com.telrorix.connect;

import android.content.Context;

import androidx.mediarouter.media.MediaRouter;

import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastStateListener;

/**
 * Wraps the shared CastContext for the app: its cast state and listeners, and the MediaRouter
 * discovery of cast routes, which runs only while the app asks for it.
 */
public class RNGoogleCastContext {

    private static RNGoogleCastContext instance;

    private final CastContext castContext;
    private final MediaRouter mediaRouter;
    /**
     * Has no overrides: its only role is to keep discovery requested while registered. Start and
     * stop use this same object so removeCallback finds it.
     */
    private final MediaRouter.Callback discoveryCallback = new MediaRouter.Callback() {
    };

    private RNGoogleCastContext(Context context) {
        castContext = CastContext.getSharedInstance(context);
        // The router is looked up with the application context rather than the one passed in.
        mediaRouter = MediaRouter.getInstance(context.getApplicationContext());
    }

    /** The instance made so far, or null before getInstance(Context) was first called. */
    public static RNGoogleCastContext getInstance() {
        return instance;
    }

    public static synchronized RNGoogleCastContext getInstance(Context context) {
        if (instance == null) {
            instance = new RNGoogleCastContext(context);
        }
        return instance;
    }

    public void startCastStateDiscovery() {
        // CALLBACK_FLAG_REQUEST_DISCOVERY makes MediaRouter actively look for routes that match
        // the merged cast selector while this callback stays registered.
        mediaRouter.addCallback(castContext.getMergedSelector(), discoveryCallback,
                MediaRouter.CALLBACK_FLAG_REQUEST_DISCOVERY);
    }

    public void stopCastStateDiscovery() {
        mediaRouter.removeCallback(discoveryCallback);
    }

    public void addCastStateListener(CastStateListener listener) {
        castContext.addCastStateListener(listener);
    }

    public void removeCastStateListener(CastStateListener listener) {
        castContext.removeCastStateListener(listener);
    }

    public int getCastState() {
        return castContext.getCastState();
    }
}
