/*
 * Caches drawables by string key through weak references, so an entry lasts only while something
 * else still holds its drawable. Keys come from toStaticKey, which appends "/static", or from
 * toKey, which returns the key unchanged.
 */
package ru.ok.android.emoji.cache;

import android.graphics.drawable.Drawable;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

public final class DrawableCache {

    private static final Map<String, WeakReference<Drawable>> cache = new HashMap<String, WeakReference<Drawable>>();

    public static Drawable get(final String key) {
        final WeakReference<Drawable> ref = cache.get(key);
        if (ref == null) {
            return null;
        }
        // Keys are held strongly, so a key stays mapped until a lookup finds its drawable
        // collected and removes the entry.
        Drawable drawable = ref.get();
        if (drawable == null) {
            cache.remove(key);
        }
        return drawable;
    }

    public static void put(final String key, final Drawable drawable) {
        cache.put(key, new WeakReference<Drawable>(drawable));
    }

    public static String toStaticKey(final String unicode) {
        return new StringBuilder(unicode).append("/static").toString();
    }

    public static String toKey(final String key) {
        return key;
    }
}
