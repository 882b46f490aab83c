/*
 * Extends VideosGetRequest to add a user id. fillParams lets the parent write its parameters
 * first, then appends uid under VideoParam.UID.
 */
package ru.ok.video.uid;

import ru.ok.api.request.builder.RequestBuilder;
import ru.ok.api.request.builder.RequestException;
import ru.ok.video.params.VideoParam;
import ru.ok.a.p.video.VideoFeedType;
import ru.ok.a.p.video.VideoListField;
import ru.ok.a.p.video.VideosGetRequest;

public class UidVideosRequest extends VideosGetRequest {

	private final String uid;

	public UidVideosRequest(VideoFeedType videoType, String anchor, String uid, int count, VideoListField[] fields) {
		// Feed type, anchor, count and fields go to the parent, and only the user id is kept here.
		super(videoType, anchor, count, fields);
		this.uid = uid;
	}

	@Override
	public void fillParams(RequestBuilder<?> builder) throws RequestException {
		super.fillParams(builder);
		builder.putString(VideoParam.UID, uid);
	}
}
