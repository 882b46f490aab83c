/*
 * Contract for a cache that serves byte ranges for a DataSpec through readers and can pass its
 * cached tracks to a track selector.
 */
package ru.ok.android.player.cache;

import com.google.android.exoplayer2.upstream.DataSpec;

import ru.ok.android.player.cache.dash.AdaptiveOverrideTrackSelector;

public interface CacheProvider {

  boolean canHandle(DataSpec spec);

  Reader openReader(DataSpec spec);

  interface Reader {
    int read(byte[] buffer, int position, int length);

    boolean isEndOfStream();
  }

  void applyOverrides(AdaptiveOverrideTrackSelector trackSelector);
}
