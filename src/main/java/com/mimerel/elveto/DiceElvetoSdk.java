/*
 * Holds one lazily created CMSDKCoreManager for the process, set up with the process tag
 * "dice_process" and the application context, plus a static logging flag that callers set and
 * read.
 */
package com.mimerel.elveto;

import android.app.Application;
import android.content.Context;

import com.elveto.cmsdkCore.CMSDKTypes;
import com.elveto.cmsdkCore.managers.CMSDKCoreManager;

public final class DiceElvetoSdk {
  private static volatile CMSDKCoreManager instance;

  private static boolean loggingEnabled = false;

  private DiceElvetoSdk() {
    // Prevent External Construction
  }

  public static CMSDKCoreManager getCoreManager(Context context) {
    if (instance == null) {
      synchronized (DiceElvetoSdk.class) {
        // The volatile field lets the unlocked first check see a fully set up manager. The second
        // check inside the lock stops two threads from both calling init.
        if (instance == null) {
          CMSDKCoreManager manager = CMSDKCoreManager.getInstance();

          CMSDKTypes.InitializationParams initializationParams = new CMSDKTypes.InitializationParams();
          initializationParams.setProcessTag("dice_process");
          //we init our elveto manager using a reference to our application context
          manager.init((Application) context.getApplicationContext(), initializationParams);
          // The field is set only after init returns, so if init throws it stays null and the next
          // call tries again.
          instance = manager;
        }
      }
    }

    return instance;
  }

  public static void setLoggingEnabled(boolean enable) {
    loggingEnabled = enable;
  }

  public static boolean isLoggingEnabled() {
    return loggingEnabled;
  }
}
