package ru.ok.streamer.stats;

import ru.ok.json2.DebugLog;
import ru.ok.streamer.stats.OneLog.LogCategory;
import ru.ok.streamer.videostats.VideoFormat;
import ru.ok.video.annotations.ux.AnnotationTracker;

/**
 * videoId starts out null. Events logged before setVideoId carry a null "vid".
 */
public class AnnotationsLogger implements AnnotationTracker {

    private String videoId;

    @Override
    public void logEvent(String event, String message) {
        DebugLog.debug("AnnotationsLog: " + event + ":" + message);
        // Every event carries the fixed content type dash and "cdn_host" set to "no".
        ru.ok.android.onelog.h_2.a().a(LogCategory.COLLECTOR).a(1).b(1).a(0L).b(event).a("vid", videoId).a("ct", VideoFormat.dash).a("cdn_host", "no").a("param", message).a();
    }

    public void setVideoId(String videoId) {
        this.videoId = videoId;
    }
}
