package com.ixvotro.dicemobile;

import androidx.mediarouter.media.MediaRouter;

import com.google.android.gms.cast.framework.CastContext;
import com.telrorix.connect.RNGoogleCastContext;

import java.lang.reflect.Field;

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
}
