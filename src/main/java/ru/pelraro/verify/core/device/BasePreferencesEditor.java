/*
 * Stores settings as text in a private SharedPreferences file and parses numbers back out on read.
 * All puts and removes go through one shared editor, created lazily, so a chain of changes is
 * written together. commit applies that editor in the background and commitSync writes it before
 * returning; both then drop it, so the next change starts a fresh editor. Reads go to the stored
 * preferences, so they don't see puts that have not been committed yet.
 */
package ru.pelraro.verify.core.device;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Settings editor over a named SharedPreferences file. Changes are collected in one editor and
 * written by commit (in the background) or commitSync (at once).
 */
public class BasePreferencesEditor implements SettingsEditor {

    private final SharedPreferences preferences;
    private SharedPreferences.Editor editor;

    public BasePreferencesEditor(Context context, String name) {
        preferences = context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    private synchronized SharedPreferences.Editor editor() {
        if (editor == null) {
            editor = preferences.edit();
        }
        return editor;
    }

    @Override
    public String getValue(String key) {
        // getAll returns values of any stored type, and toString turns each into text, so a stored
        // Integer 5 comes back as "5".
        Object value = preferences.getAll().get(key);
        return value == null ? null : value.toString();
    }

    @Override
    public Integer getIntegerValue(String key, Integer defValue) {
        String value = getValue(key);
        try {
            // putValue stores numbers as decimal text, so they are parsed here; a missing key or
            // text such as "abc" gives defValue.
            return value == null ? defValue : Integer.valueOf(value);
        } catch (NumberFormatException e) {
            return defValue;
        }
    }

    @Override
    public Long getLongValue(String key, Long defValue) {
        String value = getValue(key);
        try {
            return value == null ? defValue : Long.valueOf(value);
        } catch (NumberFormatException e) {
            return defValue;
        }
    }

    @Override
    public SettingsEditor putValue(String key, String value) {
        editor().putString(key, value);
        return this;
    }

    @Override
    public SettingsEditor putValue(String key, int value) {
        // A long stored as "3000000000" reads back through getIntegerValue as defValue, because
        // Integer.valueOf throws on a value outside the int range.
        editor().putString(key, Integer.toString(value));
        return this;
    }

    @Override
    public SettingsEditor putValue(String key, long value) {
        editor().putString(key, Long.toString(value));
        return this;
    }

    @Override
    public SettingsEditor removeValue(String key) {
        editor().remove(key);
        return this;
    }

    @Override
    public synchronized void commit() {
        editor().apply();
        // Dropping the editor means changes made after this call go into a new editor and need
        // another commit.
        editor = null;
    }

    @Override
    public synchronized void commitSync() {
        editor().commit();
        editor = null;
    }
}
