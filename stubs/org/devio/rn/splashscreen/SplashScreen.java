// Stand-in for react-native-splash-screen: a full-screen dialog with R.layout.launch_screen, shown
// over the activity while the JS app starts.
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
}
