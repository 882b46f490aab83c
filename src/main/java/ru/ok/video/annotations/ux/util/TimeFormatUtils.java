/*
 * Formats integers and doubles as short clock-style text: two-digit numbers, "mm:ss" or "hh:mm:ss"
 * durations, and decimals with at most one fraction digit. formatDuration splits a second count
 * into parts and pads each one with padZero, while formatDecimal goes through one shared
 * DecimalFormat that the static block configures once.
 */
package ru.ok.video.annotations.ux.util;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.NumberFormat;

public class TimeFormatUtils {
    private static final NumberFormat decimalFormat = new DecimalFormat("##.#");
    /**
     * Indexed by values 0 to 9, so a single digit gets its leading zero by lookup.
     */
    private final static String[] twoDigitStrings = {"00", "01", "02", "03", "04", "05", "06", "07", "08", "09"};

    static {
        // HALF_UP rounds a half upward, so 2.25 formats as "2.3" instead of the default half-even
        // "2.2".
        decimalFormat.setRoundingMode(RoundingMode.HALF_UP);
    }

    public static String formatTwoDigits(int number) {
        String result;
        // Zero and negatives both become "00", and values of 10 and above print as they are, so
        // 123 gives "123".
        if (number <= 0) {
            result = "00";
        } else if (number <= 9) {
            result = twoDigitStrings[number];
        } else {
            result = Integer.toString(number);
        }
        return result;
    }

    public static String formatDuration(int durationInSeconds) {
        String result;
        if (durationInSeconds <= 0) {
            result = "00:00";
        } else {
            // Example: 3725 gives 1 hour, 3725/60 - 60 = 2 minutes and 3725 - 3600 - 120 = 5
            // seconds, so "01:02:05". With no hours, 125 gives "02:05".
            int hours = durationInSeconds / 3600;
            int minutes = durationInSeconds / 60 - hours * 60;
            int seconds = durationInSeconds - hours * 3600 - minutes * 60;
            if (hours == 0) {
                result = padZero(minutes) + ":" + padZero(seconds);
            } else {
                result = padZero(hours) + ":" + padZero(minutes) + ":" + padZero(seconds);
            }
        }
        return result;
    }

    public static String padZero(int number) {
        String result;
        // Unlike formatTwoDigits, this keeps the sign of a negative, so -3 gives "-3".
        if (number >= 0 && number < 10) {
            result = twoDigitStrings[number];
        } else {
            result = Integer.toString(number);
        }
        return result;
    }

    /**
     * The "##.#" pattern keeps at most one fraction digit and drops a trailing zero, so 3.0 gives
     * "3".
     */
    public static String formatDecimal(double number) {
        return decimalFormat.format(number);
    }
}
