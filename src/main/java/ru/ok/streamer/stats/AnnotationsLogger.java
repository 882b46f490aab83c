/*
 * Sends annotation UI events to the COLLECTOR log stream, tagged with the current video id.
 */
package ru.ok.streamer.stats;

import ru.ok.json2.DebugLog;
import ru.ok.streamer.stats.OneLog.LogCategory;
import ru.ok.streamer.videostats.VideoFormat;
import ru.ok.video.annotations.ux.AnnotationTracker;

public class AnnotationsLogger implements AnnotationTracker {

    private String videoId;

    @Override
    public void logEvent(String event, String message) {
        DebugLog.debug("AnnotationsLog: " + event + ":" + message);
        // Fields match OneLog.startEvent (type 1, count 1, time 0); vid stays null until
        // setVideoId is called.
        ru.ok.android.onelog.OneLog.log(ru.ok.android.onelog.OneLogItem.builder().setCollector(LogCategory.COLLECTOR.getName()).setType(1).setCount(1).setTime(0L).setOperation(event).setCustom("vid", videoId).setCustom("ct", VideoFormat.dash).setCustom("cdn_host", "no").setCustom("param", message).build());
    }

    public void setVideoId(String videoId) {
        this.videoId = videoId;
    }
}
