/*
 * Wraps one private SharedPreferences file named prefs, cached in a static field from the first
 * context passed in, with getters that default to false or null.
 */
package ru.ok.streamer.utils;

import android.content.Context;
import android.content.SharedPreferences;

public final class PrefsHelper {

    private static SharedPreferences prefs;
    private static SharedPreferences.Editor editor;

    public static boolean hasKey(Context context, String key) {
        return getPrefs(context).contains(key);
    }

    public static String getStringPref(Context context, String key) {
        return getPrefs(context).getString(key, null);
    }

    public static boolean getBooleanPref(Context context, String key) {
        return getPrefs(context).getBoolean(key, false);
    }

    public static SharedPreferences.Editor getEditor(Context context) {
        // A single Editor is created and shared by all callers; edits persist only once someone
        // calls apply or commit on it.
        if (editor == null) {
            editor = getPrefs(context).edit();
        }
        return editor;
    }

    private static SharedPreferences getPrefs(Context context) {
        if (prefs == null) {
            prefs = context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
        }
        return prefs;
    }
}
