/*
 * Tracks holders in a static in-memory set and, for holders registered with shouldStoreKey, also
 * keeps their class names in a private preferences set. Every method synchronizes on the class, so
 * the set and the read-modify-write of the stored names never interleave. isRegistered checks only
 * the in-memory set, which starts empty in a new process, while the stored names remain.
 */
package ru.pelraro.verify.core.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Set;

/**
 * Holders that wait for network changes. A holder registered with shouldStoreKey is also kept by
 * class name in preferences, so it is known again after a restart.
 */
public final class NetworkReceiverUtils {

    private static final String PREFS = "libverify_network_receivers";
    private static final String KEY_HOLDERS = "holders";
    /**
     * Holders are matched by equals and hashCode, so registering the same holder twice keeps one
     * entry.
     */
    private static final Set<Object> holders = new HashSet<>();

    private NetworkReceiverUtils() {
    }

    public static synchronized void register(Context context, Object holder, boolean shouldStoreKey) {
        holders.add(holder);
        if (shouldStoreKey) {
            SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            // The set returned by getStringSet must not be modified, so it is copied before the
            // change; when nothing is stored, the copy starts empty.
            Set<String> stored = new HashSet<>(prefs.getStringSet(KEY_HOLDERS, new HashSet<>()));
            // Names are stored by class, so two holders of the same class share one entry, and
            // unregistering either one removes it.
            stored.add(holder.getClass().getName());
            prefs.edit().putStringSet(KEY_HOLDERS, stored).apply();
        }
    }

    public static synchronized void unregister(Context context, Object holder) {
        holders.remove(holder);
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        Set<String> stored = new HashSet<>(prefs.getStringSet(KEY_HOLDERS, new HashSet<>()));
        // The preferences are written only when the class name was actually stored.
        if (stored.remove(holder.getClass().getName())) {
            prefs.edit().putStringSet(KEY_HOLDERS, stored).apply();
        }
    }

    public static synchronized void unregisterAll(Context context) {
        holders.clear();
        // Removing the key clears every stored name at once, including names from holders that are
        // no longer in memory.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().remove(KEY_HOLDERS).apply();
    }

    public static synchronized boolean isRegistered(Object holder) {
        return holders.contains(holder);
    }
}
