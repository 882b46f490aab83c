/*
 * Describes a video.delete API call whose only parameter, the video id, is written into the
 * request builder by fillParams.
 */
package ru.ok.a.p.video;

import ru.ok.request.BaseRequest;
import ru.ok.api.request.builder.ApiParam;
import ru.ok.api.request.builder.RequestBuilder;

public class VideoDeleteRequest extends BaseRequest {

    private final String videoId;

    public VideoDeleteRequest(String videoId) {
        this.videoId = videoId;
    }

    @Override
    public void fillParams(RequestBuilder<?> b) {
        b.putString(ApiParam.VIDEO_ID, videoId);
    }

    @Override
    public String getMethod() {
        return "video.delete";
    }
}
