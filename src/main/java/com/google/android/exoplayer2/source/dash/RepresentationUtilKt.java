package com.google.android.exoplayer2.source.dash;

import com.google.android.exoplayer2.source.dash.manifest.Representation;

public final class RepresentationUtilKt {

  /** Returns the URL of the representation's first base URL. */
  public static final String getBaseUrl(Representation representation) {
    // Throws when the list is empty; any later base URLs are ignored.
    String url = representation.baseUrls.get(0).url;

    return url;
  }

}
