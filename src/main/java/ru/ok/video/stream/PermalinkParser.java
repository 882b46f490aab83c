/*
 * Returns the permalink of the first entry in the response's videos array. A missing key, an empty
 * array or a wrong type reaches the caller as JSONException.
 */
package ru.ok.video.stream;

import org.json.JSONException;
import org.json.JSONObject;

import ru.ok.json.JsonBody;

public class PermalinkParser {

    public static String getPermalink(JsonBody response) throws JSONException {
        final JSONObject json = response.getJsonObject();
        return json.getJSONArray("videos").getJSONObject(0).getString("permalink");
    }

}
