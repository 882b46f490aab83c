/*
 * Checks DateFormatter's relative and chat times, TimeFormatter's durations and NumberFormatter's
 * grouping, in English under Robolectric's default locale. Most times are offsets from the current
 * clock, so each expectation holds whenever the test runs. The one fixed date checks the long and
 * the short month forms.
 */
package ru.ok.streamer.utils;

import android.app.Application;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.util.Calendar;
import java.util.GregorianCalendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import ok.android.utils.NumberFormatter;

/** Text and number formatters the lists and the player show. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class FormattersTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void relativeTimeByRange() {
        // Read once and shared, so every case is measured from the same instant.
        long now = System.currentTimeMillis();
        assertEquals(context.getString(ru.ok.live.R.string.right_now), DateFormatter.formatRelative(context, now - 30_000, false));
        // A minute in the future still reads as right now.
        assertEquals(context.getString(ru.ok.live.R.string.right_now), DateFormatter.formatRelative(context, now + 60_000, false));
        // The extra second keeps the gap past five whole minutes.
        assertEquals("5 minutes ago", DateFormatter.formatRelative(context, now - 5 * 60_000 - 1000, false));
        // 150 minutes is 2.5 hours and the short form shows 2 h, so the hours are cut down, not
        // rounded.
        assertEquals("2 h", DateFormatter.formatRelative(context, now - 150 * 60_000, true));
        assertEquals("1 day ago", DateFormatter.formatRelative(context, now - 25 * 3600_000L, false));

        // a week or more: the calendar date
        GregorianCalendar old = new GregorianCalendar(2015, Calendar.MARCH, 9, 12, 0);
        assertEquals("9 March 2015", DateFormatter.formatRelative(context, old.getTimeInMillis(), false));
        assertEquals("9 Mar 2015", DateFormatter.formatRelative(context, old.getTimeInMillis(), true));
    }

    @Test
    public void chatTimeNamesYesterdayOnlyInTheSameYear() {
        GregorianCalendar yesterday = new GregorianCalendar();
        yesterday.add(Calendar.DAY_OF_YEAR, -1);
        // Only asserted when yesterday falls in this year; on the first of January only the next
        // check applies.
        if (yesterday.get(Calendar.YEAR) == new GregorianCalendar().get(Calendar.YEAR)) {
            assertEquals("Yesterday", DateFormatter.formatChatTime(context, yesterday.getTimeInMillis()));
        }
        GregorianCalendar yearBefore = (GregorianCalendar) yesterday.clone();
        yearBefore.add(Calendar.YEAR, -1);
        assertTrue(!"Yesterday".equals(DateFormatter.formatChatTime(context, yearBefore.getTimeInMillis())));
    }

    @Test
    public void chatTimeOfTodayShowsAfternoonHours() {
        GregorianCalendar afternoon = new GregorianCalendar();
        afternoon.set(Calendar.HOUR_OF_DAY, 15);
        afternoon.set(Calendar.MINUTE, 30);
        assertEquals("15:30", DateFormatter.formatChatTime(context, afternoon.getTimeInMillis()));
    }

    @Test
    public void durationsAndCounts() {
        // 125 s is 2 min 5 s, with minutes unpadded and seconds in two digits; 3725 s adds an hour
        // field, giving 1:02:05.
        assertEquals("2:05", TimeFormatter.formatTime(125));
        assertEquals("1:02:05", TimeFormatter.formatTime(3725));

        String grouped = NumberFormatter.format(1234567);
        // The separator may be a plain, no-break or narrow no-break space depending on locale
        // data, and Java's \s does not match the last two, so all three are turned into plain
        // spaces before comparing.
        assertEquals("1 234 567", grouped.replaceAll("\\s|\u00a0|\u202f", " "));
        // Position 1 is right after the leading 1, where the first group separator must be.
        assertTrue(Character.isSpaceChar(grouped.charAt(1)));
    }
}
