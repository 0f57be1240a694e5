/*
 * Holds a subtitle's URI, name and language unchanged, and works out its MIME type from the URI
 * path on each call.
 */
package com.alletec.doris.entity;

import android.net.Uri;

import com.google.android.exoplayer2.util.MimeTypes;

/**
 * A side-loaded subtitle file: where it is, its display name and its language.
 */
public class TextTrack {

  private final Uri uri;
  private final String name;
  private final String isoCode;

  public TextTrack(Uri uri, String name, String isoCode) {
    this.uri = uri;
    this.name = name;
    this.isoCode = isoCode;
  }

  public Uri getUri() {
    return uri;
  }

  public String getName() {
    return name;
  }

  public String getIsoCode() {
    return isoCode;
  }

  /**
   * The subtitle format, from the file extension; WebVTT when it names none of the others.
   */
  public String getMimeType() {
    // The query is not part of the path: "/en.SRT?x=1" has path "/en.SRT", lowercased to
    // "/en.srt", which gives SubRip; a URI without a path gives "" and so WebVTT.
    String path = uri.getPath() != null ? uri.getPath().toLowerCase() : "";
    if (path.endsWith(".srt")) {
      return MimeTypes.APPLICATION_SUBRIP;
    } else if (path.endsWith(".ttml") || path.endsWith(".dfxp") || path.endsWith(".xml")) {
      return MimeTypes.APPLICATION_TTML;
    }
    return MimeTypes.TEXT_VTT;
  }
}
