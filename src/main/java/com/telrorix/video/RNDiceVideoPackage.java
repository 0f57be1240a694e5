/*
 * Plugs the player into React Native. The host asks this package for modules and view managers,
 * and gets no modules and one view manager.
 */
package com.telrorix.video;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.Collections;
import java.util.List;

/**
 * Registers the Dice player view manager, "RNDReactNativeDiceVideo", with the React host.
 */
public class RNDiceVideoPackage implements ReactPackage {

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        // No native modules, so nothing is callable from JS through this package except the view.
        return Collections.emptyList();
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        return Collections.<ViewManager>singletonList(new RNDicePlayerViewManager(reactContext));
    }
}
