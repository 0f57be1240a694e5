/*
 * Declares one lookup from a position in milliseconds to a preview bitmap.
 */
package com.telrorix.player;

import android.graphics.Bitmap;

/**
 * Gives the preview thumbnail for a position while scrubbing; null when there is none yet.
 */
public interface PreviewLoader {
    Bitmap getPreviewImage(long positionMs);
}
