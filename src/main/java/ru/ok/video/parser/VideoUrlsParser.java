/*
 * Collects the playback URLs of a video JSON object into a VideoUrls through its builder. It takes
 * one optional string per streaming format and resolution, plus the content_presentations entries
 * in their array order.
 */
package ru.ok.video.parser;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.ok.response.JsonHolder;
import ru.ok.api.video.model.VideoUrls;
import ru.ok.a.p.video.VideoGetRequest.VideoField;
import ru.ok.json2.JsonHelper;

public class VideoUrlsParser extends JsonHolder<VideoUrls> {
    protected VideoUrlsParser() {
        super(null);
    }

    @Override
    public VideoUrls parse() {
        return parseVideoUrls(json);
    }

    /**
     * Missing URL keys do not fail the parse because each is read with optString. The object
     * itself must be non-null, since content_presentations is read from it directly.
     */
    public static VideoUrls parseVideoUrls(JSONObject object) {
        VideoUrls.Builder builder = new VideoUrls.Builder();
        builder.setUrlHls(JsonHelper.optString(object, VideoField.URL_HLS.getKey()));
        builder.setUrlLiveHls(JsonHelper.optString(object, VideoField.URL_LIVE_HLS.getKey()));
        builder.setUrlDash(JsonHelper.optString(object, VideoField.URL_DASH.getKey()));
        builder.setUrl144(JsonHelper.optString(object, VideoField.URL_144.getKey()));
        builder.setUrl240(JsonHelper.optString(object, VideoField.URL_240.getKey()));
        builder.setUrl360(JsonHelper.optString(object, VideoField.URL_360.getKey()));
        builder.setUrl480(JsonHelper.optString(object, VideoField.URL_480.getKey()));
        builder.setUrl720(JsonHelper.optString(object, VideoField.URL_720.getKey()));
        builder.setUrl1080(JsonHelper.optString(object, VideoField.URL_1080.getKey()));
        builder.setUrl1440(JsonHelper.optString(object, VideoField.URL_1440.getKey()));
        builder.setUrl2160(JsonHelper.optString(object, VideoField.URL_2160.getKey()));
        builder.setUrl2160(JsonHelper.optString(object, VideoField.URL_2160.getKey()));
        builder.setUrlExternal(JsonHelper.optString(object, VideoField.URL_EXTERNAL.getKey()));
        builder.setUrlMp4(JsonHelper.optString(object, VideoField.URL_MP4.getKey()));

        // Each element is read with optString and added in array order, so ["a","b"] adds "a" then
        // "b". Without the array, no presentation is added.
        JSONArray array = object.optJSONArray("content_presentations");
        if (array != null && array.length() > 0) {
            for (int i = 0; i < array.length(); i++) {
                builder.addContentPresentation(array.optString(i));
            }
        }


        return builder.build();
    }

}
