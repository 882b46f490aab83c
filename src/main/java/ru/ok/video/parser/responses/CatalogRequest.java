/*
 * Supplies the catalog response key to the shared videos parser base. It also reads other values
 * from the same response body: the online count, the new-subscriptions count and the user
 * settings.
 */
package ru.ok.video.parser.responses;

import org.json.JSONException;
import org.json.JSONObject;

import ru.ok.json.JsonBody;
import ru.ok.a.p.b.videosearch.BaseVideosParser;

public class CatalogRequest extends BaseVideosParser {

    public CatalogRequest(JsonBody response) {
        super(response);
    }

    @Override
    public String getResponseKey() {
        return "video_getCatalog_response";
    }

    /**
     * Returns -1 when the catalog section or its onlineCount is missing, or when the body or value
     * cannot be read as JSON, because the JSONException is swallowed.
     */
    public int getOnlineCount() {
        try {
            JSONObject jsonObject = response.getJsonObject().optJSONObject(getResponseKey());
            if (jsonObject != null && jsonObject.has("onlineCount")) {
                return jsonObject.getInt("onlineCount");
            }
        } catch (JSONException e) {
        }

        return -1;
    }

    /**
     * Reads a separate section of the same body, with the same -1 fallback for a missing section,
     * missing count or JSON error.
     */
    public int getNewSubscriptionsCount() {
        try {
            JSONObject jsonObject =
                    response.getJsonObject().optJSONObject("video_getNewSubscriptionsCount_response");
            if (jsonObject != null && jsonObject.has("count")) {
                return jsonObject.getInt("count");
            }
        } catch (JSONException e) {
        }

        return -1;
    }


    /**
     * распарсивает ответ с настройками пользователя из ответа на запрос списка видео
     *
     * @return json с настройками пользователя
     */
    public JSONObject getSettings() {
        // A body that is not JSON surfaces as an unchecked RuntimeException with no message. A
        // missing settings section yields null.
        JSONObject json;
        try {
            json = response.getJsonObject();
        } catch (JSONException e) {
            throw new RuntimeException();
        }
        return json.optJSONObject("settings_get_response");
    }


}
