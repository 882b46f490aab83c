/*
 * Keeps a single "shown" boolean in the private file Languages_pref_2, under a key taken from a
 * string resource. clearAll empties that file and a second file named Languages_pref.
 */
package ru.ok.streamer.ui.langs;

import android.content.Context;
import android.content.SharedPreferences;

import ru.ok.live.R;

public final class LanguagePrefs {

    public static void markShown(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("Languages_pref_2", Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(context.getString(R.string.pref_show_languages), true);
        // apply writes asynchronously, but isShown sees the new value at once through the same
        // in-memory preferences.
        editor.apply();
    }

    public static boolean isShown(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("Languages_pref_2", Context.MODE_PRIVATE);
        // This is false until markShown has run, and again after clearAll.
        return prefs.getBoolean(context.getString(R.string.pref_show_languages), false);
    }

    /**
     * Works on any preferences file given by name, not only these two; every key in that file is
     * removed.
     */
    public static void clearPrefs(String prefsName, Context context) {
        SharedPreferences prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = prefs.edit();
        editor.clear();
        editor.apply();
    }

    public static void clearAll(Context context) {
        clearPrefs("Languages_pref",context);
        clearPrefs("Languages_pref_2",context);
    }
}
