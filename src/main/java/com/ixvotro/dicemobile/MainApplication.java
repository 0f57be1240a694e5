/*
 * The application class for a React Native app started through NavigationApplication. It gives the
 * ReactNativeHost the native packages that JavaScript can reach. On start it sets the logging
 * switch of DiceElvetoSdk and creates the RNGoogleCastContext singleton. A CallbackManager is kept
 * statically for the whole process.
 */
package com.ixvotro.dicemobile;

import com.facebook.CallbackManager;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.ixvotro.RNDeviceYearClass.RNDeviceYearClassPackage;
import com.mimerel.elveto.DiceElvetoSdk;
import com.mimerel.elveto.RNDiceElvetoSdkPackage;
import com.reactnativecommunity.asyncstorage.AsyncStoragePackage;
import com.reactnativenavigation.NavigationApplication;
import com.telrorix.connect.RNGoogleCastContext;
import com.telrorix.video.RNDiceVideoPackage;
import com.telrorix.shield.RNDiceShieldPackage;

import org.devio.rn.splashscreen.SplashScreenReactPackage;

import java.util.Arrays;
import java.util.List;

public class MainApplication extends NavigationApplication {

    /**
     * Created when the class loads, so every caller of getCallbackManager shares one instance for
     * the life of the process.
     */
    private static final CallbackManager callbackManager = CallbackManager.Factory.create();

    private final ReactNativeHost reactNativeHost = new ReactNativeHost(this) {
        @Override
        protected List<ReactPackage> getPackages() {
            // Only packages in this list are registered, so a native module called from JavaScript
            // must have its package here. Each call builds a new list.
            return Arrays.<ReactPackage>asList(
                    new RNDeviceYearClassPackage(),
                    new AsyncStoragePackage(),
                    new RNDiceElvetoSdkPackage(),
                    new RNDiceVideoPackage(),
                    new RNDiceShieldPackage(),
                    new SplashScreenReactPackage()
            );
        }
    };

    public static CallbackManager getCallbackManager() {
        return callbackManager;
    }

    @Override
    public ReactNativeHost getReactNativeHost() {
        return reactNativeHost;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The flag comes from BuildConfig, so it is fixed per build variant.
        DiceElvetoSdk.setLoggingEnabled(BuildConfig.DCE_ELVETO);
        // Made here so MainActivity finds it with getInstance().
        RNGoogleCastContext.getInstance(this);
    }
}
