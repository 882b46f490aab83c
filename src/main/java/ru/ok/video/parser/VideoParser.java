/*
 * Builds one Stream from a video JSON object. parseVideo reads the id first and gives up with null
 * when it is missing or empty. Otherwise it collects the scalar fields and the URL set from
 * VideoUrlsParser. Optional nested sections (likes, live stream, discussion, live stats,
 * annotations) each go to their own parser, and only when present. Thumbnails are added to the
 * finished Stream afterwards rather than passed to its constructor.
 */
package ru.ok.video.parser;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import ru.ok.comments.model.DiscussionInfo;
import ru.ok.comments.parser.DiscussionInfoParser;
import ru.ok.net.error.ApiCauseException;
import ru.ok.a.like.model.LikeInfo;
import ru.ok.a.like.parse.LikeInfoParser;
import ru.ok.response.JsonHolder;
import ru.ok.api.video.model.MovieStatus;
import ru.ok.api.video.model.Stream;
import ru.ok.api.video.model.VideoUrls;
import ru.ok.video.broadcast.Broadcast;
import ru.ok.video.sharing.VideoInfo;
import ru.ok.video.parser.annotations.AnnotationsParser;
import ru.ok.a.p.b.live.LiveStreamParser;
import ru.ok.a.p.b.stats.VideoStatsParser;
import ru.ok.a.p.b.videosearch.VideoJsonParser;
import ru.ok.a.p.video.VideoGetRequest.VideoField;
import ru.ok.json2.DebugLog;
import ru.ok.json2.JsonHelper;
import ru.ok.video.annotations.model.Annotation;

final class VideoParser extends JsonHolder<Stream> {

    protected VideoParser() {
        super(null);
    }

    @Override
    public Stream parse() throws ApiCauseException {
        return parseVideo(json);
    }

    /**
     * Returns null rather than throwing for an entry without an id, so list callers can skip it
     * instead of failing.
     */
    public static Stream parseVideo(JSONObject object) throws ApiCauseException {
        String id = JsonHelper.optString(object, VideoField.ID.getKey());
        if (TextUtils.isEmpty(id)) {
            DebugLog.warnFormat("No id for video: %s", object);
            return null;
        }
        String ownerId = JsonHelper.getString(object, VideoField.OWNER_ID.getKey());
        String groupId = JsonHelper.getString(object, VideoField.GROUP_ID.getKey());
        VideoUrls urls = VideoUrlsParser.parseVideoUrls(object);
        String contentType = JsonHelper.optString(object, VideoField.CONTENT_TYPE.getKey());
        String statusValue = JsonHelper.optString(object, VideoField.STATUS.getKey());
        String permalink = JsonHelper.optString(object, VideoField.PERMALINK.getKey());
        String title = JsonHelper.optString(object, VideoField.TITLE.getKey());
        int totalViews = JsonHelper.getInt(object, VideoField.TOTAL_VIEWS.getKey());
        int duration = JsonHelper.getInt(object, VideoField.DURATION.getKey());
        long createdMs = JsonHelper.getLong(object, VideoField.CREATED_MS.getKey());

        int height = JsonHelper.getInt(object, "height");
        int width = JsonHelper.getInt(object, "width");

        // Each nested section below stays null when its key is missing or is not a JSON object, so
        // Stream users must expect null like, live, discussion and broadcast info.
        LikeInfo likeInfo = null;
        JSONObject likeInfoObject = object.optJSONObject("like_summary");
        if (likeInfoObject != null) {
            likeInfo = new LikeInfoParser(likeInfoObject).parse();
        }
        VideoInfo liveInfo = null;
        JSONObject liveVideoObject = object.optJSONObject("live_stream");
        if (liveVideoObject != null) {
            liveInfo = new LiveStreamParser(liveVideoObject).parse();
        }

        DiscussionInfo discussionInfo = null;
        JSONObject discussionObject = object.optJSONObject(VideoField.DISCUSSION_INFO.getKey());
        if (discussionObject != null) {
            discussionInfo = new DiscussionInfoParser(discussionObject).parse();
        }

        Broadcast broadcast = null;
        JSONObject statsObject = object.optJSONObject("live_movie_stats");
        if (statsObject != null) {
            broadcast = VideoStatsParser.parseStats(statsObject);
        }

        // Annotations default to an empty list instead of null. An ApiCauseException from
        // AnnotationsParser propagates out of parseVideo.
        List<Annotation> annotations = new ArrayList<>();
        JSONObject annotationsObject = object.optJSONObject("annotations");
        if (annotationsObject != null) {
            annotations = new AnnotationsParser(annotationsObject).parseAnnotations();
        }
        String urlChatArchive = JsonHelper.optString(object, VideoField.URL_CHAT_ARCHIVE.getKey());
        String urlOrientations = JsonHelper.optString(object, VideoField.URL_ORIENTATIONS.getKey());
        double processingProgress = getProcessingProgress(object);

        // The arguments are positional, and several neighbours share a type (height and width are
        // both int), so a swapped pair would still compile. Keep this order in step with Stream's
        // constructor.
        Stream stream = new Stream(id, contentType, ownerId, groupId, urls,
                MovieStatus.fromString(statusValue),
                likeInfo, liveInfo, permalink, title, totalViews, duration,
                discussionInfo, broadcast, urlChatArchive, createdMs, urlOrientations,
                height, width, processingProgress, annotations);
        // Thumbnails are appended into the list the new Stream already holds, so this must run
        // after construction.
        VideoJsonParser.addThumbnails(object, stream.thumbnails);
        return stream;
    }

    /**
     * Reads processing_status.total_progress and falls back to 0 when the object, the section or
     * the number is missing. For example, {"processing_status":{"total_progress":0.75}} gives 0.75
     * and {} gives 0.
     */
    private static double getProcessingProgress(JSONObject object) {
        if (object == null) {
            return 0;
        }
        JSONObject processingStatus = object.optJSONObject("processing_status");
        return processingStatus == null ? 0 : processingStatus.optDouble("total_progress", 0);
    }
}
