/*
 * Turns one OneLogItem into one JSON object. format builds it field by field, and write encodes
 * its text as UTF-8 onto the stream. write adds no separator of its own.
 */
package ru.ok.android.onelog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * An item as one JSON object: {"type","operation","count","time","timestamp","network","data":[..],
 * "custom":{..}} (network, data and custom only when set). The
 * collector is not written: each collector has its own file and upload.
 */
final class LogSerializer {
    private LogSerializer() {
    }

    static String format(OneLogItem item) {
        try {
            JSONObject json = new JSONObject();
            json.put("type", item.type);
            json.put("operation", item.operation);
            json.put("count", item.count);
            json.put("time", item.time);
            json.put("timestamp", item.timestamp);
            // Without a network the key is left out rather than written as JSON null.
            if (item.network != null) {
                json.put("network", item.network);
            }
            if (!item.data.isEmpty()) {
                JSONArray data = new JSONArray();
                for (String datum : item.data) {
                    // A null entry is written as JSON null, so the entries after it keep their
                    // positions.
                    data.put(datum == null ? JSONObject.NULL : datum);
                }
                json.put("data", data);
            }
            if (!item.custom.isEmpty()) {
                JSONObject custom = new JSONObject();
                for (Map.Entry<String, String> e : item.custom.entrySet()) {
                    // JSONObject.put with a null value would remove the key, so a null value is
                    // written as JSON null to keep it.
                    custom.put(e.getKey(), e.getValue() == null ? JSONObject.NULL : e.getValue());
                }
                json.put("custom", custom);
            }
            return json.toString();
        } catch (JSONException e) {
            // The checked JSONException is rethrown unchecked, so format declares no exception and
            // a bad item fails its caller.
            throw new IllegalArgumentException(e);
        }
    }

    static void write(OneLogItem item, OutputStream os) throws IOException {
        // The JSON text is encoded as UTF-8 whatever the platform default charset.
        os.write(format(item).getBytes(StandardCharsets.UTF_8));
    }
}
