/*
 * Decides whether the dark theme is on by combining stored preferences, a system-following flag, a
 * platform setting and a boolean read from PMS. Preferences go through PrefsHelper.
 * nightModeActive is a static fed by setNightModeActive, so isOemBlackModeEnabled reflects the
 * last configuration that was reported.
 */
package ru.ok.streamer.utils;

import android.content.Context;
import android.os.Build;

import ru.ok.streamer.app.pms.PMS;

public class DarkModeSettings {

    private static boolean nightModeActive;

    public static boolean isDarkModeActive(Context context) {
        // The system-following path is checked first. The user's own preference counts only when
        // following the system is off. After that, the PMS flag, false by default, can veto the
        // result. Example: system mode on, a night configuration and the PMS flag true give true.
        boolean active = isOemBlackModeEnabled(context);
        if (!active && !isSystemDarkModeEnabled(context) && isDarkModePref(context)) {
            active = true;
        }
        if (active && !PMS.from(context).getBooleanValue("night_mode.enabled", false)) {
            active = false;
        }
        if (active) {
            // Records that the dark theme has been active at least once; nothing here resets this
            // key.
            PrefsHelper.getEditor(context).putBoolean("pref_dark_mode_was_enabled", true).apply();
        }
        return active;
    }

    public static boolean wasDarkModeEnabled(Context context) {
        return PrefsHelper.getBooleanPref(context, "pref_dark_mode_was_enabled");
    }

    public static boolean isDarkModePref(Context context) {
        return PrefsHelper.getBooleanPref(context, "pref_dark_mode");
    }

    static void setDarkMode(Context context, boolean flag) {
        // Choosing an explicit mode also switches off following the system.
        PrefsHelper.getEditor(context).putBoolean("pref_dark_mode", flag).putBoolean("pref_system_dark_mode", false).apply();
    }

    static void setSystemDarkMode(Context context, boolean flag) {
        PrefsHelper.getEditor(context).putBoolean("pref_system_dark_mode", flag).apply();
    }

    public static boolean isSystemDarkModeEnabled(Context context) {
        boolean result = false;
        // Stores an explicit false when the key is absent, so hasKey returns true afterwards.
        if (!PrefsHelper.hasKey(context, "pref_system_dark_mode")) {
            PrefsHelper.getEditor(context).putBoolean("pref_system_dark_mode", false).apply();
        }
        // Following the system takes effect only from Android P onward, even when the stored flag
        // is true.
        if (PrefsHelper.getBooleanPref(context, "pref_system_dark_mode") && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            result = true;
        }
        return result;
    }

    static void setNightModeActive(boolean nightModeActive) {
        DarkModeSettings.nightModeActive = nightModeActive;
    }

    public static boolean isOemBlackModeEnabled(Context context) {
        return isSystemDarkModeEnabled(context) && (nightModeActive || new SystemSettingsReader(context).getInt("oem_black_mode") == 1);
    }

}
