/*
 * Turns one JSON live-source object into a VideoUrl from its url, bitrate and transparent values.
 */
package ru.ok.a.p.b.live;

import org.json.JSONObject;

import ru.ok.response.JsonHolder;
import ru.ok.video.sharing.VideoUrl;

public class LiveSourceParser extends JsonHolder<VideoUrl> {

    public LiveSourceParser(JSONObject json) {
        super(json);
    }

    public VideoUrl parse() {
        String url = json.optString("url");
        // A missing bitrate becomes -1, while a missing url gives an empty string.
        long bitrate = json.optLong("bitrate", -1L);
        boolean transparent = json.optBoolean("transparent");
        return new VideoUrl(url, bitrate, transparent);
    }
}
