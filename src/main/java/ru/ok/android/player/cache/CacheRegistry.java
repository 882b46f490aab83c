/*
 * Finds providers by a key built from the Uri's type, ct and id query parameters, checking the
 * direct provider map first and then an alias map that points one key at another.
 */
package ru.ok.android.player.cache;

import android.net.Uri;

import java.util.concurrent.ConcurrentHashMap;

public class CacheRegistry implements CacheLookup {

  private ConcurrentHashMap<String, String> aliases;
  private ConcurrentHashMap<String, CacheProvider> providers;

  @Override
  public boolean canHandle(Uri uri) {

    return hasKey(keyFor(uri));

  }

  private boolean hasKey(String key) {

    if (key == null) {
      return false;
    }

    String alias = aliases.get(key);

    return providers.containsKey(key)
        || alias != null && providers.containsKey(alias);
  }

  /**
   * For type=dash, ct=1 and id=42 the key is "dash+1+42"; an absent parameter contributes the text
   * "null" through string concatenation.
   */
  public static String keyFor(Uri uri) {
    if (uri == null) {
      return null;
    }

    return uri.getQueryParameter("type") +
        "+" + uri.getQueryParameter("ct") +
        "+" + uri.getQueryParameter("id");
  }

  @Override
  public CacheProvider getProvider(Uri uri) {
    String key = keyFor(uri);
    CacheProvider provider = providers.get(key);

    if (provider == null) {
      String alias = aliases.get(key);
      if (alias != null) {
        provider = providers.get(alias);
      }
    }

    return provider;
  }

}
