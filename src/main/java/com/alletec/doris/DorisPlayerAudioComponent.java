/*
 * Adds a switch for handling audio becoming noisy to ExoPlayer's audio component.
 */
package com.alletec.doris;

import com.google.android.exoplayer2.ExoPlayer;

public interface DorisPlayerAudioComponent extends ExoPlayer.AudioComponent {

    void setHandleAudioBecomingNoisy(boolean handleAudioBecomingNoisy);
}
