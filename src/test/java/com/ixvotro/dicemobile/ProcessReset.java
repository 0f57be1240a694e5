package com.ixvotro.dicemobile;

import androidx.mediarouter.media.MediaRouter;

import com.google.android.exoplayer2.offline.DownloadService;
import com.google.android.gms.cast.framework.CastContext;
import com.telrorix.connect.RNGoogleCastContext;
import com.telrorix.shield.downloads.DownloadProviderImpl;
import com.telrorix.shield.downloads.manager.DlmWrapper;

import java.lang.reflect.Field;
import java.util.Map;

/**
 * Robolectric gives each test a new application but keeps the static state of classes outside the
 * framework: the process-wide media router and the cast singletons would keep the previous test's
 * application. Tests that start the app call this after each test, so that the next one starts as a new process.
 */
public final class ProcessReset {
    private ProcessReset() {
    }

    public static void reset() {
        clear(MediaRouter.class, "sGlobal");
        clear(CastContext.class, "sharedInstance");
        clear(RNGoogleCastContext.class, "instance");
        clear(DownloadProviderImpl.class, "instance");
        clear(DlmWrapper.class, "instance");
        ((Map<?, ?>) field(DownloadService.class, "downloadManagerHelpers")).clear();
    }

    private static void clear(Class<?> owner, String name) {
        try {
            Field field = owner.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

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
