/*
 * React Native themed context that also keeps the ReactApplicationContext it was created with and
 * returns it from getReactApplicationContext.
 */
package com.telrorix.video;

import android.content.Context;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ThemedReactContext;

public class RNDiceAppContext extends ThemedReactContext {

  private ReactApplicationContext reactApplicationContext;

  public RNDiceAppContext(ReactApplicationContext context, Context base) {
    super(context, base);
    reactApplicationContext = context;
  }

  public ReactApplicationContext getReactApplicationContext() {
    return reactApplicationContext;
  }
}
