// Stand-in for react-native-splash-screen: a full-screen dialog with R.layout.launch_screen, shown
// over the activity while the JS app starts, until the JS app hides it.
package org.devio.rn.splashscreen;

import android.app.Activity;
import android.app.Dialog;

public class SplashScreen {
    private static Dialog splashDialog;

    public static void show(final Activity activity) {
        activity.runOnUiThread(() -> {
            if (!activity.isFinishing()) {
                splashDialog = new Dialog(activity, R.style.SplashScreenTheme);
                splashDialog.setContentView(R.layout.launch_screen);
                splashDialog.setCancelable(false);
                splashDialog.show();
            }
        });
    }

    public static void hide(final Activity activity) {
        // A null activity ends the call here, unlike the library, which falls back to the activity
        // remembered from show().
        if (activity == null) {
            return;
        }
        activity.runOnUiThread(() -> {
            if (splashDialog != null && splashDialog.isShowing()) {
                splashDialog.dismiss();
            }
            splashDialog = null;
        });
    }
}
