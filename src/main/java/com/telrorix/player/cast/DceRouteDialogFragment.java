/*
 * Subclasses the media route chooser dialog fragment unchanged and keeps the public no-argument
 * constructor that fragment recreation needs.
 */
package com.telrorix.player.cast;

import androidx.mediarouter.app.MediaRouteChooserDialogFragment;

/**
 * Device chooser that the player's cast button opens.
 */
public class DceRouteDialogFragment extends MediaRouteChooserDialogFragment {

    public DceRouteDialogFragment() {
        super();
    }
}
