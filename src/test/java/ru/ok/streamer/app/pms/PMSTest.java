/*
 * Checks the settings store end to end: a settings answer goes into the store, typed getters read
 * it back with their fallbacks, and a registered key listener counts how often it fires. setUp
 * points the store at the test application before each test. One test covers typed reads and the
 * other covers change notification.
 */
package ru.ok.streamer.app.pms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Application;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Server settings as the app reads them: stored from a settings.get answer, read with typed
 * fallbacks, and a key's listener run only when its value changes.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PMSTest {

    private PMS pms;

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        // PMS.getLong is called statically below with no instance, so the static sApp is set here
        // before from(app) builds the instance.
        PMS.sApp = app;
        pms = PMS.from(app);
    }

    @Test
    public void answerIsStoredAndReadWithFallbacks() throws Exception {
        // Values arrive as strings, so "5000" must be parsed for both the int and the long reader,
        // while "yes" parses as neither.
        pms.processResponse(new JSONObject()
                .put("test.timeout", "5000")
                .put("test.flag", "yes"));

        assertEquals(5000, pms.getIntValue("test.timeout", 30000));
        assertEquals(5000L, PMS.getLong("test.timeout", 1L));
        // "yes" is not a number, so the int reader gives back its fallback 7, and the boolean
        // reader reads it as false.
        assertEquals(7, pms.getIntValue("test.flag", 7));
        assertFalse(pms.getBooleanValue("test.flag", true));
        assertEquals(30000, pms.getIntValue("test.missing", 30000));
    }

    @Test
    public void listenerRunsOnlyWhenItsValueChanges() throws Exception {
        // A one-element array lets the lambda increment a count that the test reads afterwards.
        int[] runs = {0};
        pms.listen("test.udp.config", () -> runs[0]++);

        pms.processResponse(new JSONObject().put("test.udp.config", "on"));
        // The key still holds "on" and only another key is added, so the count stays at 1 from the
        // first answer.
        pms.processResponse(new JSONObject().put("test.udp.config", "on").put("test.other", "1"));
        assertEquals(1, runs[0]);

        pms.processResponse(new JSONObject().put("test.udp.config", "off"));
        assertEquals(2, runs[0]);
    }
}
