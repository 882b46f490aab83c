/*
 * Builds a VideoInfo from a live-stream JSON object. Scalar fields are read with the org.json
 * defaults, and each object in the live_sources array is handed to LiveSourceParser to become a
 * VideoUrl.
 */
package ru.ok.a.p.b.live;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.ok.response.JsonHolder;
import ru.ok.video.sharing.VideoInfo;
import ru.ok.video.sharing.VideoUrl;

public class LiveStreamParser extends JsonHolder<VideoInfo> {

    public LiveStreamParser(JSONObject json) {
        super(json);
    }
    @Override
    public VideoInfo parse() {
        long startMs = json.optLong("starts_in");
        long endMs = json.optLong("ends_in");
        String hlsUrl = json.optString("url_hls");
        String chatServer = json.optString("chat_server");
        String loginString = json.optString("login_string");
        int onlineViewers = json.optInt("online_viewers");
        boolean donateSupport = json.optBoolean("ok_donates_support", false);

        // sources stays null, rather than becoming an empty list, when live_sources is absent or
        // has no entries.
        List<VideoUrl> sources = null;
        JSONArray sourceValues;
        if (null != (sourceValues = json.optJSONArray("live_sources"))) {
            int sourceCount;
            if (0 < (sourceCount = sourceValues.length())) {
                sources = new ArrayList<VideoUrl>(sourceCount);
                JSONObject sourceValue;
                for (int iSource = 0; iSource < sourceCount; iSource++) {
                    // Entries that are not JSON objects are skipped, so the list can be shorter
                    // than sourceCount; for example, an array holding one object and one number
                    // yields one VideoUrl.
                    if (null != (sourceValue = sourceValues.optJSONObject(iSource))) {
                        sources.add(new LiveSourceParser(sourceValue).parse());
                    }
                }
            }
        }

        return new VideoInfo(startMs, endMs, hlsUrl, sources, chatServer, loginString,onlineViewers, donateSupport);
    }
}
