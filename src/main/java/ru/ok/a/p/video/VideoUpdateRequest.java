/*
 * Describes a video.update API call that always sends the video id, and sends title, description,
 * tags and privacy only when they are non-null.
 */
package ru.ok.a.p.video;

import ru.ok.request.BaseRequest;
import ru.ok.api.request.builder.ApiParam;
import ru.ok.api.request.builder.RequestBuilder;

public class VideoUpdateRequest extends BaseRequest {

    private final String videoId;
    private final String title;
    private final String description;
    private final String tags;
    private final String privacy;

    public VideoUpdateRequest(String videoId, String title, String description, String tags, String privacy) {
        this.videoId = videoId;
        this.title = title;
        this.description = description;
        this.tags = tags;
        this.privacy = privacy;
    }

    @Override
    public void fillParams(RequestBuilder<?> b) {
        // The id is written without any null check here.
        b.putString(ApiParam.VIDEO_ID, videoId);
        // A null argument is left out of the request entirely, while an empty string is still sent
        // as a value.
        if (title != null) {
            b.putString(ApiParam.TITLE, title);
        }
        if (description != null) {
            b.putString(ApiParam.DESCRIPTION, description);
        }
        if (tags != null) {
            b.putString(ApiParam.TAGS, tags);
        }
        if (privacy != null) {
            b.putString(ApiParam.PRIVACY, privacy);
        }
    }

    @Override
    public String getMethod() {
        return "video.update";
    }
}
