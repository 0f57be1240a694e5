/*
 * Main navigation activity that shows the splash screen while it is created. It runs cast state
 * discovery only while in the foreground and rebroadcasts configuration changes as an intent. It
 * also forwards activity results to the application's callback manager. The cast context is
 * fetched once in onCreate, and the resume and pause hooks skip discovery if no instance was
 * returned.
 */
package com.ixvotro.dicemobile;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

import com.telrorix.connect.RNGoogleCastContext;
import com.reactnativenavigation.NavigationActivity;

import org.devio.rn.splashscreen.SplashScreen;

public class MainActivity extends NavigationActivity {
    private final String TAG = MainActivity.class.getSimpleName();
    private RNGoogleCastContext rnGoogleCastContext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        SplashScreen.show(this);
        super.onCreate(savedInstanceState);
        this.rnGoogleCastContext = RNGoogleCastContext.getInstance();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The null check keeps resume working when getInstance returned nothing during onCreate.
        if (this.rnGoogleCastContext != null) {
            this.rnGoogleCastContext.startCastStateDiscovery();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (this.rnGoogleCastContext != null) {
            this.rnGoogleCastContext.stopCastStateDiscovery();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Other components can listen for the action onConfigurationChanged and read the new
        // Configuration from the newConfig extra.
        final Intent onConfigurationChangedIntent = new Intent("onConfigurationChanged");
        onConfigurationChangedIntent.putExtra("newConfig", newConfig);
        this.sendBroadcast(onConfigurationChangedIntent);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results are passed on after the superclass has handled them, so the callback manager
        // sees every request code, result code and data intent.
        MainApplication.getCallbackManager().onActivityResult(requestCode, resultCode, data);

    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Storing the new intent makes later getIntent calls return the latest launch intent
        // instead of the one the activity was created with.
        setIntent(intent);
    }
}
