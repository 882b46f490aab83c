package ru.ok.streamer.utils;

import android.content.Context;
import android.provider.Settings;

/**
 * helper for reading settings values from Android system settings table {@link Settings.System}
 */
public class SystemSettingsReader {

    private Context context;

    SystemSettingsReader(Context context) {
        this.context = context;
    }

    /**
     * Returns -1 when the setting is missing or is not a valid integer.
     */
    public int getInt(String name) {
        return Settings.System.getInt(context.getContentResolver(), name, -1);
    }
}
