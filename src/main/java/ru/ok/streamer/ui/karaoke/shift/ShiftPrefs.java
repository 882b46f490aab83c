/*
 * Stores and reads one integer shift value in the private "pref_shift" shared preferences, and
 * returns 100 when nothing has been saved yet.
 */
package ru.ok.streamer.ui.karaoke.shift;

import android.content.Context;

public class ShiftPrefs {
    public static void saveShift(Context context, int value) {
        context.getSharedPreferences("pref_shift", Context.MODE_PRIVATE).edit().putInt("pref_shift_key", value).apply();
    }

    public static void saveShiftWithTest(Context context, int value) {
        // Writes a test flag and the shift value in one asynchronous apply. loadShift never reads
        // that flag.
        context.getSharedPreferences("pref_shift", Context.MODE_PRIVATE).edit().putBoolean("pref_shift_test_key", true).putInt("pref_shift_key", value).apply();

    }

    public static int loadShift(Context context) {
        return context.getSharedPreferences("pref_shift", Context.MODE_PRIVATE).getInt("pref_shift_key", 100);
    }
}
