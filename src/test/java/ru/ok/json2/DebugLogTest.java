/*
 * Checks DebugLog through Robolectric's ShadowLog. When enabled, debug and error write under a tag
 * equal to the calling class's full name, with the message prefixed by the calling method and its
 * source line. When disabled, nothing is written.
 */
package ru.ok.json2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.util.Log;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

/** Switched on, DebugLog tags each line with the calling class and starts it with the calling method and line. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DebugLogTest {

    @After
    public void switchOff() {
        // The enabled flag is static, so it is reset after every test to stop it leaking into the
        // next one.
        DebugLog.setEnabled(false);
    }

    @Test
    public void linesNameTheirCaller() {
        DebugLog.setEnabled(true);
        DebugLog.debug("loaded");
        DebugLog.error(new IllegalStateException("broken"));
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag(DebugLogTest.class.getName());
        assertEquals(2, logs.size());
        assertEquals(Log.DEBUG, logs.get(0).type);
        // The expected shape is the method name, a space, a number in parentheses, a colon and the
        // text, for example "linesNameTheirCaller (42): loaded".
        assertTrue(logs.get(0).msg, logs.get(0).msg.matches("linesNameTheirCaller \\(\\d+\\): loaded"));
        assertEquals(Log.ERROR, logs.get(1).type);
        // The error overload logs the throwable itself, so its message is read back from the log
        // item rather than from msg.
        assertEquals("broken", logs.get(1).throwable.getMessage());
    }

    @Test
    public void switchedOffItLogsNothing() {
        // setEnabled is never called here; the test relies on logging being off by default and on
        // the reset after each test.
        DebugLog.debug("quiet");
        assertTrue(ShadowLog.getLogsForTag(DebugLogTest.class.getName()).isEmpty());
    }
}
