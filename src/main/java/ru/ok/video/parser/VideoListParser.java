/*
 * Turns a JSON response into a list of Stream objects. parseVideos reads the body held by the
 * ResponseHolder base and hands its object to parseVideoList, which walks the "videos" array and
 * passes each entry to VideoParser.
 */
package ru.ok.video.parser;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.ok.net.error.ApiCauseException;
import ru.ok.json.JsonBody;
import ru.ok.response.ResponseHolder;
import ru.ok.api.video.model.Stream;
import ru.ok.json2.DebugLog;

public final class VideoListParser extends ResponseHolder<ArrayList<Stream>> {
    public VideoListParser(JsonBody response) {
        super(response);
    }

    /**
     * A body that cannot be read as a JSON object is logged with its raw text, then rethrown as
     * ApiCauseException carrying the JSON error message.
     */
    public ArrayList<Stream> parseVideos() throws ApiCauseException {
        try {
            return parseVideoList(response.getJsonObject());
        } catch (JSONException e) {
            DebugLog.errorFormat("Unable to get video result from JSON result: %s", response.getRawBody());
            throw new ApiCauseException(e.getMessage());
        }
    }

    /**
     * Returns an empty list, not null, when "videos" is absent. An entry that fails as JSON is
     * logged and skipped, so one bad element does not drop the rest. An ApiCauseException from
     * VideoParser is not caught and ends the whole parse.
     */
    public static ArrayList<Stream> parseVideoList(JSONObject json) throws ApiCauseException {
        JSONArray array = json.optJSONArray("videos");
        ArrayList<Stream> videos = new ArrayList<>();
        if (array == null) {
            return videos;
        }

        for (int idx = 0; idx < array.length(); ++idx) {
            try {
                JSONObject obj = array.getJSONObject(idx);
                if (obj == null) {
                    DebugLog.warnFormat("Null object in JSON array: %s", array);
                    continue;
                }

                Stream video = VideoParser.parseVideo(obj);
                // VideoParser returns null for entries without an id, so those are left out of the
                // result.
                if (video != null) {
                    videos.add(video);
                }
            } catch (JSONException e) {
                DebugLog.error(e, "Something went wrong");
            }

        }

        return videos;
    }

}
