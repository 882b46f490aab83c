/*
 * Serves users from an in-memory map keyed by uid placed in front of UserDataCache. save writes to
 * both levels, load checks memory first and copies a persistent hit into memory, and clear empties
 * both.
 */
package ru.ok.streamer.utils;

import android.content.Context;
import android.text.TextUtils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import ru.ok.model.User;
import ru.ok.streamer.usercache.UserDataCache;

public final class ResourceCache {

    private static final Map<String, User> cache = new ConcurrentHashMap<>();

    public static void save(final Context context, final User user) {
        cacheLocally(user);
        UserDataCache.save(context, user);
    }

    private static void cacheLocally(User user) {
        // ConcurrentHashMap accepts no null keys or values, so a user with a null uid throws a
        // NullPointerException here.
        cache.put(user.uid, user);
    }

    /**
     * A null or empty id returns null without any lookup. A miss in both levels returns null and
     * caches nothing.
     */
    public static User load(final Context context, final String id) {
        if (TextUtils.isEmpty(id)) {
            return null;
        }
        User res = cache.get(id);
        if (res != null) {
            return res;
        }
        res = UserDataCache.load(context, id);
        if (res != null) {
            cacheLocally(res);
        }
        return res;
    }

    public static void clear(Context context) {
        UserDataCache.clear(context);
        cache.clear();
    }
}
