/*
 * Extends VideosGetRequest to add a group id. fillParams first lets the parent write its own
 * parameters, then adds gid under VideoParam.GID.
 */
package ru.ok.video.gid;

import ru.ok.api.request.builder.RequestBuilder;
import ru.ok.api.request.builder.RequestException;
import ru.ok.video.params.VideoParam;
import ru.ok.a.p.video.VideoFeedType;
import ru.ok.a.p.video.VideoListField;
import ru.ok.a.p.video.VideosGetRequest;

public class GroupVideosRequest extends VideosGetRequest {

	private final String gid;

    public GroupVideosRequest(VideoFeedType videoType, String anchor, String gid, int count, VideoListField[] fields) {
        // The parent keeps the feed type, anchor, count and fields, and only the group id is
        // stored here.
        super(videoType, anchor, count, fields);
        this.gid = gid;
    }

    @Override
    public void fillParams(RequestBuilder<?> builder) throws RequestException {
        super.fillParams(builder);
        builder.putString(VideoParam.GID, gid);
    }
}
