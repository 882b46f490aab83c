/*
 * Holds a numeric code and a response body string, and parses the body lazily into a JSON object,
 * a JSON array or a plain value string. Each getter parses on its first call and caches the result
 * in its own field, so later calls return the same instance. A parse failure throws and leaves
 * that cache null, so the next call parses again.
 */
package ru.ok.json;

import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class JsonBody {

    public final int code;
    public final String body;
    private JSONObject jsonObject;
    private JSONArray jsonArray;
    private String text;

    public JsonBody(int code, String body) {
        this.code = code;
        this.body = body;
    }

    public JSONObject getJsonObject() throws JSONException {
        if (jsonObject == null) {
            jsonObject = new JSONObject(body);
        }
        return jsonObject;
    }

    public JSONArray getJsonArray() throws JSONException {
        if (jsonArray == null) {
            jsonArray = new JSONArray(body);
        }
        return jsonArray;
    }

    public String getText() throws JSONException {
        if (text == null) {
            if (TextUtils.isEmpty(body)) {
                text = "";
            } else {
                // nextValue reads only the first JSON value, so a quoted string comes back without
                // its quotes; for a body of "ok" in quotes the text is ok.
                text = new JSONTokener(body).nextValue().toString();
            }
        }
        return text;
    }

    public String getRawBody() {
        return body;
    }
}
