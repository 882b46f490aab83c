/*
 * Stores one integer shift in a private preferences file and reads it back, giving 100 when
 * nothing was stored; one of the two writers also sets a boolean flag in the same edit.
 */
package ru.ok.streamer.ui.karaoke.shift;

import android.content.Context;
import android.content.SharedPreferences;

public class ShiftPreferences {
    /**
     * The flag and the shift are written in one asynchronous apply, so they are committed
     * together.
     */
    public static void saveShiftAndTestFlag(Context context, int shift) {
        context.getSharedPreferences("pref_shift", Context.MODE_PRIVATE)
                .edit()
                .putBoolean("pref_shift_test_key", true)
                .putInt("pref_shift_key", shift)
                .apply();
    }

    public static void saveShift(Context context, int shift) {
        context.getSharedPreferences("pref_shift", Context.MODE_PRIVATE)
                .edit()
                .putInt("pref_shift_key", shift)
                .apply();
    }

    public static int loadShift(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("pref_shift", Context.MODE_PRIVATE);
        // Until a shift has been saved, for example on first launch, this returns 100.
        return prefs.getInt("pref_shift_key", 100);
    }
}
