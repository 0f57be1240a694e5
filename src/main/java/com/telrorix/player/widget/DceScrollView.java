/*
 * Behaves as a plain ScrollView: both state overrides only pass through to the superclass, so
 * saving and restoring scroll state work exactly as in the platform class.
 */
package com.telrorix.player.widget;

import android.content.Context;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.widget.ScrollView;

public class DceScrollView extends ScrollView {

    public DceScrollView(Context context) {
        super(context);
    }

    public DceScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DceScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        super.onRestoreInstanceState(state);
    }

    @Override
    public Parcelable onSaveInstanceState() {
        return super.onSaveInstanceState();
    }
}
