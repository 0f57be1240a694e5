// Stand-in for react-native-navigation's NavigationApplication: the application base of a
// react-native-navigation app, which owns the React host.
package com.reactnativenavigation;

import android.app.Application;

import com.facebook.react.ReactApplication;

public abstract class NavigationApplication extends Application implements ReactApplication {
    public static NavigationApplication instance;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }
}
