/*
 * Each test builds MainActivity through Robolectric's lifecycle and drives one hook: splash,
 * year-class module, configuration change, activity result, cast discovery or new intent. It
 * checks the effect through the React context, Robolectric shadows or the libraries' own
 * singletons. Static singletons outlive Robolectric's per-test application, so every test ends
 * with ProcessReset.
 */
package com.ixvotro.dicemobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Looper;

import androidx.mediarouter.media.MediaRouteDescriptor;
import androidx.mediarouter.media.MediaRouteDiscoveryRequest;
import androidx.mediarouter.media.MediaRouteProvider;
import androidx.mediarouter.media.MediaRouteProviderDescriptor;
import androidx.mediarouter.media.MediaRouter;

import com.facebook.internal.CallbackManagerImpl;
import com.facebook.react.ReactApplication;
import com.facebook.react.bridge.ReactContext;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastState;
import com.ixvotro.RNDeviceYearClass.RNDeviceYearClass;
import com.telrorix.connect.RNGoogleCastContext;

import org.devio.rn.splashscreen.SplashScreenModule;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Read fresh on every call rather than kept, since each test builds a new application and
     * React host.
     */
    static ReactContext reactContext() {
        return ((ReactApplication) RuntimeEnvironment.getApplication()).getReactNativeHost()
                .getReactInstanceManager().getCurrentReactContext();
    }

    @After
    public void endProcess() {
        ProcessReset.reset();
    }

    @Test
    public void startShowsSplashAndRegistersModules() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        // The splash is the latest dialog Robolectric recorded, shown during setup.
        Dialog splash = ShadowDialog.getLatestDialog();
        assertNotNull(splash);
        assertTrue(splash.isShowing());
        assertNotNull(reactContext().getNativeModule(RNDeviceYearClass.class));
        assertSame(activity, reactContext().getCurrentActivity());

        // The JS app hides the splash once it has started.
        reactContext().getNativeModule(SplashScreenModule.class).hide();
        // Runs queued main-looper tasks, so any work hide posted is done before the dialog is
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(splash.isShowing());
    }

    @Test
    public void yearClassRejectsWithoutActivityAndResolvesWithOne() {
        // Only create: the activity exists but is not started or resumed, the state in which the
        // module must reject.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).create();
        RNDeviceYearClass module = reactContext().getNativeModule(RNDeviceYearClass.class);

        RecordingPromise before = new RecordingPromise();
        // The promise is inspected right after the call, so the module has to settle it within
        // getYearClass.
        module.getYearClass(before);
        assertNull(before.resolved);
        assertNotNull(before.rejected);

        // Resuming makes the activity current, and after that the same module instance resolves.
        controller.start().resume();
        RecordingPromise after = new RecordingPromise();
        module.getYearClass(after);
        assertNull(after.rejected);
        // resolved must hold an Integer; the year class is bounded only from below.
        assertTrue((Integer) after.resolved > 2000);
    }

    @Test
    public void configurationChangeIsBroadcast() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // A copy of the current configuration with only the orientation changed, so the equality
        // check below compares the whole object that was passed through.
        Configuration newConfig = new Configuration(activity.getResources().getConfiguration());
        newConfig.orientation = Configuration.ORIENTATION_LANDSCAPE;

        activity.onConfigurationChanged(newConfig);

        // Only the last broadcast is checked, so broadcasts made earlier during startup do not
        // matter.
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        Intent last = sent.get(sent.size() - 1);
        assertEquals("onConfigurationChanged", last.getAction());
        assertEquals(newConfig, last.getParcelableExtra("newConfig"));
    }

    @Test
    public void activityResultReachesCallbackManager() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The callback records each result code that arrives for request 4711, and exactly one
        // must arrive.
        final List<Integer> results = new ArrayList<>();
        ((CallbackManagerImpl) MainApplication.getCallbackManager()).registerCallback(4711,
                (resultCode, data) -> results.add(resultCode));

        activity.onActivityResult(4711, 7, new Intent());

        assertEquals(1, results.size());
        assertEquals(7, (int) results.get(0));
    }

    @Test
    public void castDiscoveryFollowsResumeAndPause() {
        RecordingProvider provider = new RecordingProvider();
        // Added before the activity is built, so the provider is already registered when resume
        // starts discovery.
        MediaRouter.getInstance(RuntimeEnvironment.getApplication()).addProvider(provider);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();

        assertNotNull(provider.getDiscoveryRequest());
        RNGoogleCastContext cast = RNGoogleCastContext.getInstance();
        assertEquals(CastState.NO_DEVICES_AVAILABLE, cast.getCastState());

        // Publishing a route whose control filter carries the cast category makes a cast device
        // visible, moving the state from NO_DEVICES_AVAILABLE to NOT_CONNECTED.
        provider.setDescriptor(new MediaRouteProviderDescriptor.Builder()
                .addRoute(new MediaRouteDescriptor.Builder("tv", "Living room")
                        .addControlFilter(castFilter())
                        .setEnabled(true)
                        .build())
                .build());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(CastState.NOT_CONNECTED, cast.getCastState());

        controller.pause();
        shadowOf(Looper.getMainLooper()).idle();
        MediaRouteDiscoveryRequest request = provider.getDiscoveryRequest();
        // After pause, discovery counts as stopped whether the provider's request is cleared or
        // left with an empty selector.
        assertTrue(request == null || request.getSelector().isEmpty());
    }

    @Test
    public void newIntentReplacesIntent() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent newest = new Intent(Intent.ACTION_VIEW).putExtra("deepLink", "dice://home");

        activity.onNewIntent(newest);

        // onNewIntent must store the very intent given, not a copy.
        assertSame(newest, activity.getIntent());
    }

    private static IntentFilter castFilter() {
        IntentFilter filter = new IntentFilter();
        filter.addCategory(CastContext.CATEGORY_CAST);
        return filter;
    }

    /**
     * Adds nothing to MediaRouteProvider: the base class already keeps the discovery request and
     * takes descriptors, which is all the cast test reads and sets.
     */
    static class RecordingProvider extends MediaRouteProvider {
        RecordingProvider() {
            super(RuntimeEnvironment.getApplication());
        }
    }
}
