package com.alletec.doris;

import com.google.android.exoplayer2.Player;

/**
 * Adds control over whether audio-becoming-noisy events are handled.
 */
public interface DorisPlayerAudioComponent extends Player.AudioComponent {

    void setHandleAudioBecomingNoisy(boolean handleAudioBecomingNoisy);
}
