/*
 * Points the shared videos parser at the video_getVideos_response section of the body.
 */
package ru.ok.video.parser.responses;

import ru.ok.json.JsonBody;
import ru.ok.a.p.b.videosearch.BaseVideosParser;

public class VideosRequest extends BaseVideosParser {

	public VideosRequest(JsonBody response) {
		super(response);
	}

	@Override
	public String getResponseKey() {
		return "video_getVideos_response";
	}


}
