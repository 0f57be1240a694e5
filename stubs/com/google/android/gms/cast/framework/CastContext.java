// Stand-in for the Google Cast framework's CastContext (Google Play services cannot run here, so
// getSharedInstance fails under Robolectric). It works out the cast state from the MediaRouter
// routes that carry the cast category and tells its listeners when that state changes.
package com.google.android.gms.cast.framework;

import android.content.Context;

import androidx.mediarouter.media.MediaRouteSelector;
import androidx.mediarouter.media.MediaRouter;

import java.util.concurrent.CopyOnWriteArraySet;

public class CastContext {
    public static final String CATEGORY_CAST = "com.google.android.gms.cast.CATEGORY_CAST";

    private static CastContext sharedInstance;

    private final MediaRouter mediaRouter;
    private final MediaRouteSelector selector;
    private final CopyOnWriteArraySet<CastStateListener> listeners = new CopyOnWriteArraySet<>();
    private int castState;

    private CastContext(Context context) {
        mediaRouter = MediaRouter.getInstance(context.getApplicationContext());
        // The selector holds only the plain cast category, while the framework's selector names
        // the receiver application id from its options provider.
        selector = new MediaRouteSelector.Builder().addControlCategory(CATEGORY_CAST).build();
        castState = computeCastState();
        mediaRouter.addCallback(selector, new MediaRouter.Callback() {
            @Override
            public void onRouteAdded(MediaRouter router, MediaRouter.RouteInfo route) {
                updateCastState();
            }

            @Override
            public void onRouteRemoved(MediaRouter router, MediaRouter.RouteInfo route) {
                updateCastState();
            }

            @Override
            public void onRouteChanged(MediaRouter router, MediaRouter.RouteInfo route) {
                updateCastState();
            }

            @Override
            public void onRouteSelected(MediaRouter router, MediaRouter.RouteInfo route) {
                updateCastState();
            }

            @Override
            public void onRouteUnselected(MediaRouter router, MediaRouter.RouteInfo route) {
                updateCastState();
            }
        });
    }

    /**
     * Never fails here, unlike the framework, which needs an options provider declared in the
     * manifest.
     */
    public static synchronized CastContext getSharedInstance(Context context) {
        if (sharedInstance == null) {
            sharedInstance = new CastContext(context);
        }
        return sharedInstance;
    }

    public MediaRouteSelector getMergedSelector() {
        return selector;
    }

    public int getCastState() {
        return castState;
    }

    public void addCastStateListener(CastStateListener listener) {
        listeners.add(listener);
    }

    public void removeCastStateListener(CastStateListener listener) {
        listeners.remove(listener);
    }

    private int computeCastState() {
        // State comes from the MediaRouter's selected route here, while the framework takes
        // CONNECTING and CONNECTED from its cast session.
        MediaRouter.RouteInfo selected = mediaRouter.getSelectedRoute();
        if (!selected.isDefaultOrBluetooth() && selected.matchesSelector(selector)) {
            return selected.getConnectionState() == MediaRouter.RouteInfo.CONNECTION_STATE_CONNECTING
                    ? CastState.CONNECTING : CastState.CONNECTED;
        }
        for (MediaRouter.RouteInfo route : mediaRouter.getRoutes()) {
            if (!route.isDefaultOrBluetooth() && route.isEnabled() && route.matchesSelector(selector)) {
                return CastState.NOT_CONNECTED;
            }
        }
        return CastState.NO_DEVICES_AVAILABLE;
    }

    private void updateCastState() {
        int newState = computeCastState();
        if (newState != castState) {
            castState = newState;
            for (CastStateListener listener : listeners) {
                listener.onCastStateChanged(newState);
            }
        }
    }
}
