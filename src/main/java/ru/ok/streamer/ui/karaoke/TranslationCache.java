/*
 * Serves translations from SharedPreferences and refreshes them through the
 * translations.getByMarker API. getTranslations checks each key's cached value and time. If every
 * value is present it answers at once from the cache, and it also reloads all keys in the
 * background when any value is stale. If any value is missing it only loads in the background,
 * where parseAndStore stores every returned entry. So a caller may get onTranslations twice,
 * cached and then fresh.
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

import org.json.JSONException;
import org.json.JSONObject;

import ok.android.client.ApiClient;
import ru.ok.json2.DebugLog;
import ru.ok.net.error.ApiException;
import ru.ok.json.JsonBody;
import ru.ok.request.ParamsRequest;
import ru.ok.streamer.executor.NetworkExecutor;

public class TranslationCache {

    private final long maxAgeMillis;
    private final String packageName;
    private final boolean cacheOnly;
    private final SharedPreferences prefs;

    public TranslationCache(Context context, String uniqueId, long maxAgeMillis, boolean cacheOnly, String packageName) {
        this.maxAgeMillis = maxAgeMillis;
        this.cacheOnly = cacheOnly;
        this.packageName = packageName;
        // Each uniqueId gets its own preferences file, so instances with different ids never see
        // each other's entries.
        prefs = context.getSharedPreferences("pts." + uniqueId, Context.MODE_PRIVATE);
    }

    public void getTranslations(List<String> keys, String language, TranslationCallback callback) {
        if (keys.isEmpty()) {
            throw new IllegalArgumentException("keys.isEmpty");
        }
        long currentTime = currentTime();
        // With cacheOnly this is an immutable empty list; the !cacheOnly test below keeps add from
        // being called on it.
        List<String> keysToUpdate = cacheOnly ? Collections.<String>emptyList() : new ArrayList<String>();
        List<String> keysToLoad = new ArrayList<>();
        for (String key : keys) {
            String value = prefs.getString(cacheKey(language, key, false), null);
            long millis = prefs.getLong(cacheKey(language, key, true), -1);
            if (value == null) {
                keysToLoad.add(key);
            } else if (!cacheOnly && Math.abs(currentTime - millis) > maxAgeMillis) {
                keysToUpdate.add(key);
            }
        }

        if (keysToLoad.isEmpty()) {
            Map<String, String> translations = new HashMap<>();
            for (String key : keys) {
                String value = prefs.getString(cacheKey(language, key, false), null);
                translations.put(key, value);
            }
            if (keysToUpdate.size() > 0) {
                // The refresh requests every key, not only the stale ones, and its result reaches
                // the callback after the cached map below.
                loadInBackground(keys, language, callback);
            }
            callback.onTranslations(translations);
        } else {
            // Keys that are cached are not returned here; the caller hears back only from the
            // background load.
            loadInBackground(keys, language, callback);
        }
    }

    private void loadInBackground(final List<String> keys, final String language, final TranslationCallback callback) {
        NetworkExecutor.execute(() -> loadAndNotify(language, keys, callback));
    }

    /**
     * An ApiException is logged and leads to onError.
     * A null map, from unparseable JSON, leads to onError.
     */
    private void loadAndNotify(String language, final List keys, TranslationCallback callback) {
        Map<String, String> translations;
        try {
            translations = fetchTranslations(language, keys);
            if (translations != null) {
                callback.onTranslations(translations);
            } else {
                callback.onError();
            }
        } catch (ApiException e) {
            DebugLog.error(e);
            callback.onError();
        }
    }

    private Map<String, String> fetchTranslations(String language, List<String> keys) throws ApiException {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new IllegalArgumentException("wrong thread. Looper.myLooper() == Looper.getMainLooper()");
        }
        JsonBody response = requestTranslations(language, keys);
        JSONObject jsonResponse;
        try {
            jsonResponse = response.getJsonObject();
        } catch (JSONException e) {
            return null;
        }
        return parseAndStore(language, jsonResponse);
    }

    /**
     * Returns every entry of the response's "translations" object, stored with the time it was
     * fetched, or null if that object is missing.
     */
    private Map<String, String> parseAndStore(String language, JSONObject jsonResponse) {
        SharedPreferences.Editor editor = prefs.edit();
        long now = currentTime();
        Map<String, String> translations = new HashMap<>();
        try {
            JSONObject jsonObject = jsonResponse.getJSONObject("translations");
            Log.e("KARAOKE", "TRANSLATIONS " + jsonObject.toString());
            for (Iterator<String> iterator = jsonObject.keys(); iterator.hasNext(); ) {
                String key = iterator.next();
                String value = jsonObject.getString(key);
                translations.put(key, value);
                // Every key in the response is stored, including ones not requested, each under
                // its value key and matching "_time" key with one shared timestamp.
                editor.putString(cacheKey(language, key, false), value);
                editor.putLong(cacheKey(language, key, true), now);
            }
            // If a getString fails partway, apply is never reached and none of the staged entries
            // are written.
            editor.apply();
            return translations;
        } catch (JSONException e1) {
            return null;
        }
    }

    private JsonBody requestTranslations(String language, List<String> keys) throws ApiException {
        ParamsRequest request = new ParamsRequest("translations.getByMarker")
                .addParam("package", packageName)
                .addParam("keys", TextUtils.join(",", keys))
                .addParam("locale", language);
        return ApiClient.getInstance().execute(request);
    }

    private long currentTime() {
        return System.currentTimeMillis();
    }

    private String cacheKey(String language, String key, boolean isTime) {
        // For key "title", language "en" and package "p" this yields "title_en_p" and
        // "title_en_p_time".
        return isTime ? (key + "_" + language + "_" + packageName + "_time") : (key + "_" + language + "_" + packageName);
    }

    public interface TranslationCallback {
        void onTranslations(Map<String, String> translations);

        void onError();
    }
}
