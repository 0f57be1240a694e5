/*
 * Returns the process to its starting state between Robolectric tests by writing null into static
 * singleton fields through reflection. Before the singletons are dropped, it stops the timers,
 * executors and Picasso that they own. reset() covers the media router, cast, download and tile
 * statics and empties DownloadService's static helper map, then calls resetAnalyticsSdk(), which
 * can also be called on its own. A missing or unreadable field raises an AssertionError, so a
 * renamed library field fails the run instead of leaving stale state behind.
 */
package com.ixvotro.dicemobile;

import androidx.mediarouter.media.MediaRouter;

import com.alletec.doris.ui.VideoTileView;
import com.google.android.exoplayer2.offline.DownloadService;
import com.google.android.gms.cast.framework.CastContext;
import com.mimerel.elveto.DiceElvetoSdk;
import com.squareup.picasso.Picasso;
import com.telrorix.connect.RNGoogleCastContext;
import com.telrorix.player.translations.DiceLocalizedStrings;
import com.telrorix.shield.downloads.DownloadProviderImpl;
import com.telrorix.shield.downloads.manager.DlmWrapper;

import java.lang.reflect.Field;
import java.util.Map;

/**
 * Robolectric gives each test a new application but keeps the static state of classes outside the
 * framework: the process-wide media router, the cast singletons and the tiles' shared Picasso would
 * keep the previous test's application. Tests that start the app call this after each test, so that the next one starts as a new process.
 */
public final class ProcessReset {
    /**
     * Static helpers only; never instantiated.
     */
    private ProcessReset() {
    }

    public static void reset() {
        clear(MediaRouter.class, "sGlobal");
        clear(CastContext.class, "sharedInstance");
        clear(RNGoogleCastContext.class, "instance");
        clear(DownloadProviderImpl.class, "instance");
        clear(DlmWrapper.class, "instance");
        // Picasso is shut down before its field is cleared so its threads don't outlive the test;
        // when no tile has created one the field is null and this is skipped.
        if (field(VideoTileView.class, "picasso") != null) {
            ((Picasso) field(VideoTileView.class, "picasso")).shutdown();
            clear(VideoTileView.class, "picasso");
        }
        ((Map<?, ?>) field(DownloadService.class, "downloadManagerHelpers")).clear();
        resetAnalyticsSdk();
        DiceLocalizedStrings.getInstance().updateTranslations(null);
    }

    /** The analytics SDK's timers, singletons and settings cache. */
    public static void resetAnalyticsSdk() {
        // Timers are stopped before the instances are cleared, because stopTimer reaches each
        // timer through its owner's mInstance, which would already be null afterwards and leave
        // the timer running.
        stopTimer("managers.events.EventManager", "mtInterval");
        stopTimer("managers.tags.TagManager", "mtInterval");
        stopTimer("logic.events.ActiveConsumptionEventsTracker", "mtIntervalSerializeUpdatedConsumptionEvent");
        stopTimer("managers.comm.base.RequestRetryManager", "scheduledThreadPoolExecutor");
        for (String name : new String[]{"configuration.PersistentConfiguration", "managers.util.ConnectivityControlManager",
                "managers.util.ToastManager", "managers.access.SignupManager", "managers.CMSDKCoreManager",
                "managers.events.EventManager", "managers.events.ConsumptionStateManager", "managers.tags.TagManager",
                "managers.tags.TagReadingManager", "managers.comm.base.RequestsPipelineManager",
                "managers.comm.base.RequestRetryManager", "integrations.PlayerContextController", "db.SQLDatabaseManager",
                "db.CMSDKDatabaseHelper", "logic.location.LocationFetchManager", "logic.events.ActiveConsumptionEventsTracker",
                "logic.partnerAppConfig.PartnerAppConfigFetcher"}) {
            // Each listed class keeps its singleton in a static field named mInstance.
            clear(sdkClass(name), "mInstance");
        }
        // These three fields have other names and are cleared one by one.
        clear(sdkClass("configuration.PersistentOldConfiguration"), "_mInstance");
        clear(sdkClass("db.SQLDatabaseManager"), "mDatabaseHelper");
        clear(sdkClass("configuration.Configuration"), "HARDWARE_ID");
        clear(DiceElvetoSdk.class, "instance");
    }

    private static void stopTimer(String owner, String name) {
        try {
            Field instance = sdkClass(owner).getDeclaredField("mInstance");
            instance.setAccessible(true);
            Field timer = sdkClass(owner).getDeclaredField(name);
            timer.setAccessible(true);
            // Skips quietly when the singleton, or its timer, was never created.
            if (instance.get(null) != null && timer.get(instance.get(null)) != null) {
                Object running = timer.get(instance.get(null));
                // A java.util.Timer is cancelled; any other value is taken to be an
                // ExecutorService and stopped with shutdownNow, which also interrupts running
                // tasks.
                if (running instanceof java.util.Timer) {
                    ((java.util.Timer) running).cancel();
                } else {
                    ((java.util.concurrent.ExecutorService) running).shutdownNow();
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static Class<?> sdkClass(String name) {
        try {
            // Names are relative to the SDK's package: "db.SQLDatabaseManager" loads
            // com.elveto.cmsdkCore.db.SQLDatabaseManager.
            return Class.forName("com.elveto.cmsdkCore." + name);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    private static void clear(Class<?> owner, String name) {
        try {
            Field field = owner.getDeclaredField(name);
            field.setAccessible(true);
            // A null target addresses the static field, and setAccessible opens private ones.
            field.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Reads a static field's value, private or not.
     */
    private static Object field(Class<?> owner, String name) {
        try {
            Field field = owner.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
