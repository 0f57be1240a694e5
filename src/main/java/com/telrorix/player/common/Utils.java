/*
 * Static helpers for the player UI: detect fullscreen from the window flag or the system UI flag,
 * make a dialog immersive, convert dp to pixels, read the system screen size, and add a width
 * parameter to image URLs.
 */
package com.telrorix.player.common;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

/**
 * Screen, dialog and image URL helpers of the player UI.
 */
public class Utils {

    /**
     * Hides both system bars and lays content out beneath them; the sticky flag lets a swipe show
     * the bars briefly before they hide again.
     */
    private static final int IMMERSIVE_FLAGS = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_FULLSCREEN
            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;

    public static boolean isActivityInFullScreen(Activity activity) {
        // A null activity counts as not fullscreen.
        if (activity == null) {
            return false;
        }
        int flags = activity.getWindow().getAttributes().flags;
        // Either the window flag or the decor view's fullscreen UI flag is enough.
        return (flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0
                || (activity.getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_FULLSCREEN) != 0;
    }

    /**
     * Keeps the system bars hidden while the dialog shows: the window is not focusable until it is
     * shown, so showing it does not bring the bars back.
     */
    public static void setupImmersiveDialog(final Dialog dialog, Context context) {
        final Window window = dialog.getWindow();
        // Without a window nothing is set, and no show listener is installed.
        if (window == null) {
            return;
        }
        window.setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        // Applied to the dialog's own decor view, before it is shown.
        window.getDecorView().setSystemUiVisibility(IMMERSIVE_FLAGS);
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
            }
        });
    }

    public static int convertDpToPixel(float dp, Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // For example, 16 dp at 480 dpi is 16 × 3 = 48 px. Fractions are cut off, not rounded.
        return (int) (dp * ((float) metrics.densityDpi / DisplayMetrics.DENSITY_DEFAULT));
    }

    public static int getScreenWidth() {
        // Taken from the system resources, so these are the whole display's metrics, not those of
        // a given context.
        return Resources.getSystem().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight() {
        return Resources.getSystem().getDisplayMetrics().heightPixels;
    }

    /**
     * Asks the image server for a picture sizePx wide; null stays null.
     */
    public static String modifyImageUrl(String url, int sizePx) {
        if (url == null) {
            return null;
        }
        // The parameter is appended to any query already present; for example, a=1 with size 300
        // becomes a=1&w=300.
        return Uri.parse(url).buildUpon().appendQueryParameter("w", String.valueOf(sizePx)).build().toString();
    }
}
