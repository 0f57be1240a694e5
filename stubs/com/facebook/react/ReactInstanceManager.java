// Stand-in for React Native's ReactInstanceManager: builds one ReactApplicationContext, creates each
// package's native modules and view managers, and tracks the current activity and host resume/pause
// for the context's LifecycleEventListeners. There is no JS runtime behind it.
package com.facebook.react;

import android.app.Activity;
import android.app.Application;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.ArrayList;
import java.util.List;

public class ReactInstanceManager {
    private final Application application;
    private final List<ReactPackage> packages;
    private ReactApplicationContext reactContext;
    private final List<ViewManager> viewManagers = new ArrayList<>();

    ReactInstanceManager(Application application, List<ReactPackage> packages) {
        this.application = application;
        this.packages = packages;
    }

    /** Builds the context and its modules once; the JS app would start here. */
    public void createReactContextInBackground() {
        // The context is built at once on the calling thread, where React Native builds it on a
        // background thread.
        if (reactContext != null) {
            return;
        }
        // React Native's core package starts Fresco (its image pipeline) with the context.
        if (!Fresco.hasBeenInitialized()) {
            Fresco.initialize(application);
        }
        ReactApplicationContext context = new ReactApplicationContext(application);
        List<NativeModule> modules = new ArrayList<>();
        for (ReactPackage reactPackage : packages) {
            modules.addAll(reactPackage.createNativeModules(context));
            viewManagers.addAll(reactPackage.createViewManagers(context));
        }
        context.setNativeModules(modules);
        reactContext = context;
    }

    public ReactContext getCurrentReactContext() {
        return reactContext;
    }

    public List<ViewManager> getOrCreateViewManagers(ReactApplicationContext context) {
        // The context argument is ignored and the list stays empty until the context is built,
        // where React Native creates the view managers on demand.
        return viewManagers;
    }

    public void onHostResume(Activity activity) {
        // Resuming builds the context if needed, where React Native's onHostResume does not start
        // one.
        createReactContextInBackground();
        reactContext.onHostResume(activity);
    }

    public void onHostPause(Activity activity) {
        if (reactContext != null) {
            reactContext.onHostPause();
        }
    }

    public void onHostDestroy(Activity activity) {
        if (reactContext != null) {
            reactContext.onHostDestroy(activity);
        }
    }
}
