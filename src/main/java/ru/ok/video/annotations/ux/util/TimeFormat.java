/*
 * Static helpers that turn integers into zero-padded clock strings and doubles into text with at
 * most one decimal. formatTime splits seconds into hours, minutes and seconds, pads each part with
 * padNumber, and drops the hour part when it is zero.
 */
package ru.ok.video.annotations.ux.util;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.NumberFormat;

public class TimeFormat {
    private static final String[] digitStrings = new String[]{
            "00", "01", "02", "03", "04", "05", "06", "07", "08", "09"
    };

    /**
     * The static block sets half-up rounding, so 2.25 prints as "2.3" and 3.0 prints as "3".
     */
    private final static NumberFormat decimalFormat = new DecimalFormat("##.#");

    static {
        decimalFormat.setRoundingMode(RoundingMode.HALF_UP);
    }

    public static String formatTime(int seconds) {
        // Zero and negative inputs both give "00:00".
        if (seconds <= 0) {
            return "00:00";
        }
        // Example: 3725 gives 1 hour, 62 - 60 = 2 minutes and 3725 - 3600 - 120 = 5 seconds, which
        // formats as "01:02:05".
        int hourNumber = seconds / 3600;
        int minutesNumber = seconds / 60 - hourNumber * 60;
        int secondsNumber = seconds - hourNumber * 3600 - minutesNumber * 60;

        return (hourNumber == 0)
                ? (padNumber(minutesNumber) + ":" + padNumber(secondsNumber))
                : (padNumber(hourNumber) + ":" + padNumber(minutesNumber) + ":" + padNumber(secondsNumber));
    }

    /**
     * Differs from padNumber only for negative input, which gives "00" instead of a signed number.
     */
    public static String formatTwoDigits(int number) {
        if (number <= 0) {
            return "00";
        } else {
            if (number <= 9) {
                return digitStrings[number];
            }
            return Integer.toString(number);
        }
    }

    public static String padNumber(int number) {
        return (number >= 0 && number < 10) ? digitStrings[number] : Integer.toString(number);
    }

    public static String formatDecimal(double decimal) {
        return decimalFormat.format(decimal);
    }
}
