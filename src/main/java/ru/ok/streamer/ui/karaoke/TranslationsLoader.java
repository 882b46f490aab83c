/*
 * Serves text translations for one package and locale, caching each value and its fetch time in a
 * private SharedPreferences file named from the suffix. getTranslations checks the cache key by
 * key. If any key has no value, it fetches every requested key from the translations.getByMarker
 * API on NetworkExecutor. If all keys are cached, it answers at once and, when any key is older
 * than the TTL, also starts a background refetch. Each parsed response is written back with one
 * shared timestamp, and fetching must happen off the main thread.
 */
package ru.ok.streamer.ui.karaoke;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import ru.ok.json.JsonBody;
import ru.ok.net.error.ApiException;
import ru.ok.request.ParamsRequest;
import ru.ok.streamer.executor.NetworkExecutor;
import ok.android.client.ApiClient;

import org.json.JSONException;
import org.json.JSONObject;

public class TranslationsLoader {
    private final SharedPreferences prefs;
    private final long ttlMillis;
    private final boolean ignoreExpiry;
    private final String packageName;

    public TranslationsLoader(Context context, String suffix, long ttlMillis, boolean ignoreExpiry, String packageName) {
        this.ttlMillis = ttlMillis;
        this.ignoreExpiry = ignoreExpiry;
        this.packageName = packageName;
        prefs = context.getSharedPreferences("pts." + suffix, Context.MODE_PRIVATE);
    }

    private long now() {
        return System.currentTimeMillis();
    }

    /**
     * Example: key "title", locale "ru" and package "app" give "title_ru_app" for the value and
     * "title_ru_app_time" for its save time.
     */
    private String prefKey(String locale, String key, boolean saveTime) {
        if (saveTime) {
            return key + "_" + locale + "_" + packageName + "_time";
        } else {
            return key + "_" + locale + "_" + packageName;
        }
    }

    private Map<String, String> fetchTranslations(String locale, List<String> keys) throws ApiException {
        // A call from the main thread throws instead of doing network work there.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new IllegalArgumentException("wrong thread. Looper.myLooper() == Looper.getMainLooper()");
        }
        final JsonBody responseBody = requestTranslations(locale, keys);
        JSONObject response = null;
        try {
            response = responseBody.getJsonObject();
            return parseTranslations(locale, response);
        } catch (JSONException e) {
            // A body that cannot be read as JSON yields null, which loadTranslationsAsync reports
            // through onError.
            return null;
        }
    }

    private Map<String, String> parseTranslations(String locale, JSONObject response) {
        final SharedPreferences.Editor editor = this.prefs.edit();
        // All keys from one response share this time, so they expire together.
        final long time = now();
        Map<String, String> result = new HashMap<>();
        try {
            final JSONObject translationsJson = response.getJSONObject("translations");
            Log.e("KARAOKE", "TRANSLATIONS " + translationsJson.toString());
            final Iterator<String> keys = translationsJson.keys();
            while (keys.hasNext()) {
                final String key = keys.next();
                final String value = translationsJson.getString(key);
                result.put(key, value);
                editor.putString(prefKey(locale, key, false), value);
                editor.putLong(prefKey(locale, key, true), time);
            }
            // If reading any value throws, apply is never reached, so nothing from this response
            // is stored and null is returned.
            editor.apply();
        } catch (JSONException e) {
            result = null;
        }
        return result;
    }

    private JsonBody requestTranslations(String locale, List<String> keys) throws ApiException {
        final ParamsRequest request = new ParamsRequest("translations.getByMarker");
        request.addParam("package", packageName);
        // The keys are sent as one comma-joined string, for example "a,b".
        request.addParam("keys", TextUtils.join(",", keys));
        request.addParam("locale", locale);
        return ApiClient.getInstance().execute(request);
    }

    private void loadTranslationsAsync(final List<String> keys, final String locale, final TranslationsCallback translationsCallback) {
        NetworkExecutor.execute(() -> {
            try {
                final Map<String, String> translations = fetchTranslations(locale, keys);
                // The callback runs on the executor's thread, not the caller's.
                if (translations != null) {
                    translationsCallback.onTranslationsLoaded(translations);
                } else {
                    translationsCallback.onError();
                }
            } catch (ApiException ex) {
                translationsCallback.onError();
            }
        });
    }

    public void getTranslations(final List<String> keys, final String locale, final TranslationsCallback translationsCallback) {
        // An empty key list is rejected before any cache or network work.
        if (keys.isEmpty()) {
            throw new IllegalArgumentException("keys.isEmpty");
        }
        final long now = now();
        // With ignoreExpiry the immutable empty list is safe to use, because the expiry check
        // below is skipped and never adds to it.
        final List<String> expired = this.ignoreExpiry ? Collections.emptyList() : new ArrayList<>();
        final List<String> missing = new ArrayList<>();

        for (String key : keys) {
            final String value = this.prefs.getString(prefKey(locale, key, false), null);
            final long time = this.prefs.getLong(prefKey(locale, key, true), -1);
            if (value == null) {
                missing.add(key);
            } else if (!this.ignoreExpiry && Math.abs(now - time) > this.ttlMillis) {
                expired.add(key);
            }
        }

        if (missing.isEmpty()) {
            // everything is cached: answer at once and refresh in the background if anything is stale
            final Map<String, String> translations = new HashMap<>();
            for (String key : keys) {
                translations.put(key, this.prefs.getString(prefKey(locale, key, false), null));
            }
            if (expired.size() > 0) {
                // Here the callback gets the cached map at once and may later get a second
                // onTranslationsLoaded or an onError from this refetch.
                loadTranslationsAsync(keys, locale, translationsCallback);
            }
            translationsCallback.onTranslationsLoaded(translations);
        } else {
            // A single missing key refetches the whole list, not just the missing keys.
            loadTranslationsAsync(keys, locale, translationsCallback);
        }
    }

    public interface TranslationsCallback {
        void onTranslationsLoaded(final Map<String, String> translations);
        void onError();
    }
}
