/*
 * Formats timestamps as readable strings. formatRelative turns recent times into minute, hour or
 * day counts from plural resources and older ones into day and month names. formatChatTime gives a
 * clock time for today, a yesterday label, or a date. Two per-thread GregorianCalendar instances
 * are reused, one for now and one for the target time. The SimpleDateFormat instances are created
 * lazily and cached in static fields.
 */
package ru.ok.streamer.utils;

import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;

import ru.ok.live.R;

public final class DateFormatter {

    /**
     * Durations in milliseconds; WEEK works out to 604800000.
     */
    private static final long MINUTE = 60 * 1000;
    private static final long HOUR = 60 * MINUTE;
    private static final long DAY = 24 * HOUR;
    private static final long WEEK = 7 * DAY;
    static SimpleDateFormat timeFormat;
    static SimpleDateFormat dayMonthFormat;
    private static SimpleDateFormat fullDateFormat;


    /**
     * Each thread gets its own reusable calendar, overwritten on every call, so a returned
     * calendar is valid only until the next call on that thread.
     */
    private static ThreadLocal<GregorianCalendar> nowCalendarHolder = new ThreadLocal<>();
    private static ThreadLocal<GregorianCalendar> dateCalendarHolder = new ThreadLocal<>();

    public static String formatRelative(Context context, long millis, boolean short_) {

        if (context == null) {
            return "";
        }

        // A timestamp in the future gives a negative duration, which falls into the first branch
        // and reads as right now.
        long duration = System.currentTimeMillis() - millis;

        if (duration < MINUTE) {
            return context.getString(R.string.right_now);
        } else if (duration < HOUR) {
            // The duration is already under an hour here, so the % 60 leaves the count unchanged.
            // Example: 2700000 ms gives 45 minutes.
            int count = (int)(duration / MINUTE % 60);
            return context.getResources().getQuantityString(short_ ? R.plurals.minutes_past_count_short : R.plurals.minutes_past_count, count, count);
        } else if (duration < DAY) {
            // The count is truncated: 5400000 ms, an hour and a half, reads as one hour.
            int count = (int) (duration / HOUR);
            return context.getResources().getQuantityString(short_ ? R.plurals.hours_past_count_short : R.plurals.hours_past_count, count, count);
        } else if (duration < WEEK) {
            int count = (int) (duration / DAY);
            return context.getResources().getQuantityString(short_ ? R.plurals.days_past_count_short : R.plurals.days_past_count, count, count);
        } else {
            // Seven days or more fall back to a date with no time of day.
            return formatDate(context, millis, short_);
        }
    }

    private static String formatDate(Context context, long millis, boolean short_) {
        // A zero timestamp yields an empty string instead of a date.
        if (context == null || millis == 0) {
            return "";
        }

        GregorianCalendar cDate = getDateCalendar(millis);

        GregorianCalendar cNow = getNowCalendar();
        if (cDate.get(Calendar.YEAR) == cNow.get(Calendar.YEAR)) {
            return formatDayMonth(context, cDate, short_);
        } else {
            return formatFullDate(context, cDate, short_);
        }
    }

    private static GregorianCalendar getNowCalendar() {
        GregorianCalendar result = nowCalendarHolder.get();
        if (result == null) {
            result = new GregorianCalendar();
            nowCalendarHolder.set(result);
        }
        result.setTimeInMillis(System.currentTimeMillis());
        return result;
    }

    private static GregorianCalendar getDateCalendar(long millis) {
        GregorianCalendar result = dateCalendarHolder.get();
        if (result == null) {
            result = new GregorianCalendar();
            dateCalendarHolder.set(result);
        }
        result.setTimeInMillis(millis);
        return result;
    }

    private static String formatDayMonth(Context context, GregorianCalendar c, boolean short_) {
        // Calendar.MONTH is 0 for January, so each month array resource needs twelve entries in
        // calendar order.
        String month = context.getResources().getStringArray(short_ ? R.array.month_array_short : R.array.month_array)[c.get(Calendar.MONTH)];
        return c.get(Calendar.DAY_OF_MONTH) + " " + month;
    }

    private static String formatFullDate(Context context, GregorianCalendar c, boolean short_) {
        String month = context.getResources().getStringArray(short_ ? R.array.month_array_short : R.array.month_array)[c.get(Calendar.MONTH)];
        return c.get(Calendar.DAY_OF_MONTH) + " " + month + " " + c.get(Calendar.YEAR);
    }

    public static String formatChatTime(Context context, long millis) {
        GregorianCalendar nowCalendar = getNowCalendar();
        GregorianCalendar dateCalendar = getDateCalendar(millis);

        int dayNow = nowCalendar.get(Calendar.DAY_OF_YEAR);
        int dayThen = dateCalendar.get(Calendar.DAY_OF_YEAR);
        boolean yearsEqual = nowCalendar.get(Calendar.YEAR) == dateCalendar.get(Calendar.YEAR);
        boolean isToday = (dayNow == dayThen) && yearsEqual;
        // The second clause covers a year boundary, where now is January 1 and the date is the
        // last day of the previous year. That day is found with getActualMaximum, so both 365-day
        // and 366-day years match.
        boolean isYesterday = ((dayNow == dayThen + 1) && yearsEqual)
                || (dayNow == 1 && dayThen == dateCalendar.getActualMaximum(Calendar.DAY_OF_YEAR)
                && nowCalendar.get(Calendar.YEAR) == dateCalendar.get(Calendar.YEAR) + 1);

        if (isToday) {
            if (timeFormat == null) {
                // The formatter keeps the locale that was current at first use, and later calls
                // reuse it.
                timeFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
            }
            return timeFormat.format(millis);
        } else if (isYesterday) {
            return context.getString(R.string.yesterday);
        } else if (yearsEqual) {
            if (dayMonthFormat == null) {
                dayMonthFormat = new SimpleDateFormat("d MMM", Locale.getDefault());
            }
            return dayMonthFormat.format(millis);
        } else {
            if (fullDateFormat == null) {
                fullDateFormat = new SimpleDateFormat("d MMM yyyy", Locale.getDefault());
            }
            return fullDateFormat.format(millis);
        }
    }
}
