/*
 * Runs the app's start under Robolectric, which creates the application before MainActivity. It
 * then asks the React instance manager of the application's React Native host for the live
 * context. Finally it prints the names of the context's native modules and of the view managers
 * built for it.
 */
package com.ixvotro.dicemobile;

import com.facebook.react.ReactApplication;
import com.facebook.react.ReactInstanceManager;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The README's start command: launches the app as Android would (MainApplication, then
 * MainActivity) and prints the native modules and view managers that it registered.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() {
        // setup takes the activity through create, start and resume, and must leave a current
        // React context; otherwise the cast below yields null and the first loop throws.
        Robolectric.buildActivity(MainActivity.class).setup();
        ReactInstanceManager manager = ((ReactApplication) RuntimeEnvironment.getApplication())
                .getReactNativeHost().getReactInstanceManager();
        ReactApplicationContext context = (ReactApplicationContext) manager.getCurrentReactContext();
        System.out.println("Native modules:");
        for (NativeModule module : context.getNativeModules()) {
            System.out.println("  " + module.getName());
        }
        System.out.println("View managers:");
        for (ViewManager viewManager : manager.getOrCreateViewManagers(context)) {
            System.out.println("  " + viewManager.getName());
        }
    }
}
