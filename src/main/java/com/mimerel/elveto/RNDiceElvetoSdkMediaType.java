/*
 * Lists the media kinds shared with JavaScript, each tied to a fixed int from 0 to 4 that getEnum
 * maps back by a linear search.
 */
package com.mimerel.elveto;

public enum RNDiceElvetoSdkMediaType {
  RNDiceElvetoSdkMediaTypeVideo(0),
  RNDiceElvetoSdkMediaTypeFilm(1),
  RNDiceElvetoSdkMediaTypeTrack(2),
  RNDiceElvetoSdkMediaTypeArtist(3),
  RNDiceElvetoSdkMediaTypeEbook(4);

  private final int value;

  RNDiceElvetoSdkMediaType(final int value) {
    this.value = value;
  }

  public int getValue() {
    return this.value;
  }

  public static RNDiceElvetoSdkMediaType getEnum(final int value) {
    for (RNDiceElvetoSdkMediaType x : RNDiceElvetoSdkMediaType.values()) {
      if (x.getValue() == value) {
        return x;
      }
    }

    // An unknown int, such as 7 or -1, falls back to the video kind instead of null.
    return RNDiceElvetoSdkMediaType.RNDiceElvetoSdkMediaTypeVideo;
  }
}
