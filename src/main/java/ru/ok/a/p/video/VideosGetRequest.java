/*
 * Describes a video.getVideos API call in two forms: a feed form with type, anchor and count, and
 * an id form that joins the ids with commas. Both turn the VideoListField array into one fields
 * string up front. fillParams always writes fields and adds only the other parameters that form
 * has set.
 */
package ru.ok.a.p.video;

import android.text.TextUtils;

import java.util.Collection;

import ru.ok.video.params.VideoParam;
import ru.ok.request.BaseRequest;
import ru.ok.api.request.builder.ApiParam;
import ru.ok.api.request.builder.RequestBuilder;
import ru.ok.api.request.builder.RequestException;

public class VideosGetRequest extends BaseRequest {

    private final String fields;
    private final String videoIds;
    private final String anchor;
    private final int count;
    private VideoFeedType videoType;

    protected VideosGetRequest(VideoFeedType type, String anchor, int count, VideoListField[] fields) {
        this.anchor = anchor;
        this.count = count;
        this.fields = VideoUtils.fieldsOf(fields);
        this.videoIds = null;
        this.videoType = type;
    }

    public VideosGetRequest(Collection<String> ids, VideoListField... fields) {
        this.fields = VideoUtils.fieldsOf(fields);
        this.videoIds = TextUtils.join(",", ids);
        this.anchor = null;
        // The id form leaves videoType null, so no VT parameter is sent.
        this.count = 0;
    }

    @Override
    public void fillParams(RequestBuilder<?> b) throws RequestException {
        // A count of zero or less is omitted, as in the id form, where count is 0.
        if (count > 0) {
            b.putInt(VideoParam.COUNT, count);
        }
        b.putString(VideoParam.FIELDS, fields);
        if (anchor != null) {
            b.putString(VideoParam.ANCHOR, anchor);
        }
        if (videoIds != null) {
            b.putString(ApiParam.VIDEO_IDS, videoIds);
        }
        if (videoType != null){
            b.putString(VideoParam.VT, videoType.apiName);
        }
    }

    @Override
    public String getMethod() {
        return "video.getVideos";
    }
}
