/*
 * Wraps a cast route button inside a clickable layout. The layout takes the taps and opens the
 * button's dialog, with DceRouteDialogFragment as the chooser. The button is hidden while the cast
 * state is NO_DEVICES_AVAILABLE and shown otherwise. The state is checked at construction and on
 * attach, and through a listener that is registered on attach and removed on detach. Only the
 * two-argument constructor builds the button; the others leave it null, which the attach check
 * accounts for.
 */
package com.telrorix.player.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import androidx.mediarouter.app.MediaRouteActionProvider;
import androidx.mediarouter.app.MediaRouteButton;
import androidx.mediarouter.app.MediaRouteChooserDialogFragment;
import androidx.mediarouter.app.MediaRouteDialogFactory;

import com.telrorix.connect.RNGoogleCastContext;
import com.telrorix.player.cast.DceRouteDialogFragment;
import com.google.android.gms.cast.framework.CastButtonFactory;
import com.google.android.gms.cast.framework.CastState;
import com.google.android.gms.cast.framework.CastStateListener;

public class DceCastWidget extends LinearLayout {

    private MediaRouteButton button;

    /**
     * Kept in a field so that the same listener object can be removed again on detach.
     */
    private CastStateListener castStateListener = new CastStateListener() {
        @Override
        public void onCastStateChanged(int newState) {
            handleStateChange(newState);
        }
    };

    public DceCastWidget(Context context, AttributeSet attrs) {
        super(context, attrs);

        MediaRouteActionProvider mediaRouteActionProvider = new MediaRouteActionProvider(context);
        button = mediaRouteActionProvider.onCreateMediaRouteButton();
        button.setDialogFactory(new MediaRouteDialogFactory() {
            @Override
            public MediaRouteChooserDialogFragment onCreateChooserDialogFragment() {
                // Replaces the default route chooser with DceRouteDialogFragment.
                return new DceRouteDialogFragment();
            }
        });

        addView(button);
        // Connects the button to the cast framework's route selection.
        CastButtonFactory.setUpMediaRouteButton(context, button);

        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                button.showDialog();
            }
        });

        // The button gives up clicks, focus and its own background, so touches and focus land on
        // this layout and its click handler.
        button.setClickable(false);
        button.setFocusable(false);
        button.setFocusableInTouchMode(false);
        button.setBackground(null);

        setClickable(true);
        setFocusable(true);
        setFocusableInTouchMode(false);

        handleStateChange(RNGoogleCastContext.getInstance(context).getCastState());
    }

    public DceCastWidget(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public DceCastWidget(Context context) {
        super(context);
    }

    private void handleStateChange(int newState) {
        if (newState == CastState.NO_DEVICES_AVAILABLE) {
            button.setVisibility(GONE);
        } else {
            button.setVisibility(VISIBLE);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (button != null) {
            // Registers on each attach and re-reads the state, which may have changed while the
            // view was detached.
            RNGoogleCastContext.getInstance(getContext()).addCastStateListener(castStateListener);
            handleStateChange(RNGoogleCastContext.getInstance(getContext()).getCastState());
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Unregisters so the shared cast context stops calling back into a detached view.
        RNGoogleCastContext.getInstance(getContext()).removeCastStateListener(castStateListener);
        super.onDetachedFromWindow();
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        // Also unregisters at garbage collection time.
        RNGoogleCastContext.getInstance(getContext()).removeCastStateListener(castStateListener);
    }

}
