/*
 * Turns whole seconds, or milliseconds truncated to seconds, into clock strings in the default
 * locale.
 */
package ru.ok.streamer.utils;

import android.content.Context;

import java.util.Locale;

public final class TimeFormatter {

    /**
     * Hours appear only when nonzero: 3725 gives "1:02:05" and 125 gives "2:05". Without hours,
     * minutes are still taken mod 60.
     */
    public static String formatTime(int seconds) {
        int hours = (seconds / 3600);
        int minutes = (seconds / 60) % 60;
        int secs = seconds % 60;
        return hours > 0 ? String.format(Locale.getDefault(), "%d:%02d:%02d", hours, minutes, secs)
                : String.format(Locale.getDefault(), "%d:%02d", minutes, secs);
    }

    /**
     * A span in ms (a view time) as a duration: 7,200,000 gives "2:00:00".
     */
    public static String formatDuration(Context context, long millis, boolean short_) {
        // Milliseconds are truncated to whole seconds before the int cast, so 61,999 ms gives
        // "1:01".
        return formatTime((int) (millis / 1000));
    }
}
