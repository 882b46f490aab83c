/*
 * Keeps server-supplied translation strings for the device language in a private preferences file
 * and builds incremental update requests. createRequest sends the stored update sequence only when
 * it was saved for the current language; otherwise it sends 0 to ask for everything. applyResponse
 * replaces the whole cache with the returned map and records the new sequence and language.
 * getTranslation reads single keys back.
 */
package ru.ok.streamer.app;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Iterator;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import ru.ok.request.ParamsRequest;
import ru.ok.json.JsonBody;

public class TranslationCache {
    /**
     * The language is captured once per instance, so a later language change is not picked up by
     * this object.
     */
    final String locale = Locale.getDefault().getLanguage();
    final SharedPreferences prefs;
    final Context ctx;
    final String packageName;

    public TranslationCache(Context ctx, String packageName) {
        prefs = ctx.getSharedPreferences("pts_keys", Context.MODE_PRIVATE);
        this.ctx = ctx;
        this.packageName = packageName;
    }

    public ParamsRequest createRequest() {
        String lastUpdateLang = prefs.getString ("perf_last_update_lang", null);
        long lastUpdateSeq = prefs.getLong("perf_last_update_sequence", 0);
        ParamsRequest request = new ParamsRequest("translations.getByMarker");
        request.addParam("keys", "*").addParam("locale", locale).addParam("package", packageName);
        if(locale.equals(lastUpdateLang)) {
            request.addParam("last_update_sequence", String.valueOf(lastUpdateSeq));
        } else {
            request.addParam("last_update_sequence", "0");
        }
        return request;
    }

    public void applyResponse(JsonBody response) {
        try {
            JSONObject translations = response.getJsonObject().optJSONObject("translations_getByMarker_response");
            // An "invariant" response leaves both the cache and the stored sequence untouched.
            if(translations.getBoolean("invariant")) return;

            JSONObject values = translations.getJSONObject("translations");
            long lastUpdateSeq = Long.valueOf(translations.getString("modified"));
            Iterator<String> it = values.keys();
            SharedPreferences.Editor editor = prefs.edit();
            // Clearing first drops keys that are absent from the response, along with the
            // bookkeeping entries that are rewritten below.
            editor.clear();
            while (it.hasNext()) {
                String key = it.next();
                String val = values.getString(key);
                editor.putString(key, val);
            }
            editor.putString("perf_last_update_lang", locale);
            editor.putLong("perf_last_update_sequence", lastUpdateSeq);
            editor.apply();
        } catch (JSONException e) {
            // Malformed JSON becomes an unchecked exception with nothing written, since apply is
            // reached only after every value has been read.
            throw new RuntimeException(e);
        }
    }

    public String getTranslation (String key) {
        return prefs.getString(key, null);
    }
}
