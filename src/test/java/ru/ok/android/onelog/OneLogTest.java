package ru.ok.android.onelog;

import android.app.Application;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Events are kept in the collector's log file and handed to the uploader as one JSON array; a
 * failed upload keeps them for the next one, a sent one is dropped.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class OneLogTest {

    @Test
    public void keepsEventsAndHandsThemToTheUploader() throws Exception {
        LinkedBlockingQueue<JSONArray> sent = new LinkedBlockingQueue<>();
        List<Integer> answers = new CopyOnWriteArrayList<>(new Integer[]{OneLogUploads.RESULT_RETRY, OneLogUploads.RESULT_OK});
        List<String> ids = new CopyOnWriteArrayList<>();
        OneLogUploads.init(RuntimeEnvironment.getApplication(), "app", "1.0", 7, (collector, collectorId, build, file) -> {
            try {
                String body = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
                sent.add(new JSONArray("[" + body + "]"));
                ids.add(collector + "|" + collectorId + "|" + build);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            return answers.remove(0);
        });
        // logged before init: kept in memory and written at init
        OneLog.log(OneLogItem.builder().setCollector("test.collector").setType(1).setOperation("early")
                .setCustom("param", null).build());
        OneLog.init(RuntimeEnvironment.getApplication());

        OneLog.logNow(item("first", "a"));
        JSONArray firstUpload = sent.poll(10, TimeUnit.SECONDS);
        assertEquals(2, firstUpload.length());
        assertEquals("early", firstUpload.getJSONObject(0).getString("operation"));
        assertTrue(firstUpload.getJSONObject(0).getJSONObject("custom").isNull("param"));
        JSONObject first = firstUpload.getJSONObject(1);
        assertEquals("first", first.getString("operation"));
        assertEquals("a", first.getJSONObject("custom").getString("vid"));
        assertEquals("test.collector|app:1.0|android:7", ids.get(0));

        // the first upload asked to retry: its events go out again with the next one
        OneLog.logNow(item("second", "b"));
        JSONArray secondUpload = sent.poll(10, TimeUnit.SECONDS);
        assertEquals(3, secondUpload.length());
        assertEquals("second", secondUpload.getJSONObject(2).getString("operation"));

        // sent: nothing is left for the collector
        File dir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "onelog");
        File[] left = dir.listFiles((d, name) -> name.startsWith("test.collector") && new File(d, name).length() > 0);
        assertEquals(0, left == null ? 0 : left.length);
    }

    private static OneLogItem item(String operation, String vid) {
        return OneLogItem.builder().setCollector("test.collector").setType(1).setOperation(operation)
                .setCount(1).setTime(0L).setCustom("vid", vid).build();
    }
}
