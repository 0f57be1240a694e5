/*
 * Checks that a theme map sent to the registered player view manager recolours the progress bar
 * and replaces a system typeface. The test launches MainActivity so the React host and its current
 * context exist. It then finds the manager among the host's view managers and builds a view on a
 * themed context wrapping the activity. It applies a theme with an accent colour and a font
 * override whose path is a temporary file. Finally it reads the time bar's private paint and the
 * static Typeface field to see both changes.
 */
package com.telrorix.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;

import com.facebook.react.ReactApplication;
import com.facebook.react.ReactInstanceManager;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.ViewManager;
import com.google.android.exoplayer2.ui.DefaultTimeBar;
import com.ixvotro.dicemobile.MainActivity;
import com.ixvotro.dicemobile.ProcessReset;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

/** The JS theme prop of the registered view manager, as the app applies it to the player UI. */
@RunWith(RobolectricTestRunner.class)
public class PlayerThemeTest {

    @After
    public void endProcess() {
        // Runs after every test, failed ones included, because this test replaces the static
        // Typeface.SANS_SERIF, which otherwise stays changed for later tests in the same process.
        ProcessReset.reset();
    }

    @Test
    public void accentColourReachesTheTimeBarAndFontOverrideReplacesTheGivenFont() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ReactInstanceManager host = ((ReactApplication) RuntimeEnvironment.getApplication())
                .getReactNativeHost().getReactInstanceManager();
        ReactApplicationContext reactContext = (ReactApplicationContext) host.getCurrentReactContext();
        // The loop keeps the last matching manager; if the host registers none, manager stays null
        // and the createViewInstance call throws a NullPointerException.
        RNDicePlayerViewManager manager = null;
        for (ViewManager viewManager : host.getOrCreateViewManagers(reactContext)) {
            if (viewManager instanceof RNDicePlayerViewManager) {
                manager = (RNDicePlayerViewManager) viewManager;
            }
        }
        RNDicePlayerView view = manager.createViewInstance(new ThemedReactContext(reactContext, activity));
        // Holds the current shared instance so the final assertNotSame can show that the theme
        // call assigned a new object to the static field.
        Typeface before = Typeface.SANS_SERIF;
        File font = File.createTempFile("primary", ".ttf");
        // A four-byte file is enough here, since the assertions only check that the field was
        // replaced, not what the font looks like.
        Files.write(font.toPath(), new byte[]{0, 1, 0, 0});

        manager.setTheme(view, JavaOnlyMap.of(
                "colors", JavaOnlyMap.of("accentColor", "#FF3300"),
                "fonts", JavaOnlyMap.of("primaryFontName", "SANS_SERIF", "primaryFontPath", font.getPath())));

        // playedPaint is private in DefaultTimeBar, so reflection is the only way to read the
        // colour the bar actually draws its played part with.
        Field played = DefaultTimeBar.class.getDeclaredField("playedPaint");
        played.setAccessible(true);
        assertEquals(Color.parseColor("#FF3300"), ((Paint) played.get(view.findViewById(R.id.dce_progress))).getColor());
        assertNotSame(before, Typeface.SANS_SERIF);
    }
}
