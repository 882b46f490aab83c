/*
 * Resolves a media Uri to the cache provider able to serve it.
 */
package ru.ok.android.player.cache;

import android.net.Uri;

public interface CacheLookup {

  boolean canHandle(Uri uri);

  CacheProvider getProvider(Uri uri);

}
